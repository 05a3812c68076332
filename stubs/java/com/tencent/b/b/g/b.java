/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.g;

import android.os.Bundle;

/**
 * Pay response.
 */
public class b extends com.tencent.b.b.d.b {
    /** Extras key of the prepay id. */
    public static final String KEY_PREPAY_ID = "_wxapi_payresp_prepayid";

    /** Prepay id of the request this answers. */
    public String e;

    @Override
    public int a() {
        return 5;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString(KEY_PREPAY_ID, e);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        e = bundle.getString(KEY_PREPAY_ID);
    }
}
