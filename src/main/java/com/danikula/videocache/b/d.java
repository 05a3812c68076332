package com.danikula.videocache.b;

import android.content.Context;

public class d {

    public static c a() {
        return new b();
    }

    public static c a(Context context) {
        return new a(context);
    }
}
