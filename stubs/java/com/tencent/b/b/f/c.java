/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.f;

import android.os.Bundle;

/**
 * Sign-in ("send auth").
 */
public final class c {

    private c() {
    }

    /**
     * Sign-in response.
     */
    public static class a extends com.tencent.b.b.d.b {
        /** Extras key of the sign-in code. */
        public static final String KEY_CODE = "_wxapi_sendauth_resp_token";

        /** The sign-in code the app exchanges with its server. */
        public String e;

        @Override
        public int a() {
            return 1;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString(KEY_CODE, e);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            e = bundle.getString(KEY_CODE);
        }
    }
}
