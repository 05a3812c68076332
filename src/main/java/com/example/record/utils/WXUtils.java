package com.example.record.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;

/**
 * WeChat Pay helpers: nonce, request xml, device ip and the MD5 sign of a parameter list.
 */
public class WXUtils {

    public WXUtils(Context context) {
    }

    /** A random 32-character hex string. */
    public static String genNonceStr() {
        // A UUID without its dashes: 32 lower-case hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** {@code <xml><name>value</name>...</xml>} in list order. */
    public static String toXml(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (NameValuePair p : params) {
            sb.append('<').append(p.getName()).append('>')
                    .append(p.getValue().replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(p.getName()).append('>');
        }
        return sb.append("</xml>").toString();
    }

    /** The first non-loopback IPv4 address, else "127.0.0.1". */
    public String getHostip() {
        try {
            // Interfaces and addresses are tried in the order the system lists them. Any exception
            // falls back to the loopback text.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    /**
     * Off the main thread: pairs with a value sorted by name, {@code k=v&...&key=<api key>}, MD5
     * in upper-case hex. Dismisses the dialog, then sends what=200 with the sign (400 with the
     * error on failure).
     */
    public void getWXSign(final Handler handler, final List<NameValuePair> params,
                          final ProgressDialog dialog) {
        new Thread(() -> {
            int what = 200;
            String obj;
            try {
                List<NameValuePair> sorted = new ArrayList<>(params);
                // String.compareTo orders by char value, so upper-case names sort before
                // lower-case ones.
                Collections.sort(sorted, (l, r) -> l.getName().compareTo(r.getName()));
                StringBuilder sb = new StringBuilder();
                for (NameValuePair p : sorted) {
                    // Pairs with a null or empty value are left out of the signed string.
                    if (!TextUtils.isEmpty(p.getValue())) {
                        sb.append(p.getName()).append('=').append(p.getValue()).append('&');
                    }
                }
                byte[] md5 = MessageDigest.getInstance("MD5")
                        .digest(sb.append("key=YOUR_WX_API_KEY").toString().getBytes("UTF-8"));
                // %032X keeps leading zeros, so the 16-byte digest always prints as 32 upper-case
                // digits.
                obj = String.format("%032X", new BigInteger(1, md5));
            } catch (Exception e) {
                what = 400;
                obj = String.valueOf(e);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            handler.obtainMessage(what, obj).sendToTarget();
        }).start();
    }
}
