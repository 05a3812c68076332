package com.example.record.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP for WeChat Pay (unified order).
 */
public class WxPayUtil {
    private static final String TAG = "WxPayUtil";
    private static final int TIMEOUT_MS = 15000;

    /**
     * POSTs {@code body} as xml to {@code url} and returns the response bytes; null on any failure,
     * a status other than 200 included.
     *
     * <p>Callers pass the xml re-decoded as ISO8859-1 from its UTF-8 bytes, so a body whose
     * characters all fit in one byte is sent as its ISO8859-1 bytes (the original UTF-8 bytes);
     * any other body is sent as UTF-8.
     */
    public static byte[] httpPost(String url, String body) {
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            byte[] data = encodeBody(body == null ? "" : body);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "httpPost " + url + " failed, status " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "httpPost " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] encodeBody(String body) {
        for (int i = 0; i < body.length(); i++) {
            if (body.charAt(i) > 0xff) {
                return body.getBytes(StandardCharsets.UTF_8);
            }
        }
        return body.getBytes(Charset.forName("ISO8859-1"));
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
