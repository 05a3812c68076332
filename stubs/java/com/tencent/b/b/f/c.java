/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.f;

import android.os.Bundle;

/** Sign-in ("send auth"). */
public final class c {
    /** Sign-in response; e is the code the app exchanges with its server. */
    public static class a extends com.tencent.b.b.d.b {
        public String e;

        @Override
        public int a() {
            return 1;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_sendauth_resp_token", e);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            e = bundle.getString("_wxapi_sendauth_resp_token");
        }
    }
}
