/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.g;

import android.text.TextUtils;

/**
 * Pay request.
 */
public class a extends com.tencent.b.b.d.a {
    /** App id. */
    public String c;
    /** Partner (merchant) id. */
    public String d;
    /** Prepay id. */
    public String e;
    /** Nonce string. */
    public String f;
    /** Time stamp (seconds). */
    public String g;
    /** Package value ("Sign=WXPay"). */
    public String h;
    /** Sign. */
    public String i;

    @Override
    public int a() {
        return 5;
    }

    @Override
    public boolean b() {
        return !TextUtils.isEmpty(c) && !TextUtils.isEmpty(e) && !TextUtils.isEmpty(i);
    }
}
