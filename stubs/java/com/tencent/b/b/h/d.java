/*
 * Plain stand-in for the WeChat open SDK (sign-in and pay), written for this project; it never pays.
 */
package com.tencent.b.b.h;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Factory of the API. The pretend WeChat behind it is installed, supports pay, and answers every
 * pay request at once by starting the app's {@code .wxapi.WXPayEntryActivity} with a pay response
 * whose error code is -2 (not paid), unless a test called {@link #setNextPayResult(int)}.
 */
public final class d {
    /** API level the pretend WeChat reports (pay needs at least 570425345). */
    public static final int SUPPORTED_API_LEVEL = 570425345;
    /** Error code of a pay response when no test set another one: cancelled, nothing paid. */
    public static final int DEFAULT_PAY_RESULT = -2;

    private static Integer nextPayResult;

    private d() {
    }

    public static a a(Context context, String appId) {
        return a(context, appId, false);
    }

    public static a a(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    /**
     * Test hook: the error code of the next pay response (0 paid). One shot, reset after use.
     */
    public static synchronized void setNextPayResult(int errCode) {
        nextPayResult = errCode;
    }

    private static synchronized int takeNextPayResult() {
        Integer result = nextPayResult;
        nextPayResult = null;
        return result == null ? DEFAULT_PAY_RESULT : result;
    }

    /**
     * An Intent for {@code context}'s package, class {@code className}, carrying {@code resp} in its
     * extras, as WeChat would send it back.
     */
    public static Intent newResponseIntent(Context context, String className,
                                           com.tencent.b.b.d.b resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * An Intent for {@code <package>.wxapi.WXEntryActivity} carrying a sign-in response with the
     * given error code and sign-in code.
     */
    public static Intent newSignInResponseIntent(Context context, int errCode, String code) {
        com.tencent.b.b.f.c.a resp = new com.tencent.b.b.f.c.a();
        resp.a = errCode;
        resp.e = code;
        return newResponseIntent(context, context.getPackageName() + ".wxapi.WXEntryActivity", resp);
    }

    private static final class Api implements a {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean a(String appId) {
            if (TextUtils.isEmpty(appId)) {
                return false;
            }
            this.appId = appId;
            return true;
        }

        @Override
        public int a() {
            return SUPPORTED_API_LEVEL;
        }

        @Override
        public boolean a(Intent intent, b handler) {
            if (intent == null || handler == null) {
                return false;
            }
            Bundle extras = intent.getExtras();
            if (extras == null || !extras.containsKey(com.tencent.b.b.d.b.KEY_COMMAND_TYPE)) {
                return false;
            }
            com.tencent.b.b.d.b resp;
            switch (extras.getInt(com.tencent.b.b.d.b.KEY_COMMAND_TYPE, 0)) {
                case 1:
                    resp = new com.tencent.b.b.f.c.a();
                    break;
                case 5:
                    resp = new com.tencent.b.b.g.b();
                    break;
                default:
                    return false;
            }
            resp.fromBundle(extras);
            handler.a(resp);
            return true;
        }

        @Override
        public boolean a(com.tencent.b.b.d.a request) {
            if (context == null || request == null || !request.b()) {
                return false;
            }
            if (!(request instanceof com.tencent.b.b.g.a)) {
                // the pretend WeChat only knows pay requests
                return false;
            }
            com.tencent.b.b.g.a payRequest = (com.tencent.b.b.g.a) request;
            com.tencent.b.b.g.b resp = new com.tencent.b.b.g.b();
            resp.a = takeNextPayResult();
            resp.e = payRequest.e;
            Intent intent = newResponseIntent(context,
                    context.getPackageName() + ".wxapi.WXPayEntryActivity", resp);
            try {
                context.startActivity(intent);
            } catch (RuntimeException e) {
                return false;
            }
            return true;
        }
    }
}
