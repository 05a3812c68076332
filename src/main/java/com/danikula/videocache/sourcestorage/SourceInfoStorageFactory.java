/*
 * Chooses the storage to use: newEmptySourceInfoStorage returns one that keeps nothing, and
 * newSourceInfoStorage returns one backed by a SQLite database.
 */
package com.danikula.videocache.sourcestorage;

import android.content.Context;

public class SourceInfoStorageFactory {

    public static SourceInfoStorage newEmptySourceInfoStorage() {
        return new NoSourceInfoStorage();
    }

    public static SourceInfoStorage newSourceInfoStorage(Context context) {
        return new DatabaseSourceInfoStorage(context);
    }
}
