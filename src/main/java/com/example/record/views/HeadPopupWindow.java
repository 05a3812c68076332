/*
 * Popup that offers camera, gallery or a default image as the head image source. All three buttons
 * share one click listener, which tells them apart by view id. The popup is full width, focusable,
 * and closes on a touch outside it.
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
 * 头像来源选择：拍照、相册、默认头像
 */
public class HeadPopupWindow extends PopupWindow {

    public HeadPopupWindow(Context context, View.OnClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_head, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        // All three ids must exist in popup_head, or findViewById returns null and the call
        // throws.
        view.findViewById(R.id.btn_head_camera).setOnClickListener(listener);
        view.findViewById(R.id.btn_head_gallery).setOnClickListener(listener);
        view.findViewById(R.id.btn_head_default).setOnClickListener(listener);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}
