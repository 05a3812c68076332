package com.example.record.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * WeChat Pay helpers: nonce, request xml, device ip and the MD5 sign of a parameter list.
 */
public class WXUtils {
    /** WeChat Pay merchant API key (placeholder, like the app's other ids). */
    public static final String WX_API_KEY = "YOUR_WX_API_KEY";

    public static final int SIGN_SUCCESS = 200;
    public static final int SIGN_FAILED = 400;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Context context;

    public WXUtils(Context context) {
        this.context = context;
    }

    /**
     * A random 32-character lower-case hex string (MD5 of a random number).
     */
    public static String genNonceStr() {
        return md5Hex(String.valueOf(RANDOM.nextLong()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * {@code <xml><name>value</name>...</xml>} in list order.
     */
    public static String toXml(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("<xml>");
        if (params != null) {
            for (NameValuePair pair : params) {
                sb.append('<').append(pair.getName()).append('>');
                sb.append(escapeXml(pair.getValue()));
                sb.append("</").append(pair.getName()).append('>');
            }
        }
        sb.append("</xml>");
        return sb.toString();
    }

    /**
     * The device's IPv4 address: the first non-loopback IPv4 address of the network interfaces,
     * "127.0.0.1" when there is none.
     */
    public String getHostip() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    /**
     * Computes the WeChat Pay sign of {@code params} on a background thread. The handler gets
     * what=200 with the sign as obj, or what=400 with the error text as obj; the dialog, if
     * showing, is dismissed on the handler's thread first.
     */
    public void getWXSign(final Handler handler, final List<NameValuePair> params,
                          final ProgressDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int what;
                String obj;
                try {
                    obj = genSign(params);
                    what = SIGN_SUCCESS;
                } catch (Exception e) {
                    e.printStackTrace();
                    what = SIGN_FAILED;
                    obj = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                if (handler == null) {
                    return;
                }
                if (dialog != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
                handler.sendMessage(handler.obtainMessage(what, obj));
            }
        }, "WXUtils-sign").start();
    }

    /**
     * The WeChat Pay sign: pairs sorted by name (empty values and "sign" left out),
     * {@code k=v&...&key=<api key>}, MD5 of the UTF-8 bytes in upper-case hex.
     */
    public static String genSign(List<NameValuePair> params) {
        if (params == null) {
            throw new IllegalArgumentException("no parameters to sign");
        }
        List<NameValuePair> sorted = new ArrayList<>();
        for (NameValuePair pair : params) {
            if (pair == null || TextUtils.isEmpty(pair.getName()) || TextUtils.isEmpty(pair.getValue())
                    || "sign".equals(pair.getName())) {
                continue;
            }
            sorted.add(pair);
        }
        Collections.sort(sorted, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair lhs, NameValuePair rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : sorted) {
            sb.append(pair.getName()).append('=').append(pair.getValue()).append('&');
        }
        sb.append("key=").append(WX_API_KEY);
        return md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (Exception e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    private static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }
}
