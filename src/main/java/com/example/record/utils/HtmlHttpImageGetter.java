/*
 * Gives Html image tags a drawable at once and fills it in later. getDrawable returns an empty
 * LevelListDrawable and starts a thread that downloads the bitmap. On the main thread the bitmap
 * is then added as level 1, sized, and the TextView's text is set again. Every image gets its own
 * thread and download, and nothing is cached.
 */
package com.example.record.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 题目HTML中的图片：先返回空白占位，后台下载完成后显示在TextView中
 */
public class HtmlHttpImageGetter implements Html.ImageGetter {
    private final TextView textView;

    public HtmlHttpImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(final String source) {
        // The drawable starts with no levels and empty bounds, so it takes no space in the text
        // until the image arrives.
        final LevelListDrawable holder = new LevelListDrawable();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(source);
                // A failed download leaves the placeholder empty for good.
                if (bitmap == null) {
                    return;
                }
                // Changing the drawable and calling setText must happen on the UI thread, so the
                // work is posted to the TextView.
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable drawable = new BitmapDrawable(textView.getResources(), bitmap);
                        holder.addLevel(1, 1, drawable);
                        // Bounds are the bitmap's pixel size, for example 300 by 120, with no
                        // scaling to the TextView's width.
                        holder.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        holder.setLevel(1);
                        // 重新设置文字，让TextView按图片大小重新排版
                        textView.setText(textView.getText());
                    }
                });
            }
        }).start();
        return holder;
    }

    private static Bitmap download(String source) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
            // Allows 15000 ms to connect and 15000 ms for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try (InputStream is = conn.getInputStream()) {
                return BitmapFactory.decodeStream(is);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e("HtmlHttpImageGetter", "load " + source, e);
            return null;
        }
    }
}
