/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.h;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Factory of the API. The pretend WeChat supports pay and answers a pay request at once by starting
 * {@code <package>.wxapi.WXPayEntryActivity} with a pay response: -2 (not paid) unless a test
 * called {@link #setNextPayResult(int)}.
 */
public final class d {
    private static Integer next;

    public static a a(Context context, String appId) {
        return new Api(context.getApplicationContext());
    }

    public static a a(Context context, String appId, boolean checkSignature) {
        return a(context, appId);
    }

    /** Test hook: the error code (0 paid) of the next pay response only. */
    public static synchronized void setNextPayResult(int errCode) {
        next = errCode;
    }

    private static synchronized int takeNext() {
        int code = next == null ? -2 : next;
        next = null;
        return code;
    }

    /** A sign-in response as WeChat sends it to {@code <package>.wxapi.WXEntryActivity}. */
    public static Intent newSignInResponseIntent(Context context, int errCode, String code) {
        com.tencent.b.b.f.c.a resp = new com.tencent.b.b.f.c.a();
        resp.a = errCode;
        resp.e = code;
        return response(context, "WXEntryActivity", resp);
    }

    private static Intent response(Context context, String activity, com.tencent.b.b.d.b resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        return new Intent().setClassName(context, context.getPackageName() + ".wxapi." + activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
    }

    private static final class Api implements a {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean a(String appId) {
            return true;
        }

        @Override
        public int a() {
            return 570425345;
        }

        @Override
        public boolean a(Intent intent, b handler) {
            Bundle extras = intent.getExtras();
            int type = extras == null ? 0 : extras.getInt(com.tencent.b.b.d.b.KEY_COMMAND_TYPE);
            com.tencent.b.b.d.b resp = type == 1 ? new com.tencent.b.b.f.c.a()
                    : type == 5 ? new com.tencent.b.b.g.b() : null;
            if (resp == null) {
                return false;
            }
            resp.fromBundle(extras);
            handler.a(resp);
            return true;
        }

        @Override
        public boolean a(com.tencent.b.b.d.a request) {
            if (!request.b()) {
                return false;
            }
            com.tencent.b.b.g.b resp = new com.tencent.b.b.g.b();
            resp.a = takeNext();
            resp.e = ((com.tencent.b.b.g.a) request).e;
            context.startActivity(response(context, "WXPayEntryActivity", resp));
            return true;
        }
    }
}
