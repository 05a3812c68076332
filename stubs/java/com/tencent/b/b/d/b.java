/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.d;

import android.os.Bundle;

/** Base of the responses WeChat hands back to the app in an Intent's extras. */
public abstract class b {
    public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";

    /** Error code: 0 ok, -2 cancelled, others failed. */
    public int a;

    /** Response type: 1 sign-in, 5 pay. */
    public abstract int a();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_COMMAND_TYPE, a());
        bundle.putInt("_wxapi_baseresp_errcode", a);
    }

    public void fromBundle(Bundle bundle) {
        a = bundle.getInt("_wxapi_baseresp_errcode");
    }
}
