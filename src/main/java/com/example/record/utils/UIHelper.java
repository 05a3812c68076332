/*
 * The cache wipe runs on the UI thread inside the click handler, so a large cache folder delays
 * the toast.
 */
package com.example.record.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class UIHelper {

    /**
     * Asks to confirm, then clears the web cache and the cache folder and says so.
     */
    public static void clearDataDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("清除缓存")
                .setMessage("确定清除本地缓存数据吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A throwaway WebView is enough to clear the cache, and true also removes
                        // the cache files on disk.
                        new WebView(context).clearCache(true);
                        // Passing the current time makes every file written before the click count
                        // as old, so in practice the whole folder is cleared. The count includes
                        // emptied folders that were removed.
                        int count = MyUtils.clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
                        Toast.makeText(context, "缓存已清除（" + count + "个文件）", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
