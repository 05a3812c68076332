/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.h;

/** Receives what WeChat hands back to the app. */
public interface b {
    void a(com.tencent.b.b.d.a req);

    void a(com.tencent.b.b.d.b resp);
}
