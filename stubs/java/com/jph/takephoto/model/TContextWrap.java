// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.model;

import android.app.Activity;

/** The Activity that picks photos and asks for permissions. */
public class TContextWrap {

    private final Activity activity;

    private TContextWrap(Activity activity) {
        this.activity = activity;
    }

    public static TContextWrap of(Activity activity) {
        return new TContextWrap(activity);
    }

    public Activity getActivity() {
        return activity;
    }
}
