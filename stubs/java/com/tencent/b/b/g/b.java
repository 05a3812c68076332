/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.g;

import android.os.Bundle;

/** Pay response; e is the prepay id of the request it answers. */
public class b extends com.tencent.b.b.d.b {
    public String e;

    @Override
    public int a() {
        return 5;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("_wxapi_payresp_prepayid", e);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        e = bundle.getString("_wxapi_payresp_prepayid");
    }
}
