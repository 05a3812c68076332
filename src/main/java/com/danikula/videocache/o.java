package com.danikula.videocache;

/**
 * What is stored for one URL: its length and mime type.
 */
public class o {
    public final String a;
    public final long b;
    public final String c;

    public o(String url, long length, String mime) {
        this.a = url;
        this.b = length;
        this.c = mime;
    }
}
