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
            HttpURLConnection connection = open(url);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // ISO8859-1 maps each char to one byte, so UTF-8 bytes passed in as ISO8859-1 text
                // go out unchanged.
                out.write(body.getBytes("ISO8859-1"));
            }
            return read(connection);
        } catch (Exception e) {
            return null;
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /** The response body, null unless the status is 200. */
    static byte[] read(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // Any other status gives null without reading the error stream.
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Stops at -1. read never returns 0 for a non-empty buffer, so > 0 ends only at end of
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
