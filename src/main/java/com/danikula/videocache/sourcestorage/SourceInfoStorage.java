package com.danikula.videocache.sourcestorage;

import com.danikula.videocache.SourceInfo;

/**
 * Storage of what is known per URL.
 */
public interface SourceInfoStorage {

    /**
     * Null when nothing is stored for the URL, in both implementations.
     */
    SourceInfo get(String url);

    void put(String url, SourceInfo value);

    void release();
}
