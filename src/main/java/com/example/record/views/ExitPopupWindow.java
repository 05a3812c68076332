/*
 * Popup menu with exit, refresh and clear-cache buttons. All three share one click listener, which
 * tells them apart by view id. The popup is full width, focusable, and closes on a touch outside
 * it.
 */
package com.example.record.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenvatec.yixuedabian.Activity.R;

/**
 * 返回键弹出的菜单：刷新、清除缓存、退出
 */
public class ExitPopupWindow extends PopupWindow {

    public ExitPopupWindow(Context context, View.OnClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_exit, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        // All three ids must exist in popup_exit, or findViewById returns null and the call
        // throws.
        view.findViewById(R.id.btn_exit).setOnClickListener(listener);
        view.findViewById(R.id.btn_main_refresh).setOnClickListener(listener);
        view.findViewById(R.id.btn_main_clean_data).setOnClickListener(listener);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}
