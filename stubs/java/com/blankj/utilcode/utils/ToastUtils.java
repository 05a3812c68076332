/*
 * Small working stand-in for the AndroidUtilCode library's ToastUtils; written for this project
 * from its callers.
 */
package com.blankj.utilcode.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the toast from any thread: the work is posted to the main thread.
     */
    public static void showShortToastSafe(final Context context, final String text) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                showShortToast(context, text);
            }
        });
    }
}
