package com.example.record.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.example.record.ApiConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Asks the order server whether a WeChat order was paid and, if so, for its activation code.
 */
public class WeiXinCroller {
    private static final String TAG = "WeiXinCroller";
    private static final int TIMEOUT_MS = 15000;

    /** Message what: paid, obj is the activation code. */
    public static final int ACTIVATION_SUCCESS = 200;
    /** Message what: not paid or failed, obj is the text to show. */
    public static final int ACTIVATION_FAILED = 404;
    /** Text shown when the server gives no reason or cannot be reached. */
    public static final String DEFAULT_FAILED_TEXT = "激活失败，请稍后重试";

    private Context context;

    public WeiXinCroller(Context context) {
        this.context = context;
    }

    /**
     * On a background thread, GETs {@link ApiConstants#orderCodeUrl} for {@code orderId}. The handler
     * gets what=200 with the code as obj when the order was paid, otherwise what=404 with the
     * server's message (or {@link #DEFAULT_FAILED_TEXT}) as obj.
     */
    public void judgeActivationSuccess(final String orderId, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int what = ACTIVATION_FAILED;
                String obj = DEFAULT_FAILED_TEXT;
                if (!TextUtils.isEmpty(orderId)) {
                    try {
                        String url = String.format(ApiConstants.orderCodeUrl,
                                URLEncoder.encode(orderId, "UTF-8"));
                        String content = httpGet(url);
                        if (content != null) {
                            JSONObject json = new JSONObject(content);
                            String code = json.optString("code", "");
                            String msg = json.optString("msg", "");
                            if (!TextUtils.isEmpty(code) && !"null".equals(code)) {
                                what = ACTIVATION_SUCCESS;
                                obj = code;
                            } else if (!TextUtils.isEmpty(msg) && !"null".equals(msg)) {
                                obj = msg;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "judgeActivationSuccess " + orderId + " failed: " + e);
                    }
                }
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(what, obj));
                }
            }
        }, "WeiXinCroller").start();
    }

    /**
     * The response body as text, or null on any failure (a status other than 200 included).
     */
    private static String httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "GET " + url + " failed, status " + status);
                return null;
            }
            Charset charset = charsetOf(connection.getContentType());
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                String text = new String(out.toByteArray(), charset).trim();
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
                return text;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring("charset=".length()).replace("\"", "").trim());
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
