package com.danikula.videocache.b;

import com.danikula.videocache.o;

public class b implements c {

    @Override
    public o a(String str) {
        return null;
    }

    @Override
    public void a(String str, o value) {
    }

    @Override
    public void a() {
    }
}
