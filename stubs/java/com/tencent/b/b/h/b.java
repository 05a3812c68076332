/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.h;

/**
 * Receives what WeChat hands back to the app.
 */
public interface b {

    /**
     * A request from WeChat.
     */
    void a(com.tencent.b.b.d.a req);

    /**
     * A response to a request the app sent.
     */
    void a(com.tencent.b.b.d.b resp);
}
