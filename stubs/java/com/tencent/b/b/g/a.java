/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.g;

import android.text.TextUtils;

/** Pay request: c app id, d partner id, e prepay id, f nonce, g time stamp, h package, i sign. */
public class a extends com.tencent.b.b.d.a {
    public String c, d, e, f, g, h, i;

    @Override
    public boolean b() {
        return !TextUtils.isEmpty(c) && !TextUtils.isEmpty(e) && !TextUtils.isEmpty(i);
    }
}
