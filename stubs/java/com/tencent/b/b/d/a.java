/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.d;

/** Base of the requests the app sends to WeChat. */
public abstract class a {
    /** Whether the request carries everything WeChat needs; others are not sent. */
    public abstract boolean b();
}
