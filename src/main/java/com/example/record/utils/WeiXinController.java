package com.example.record.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.example.record.ApiConstants;

import org.json.JSONObject;

/**
 * Asks the order server whether a WeChat order was paid and, if so, for its activation code.
 */
public class WeiXinController {

    public WeiXinController(Context context) {
    }

    /**
     * Off the main thread, asks {@link ApiConstants#orderCodeUrl}: the handler gets what=200 with
     * the code when the order was paid, else 404 with the server's message or a default text.
     */
    public void judgeActivationSuccess(final String orderId, final Handler handler) {
        new Thread(() -> {
            // These defaults are kept if anything fails before a code or msg is read.
            int what = 404;
            String obj = "激活失败，请稍后重试";
            try {
                // read gives null on a non-200 status. new String then throws, and the default
                // text is kept.
                byte[] body = WxPayUtil.read(WxPayUtil.open(String.format(ApiConstants.orderCodeUrl, orderId)));
                JSONObject json = new JSONObject(new String(body, "UTF-8"));
                String code = json.optString("code");
                String msg = json.optString("msg");
                // A non-empty code wins over msg. Missing keys read as empty strings.
                if (!TextUtils.isEmpty(code)) {
                    what = 200;
                    obj = code;
                } else if (!TextUtils.isEmpty(msg)) {
                    obj = msg;
                }
            } catch (Exception ignored) {
            }
            handler.obtainMessage(what, obj).sendToTarget();
        }).start();
    }
}
