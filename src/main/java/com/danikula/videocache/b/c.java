package com.danikula.videocache.b;

import com.danikula.videocache.o;

/**
 * Storage of what is known per URL.
 */
public interface c {

    o a(String url);

    void a(String url, o value);

    void a();
}
