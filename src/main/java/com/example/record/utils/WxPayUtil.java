package com.example.record.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP for WeChat Pay (unified order).
 */
public class WxPayUtil {

    /**
     * POSTs the xml (callers pass its UTF-8 bytes decoded as ISO8859-1) and returns the response
     * bytes, or null on any failure.
     */
    public static byte[] httpPost(String url, String body) {
        try {
            HttpURLConnection c = open(url);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("ISO8859-1"));
            }
            return read(c);
        } catch (Exception e) {
            return null;
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        return c;
    }

    /** The response body, null unless the status is 200. */
    static byte[] read(HttpURLConnection c) throws IOException {
        if (c.getResponseCode() != 200) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
