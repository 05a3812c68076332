/*
 * A plain dialog whose whole content is the dialog_loading layout, set once in the constructor.
 */
package com.example.record.views;

import android.app.Dialog;
import android.content.Context;

import com.fenvatec.yixuedabian.Activity.R;

/**
 * 上传时的加载框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
    }
}
