/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.h;

import android.content.Intent;

/** The API between the app and WeChat. */
public interface a {
    /** Registers the app id. */
    boolean a(String appId);

    /** API level of the installed WeChat (0 when not installed). */
    int a();

    /** Hands the response in the intent's extras to the handler; false when there is none. */
    boolean a(Intent intent, b handler);

    /** Sends a request to WeChat; false when it is not valid. */
    boolean a(com.tencent.b.b.d.a request);
}
