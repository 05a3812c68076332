/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.d;

import android.os.Bundle;

/**
 * Base of every response WeChat hands back to the app (through the extras of an Intent).
 */
public abstract class b {
    /** Extras key of the response type (1 sign-in, 5 pay). */
    public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";
    /** Extras key of the error code. */
    public static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";
    /** Extras key of the error text. */
    public static final String KEY_ERR_STR = "_wxapi_baseresp_errstr";

    /** Error code: 0 ok, -2 cancelled by the user, other values failure. */
    public int a;
    /** Error text, may be null. */
    public String b;

    /**
     * Response type: 1 sign-in, 5 pay.
     */
    public abstract int a();

    /**
     * Writes this response into the bundle (e.g. an Intent's extras).
     */
    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_COMMAND_TYPE, a());
        bundle.putInt(KEY_ERR_CODE, a);
        bundle.putString(KEY_ERR_STR, b);
    }

    /**
     * Reads this response back from the bundle written by {@link #toBundle(Bundle)}.
     */
    public void fromBundle(Bundle bundle) {
        a = bundle.getInt(KEY_ERR_CODE, 0);
        b = bundle.getString(KEY_ERR_STR);
    }
}
