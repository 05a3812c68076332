/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.d;

/**
 * Base of every request the app sends to WeChat.
 */
public abstract class a {

    /**
     * Request type: 5 for pay.
     */
    public abstract int a();

    /**
     * Whether the request carries everything WeChat needs; unchecked requests are not sent.
     */
    public abstract boolean b();
}
