/*
 * Keeps one SourceInfo row per URL in a SQLite table, so a URL's length and mime type are still
 * there after a restart. get reads the row for a URL, put inserts or replaces it, and release
 * closes the helper. The database is opened on the first get or put, through getReadableDatabase
 * or getWritableDatabase.
 */
package com.danikula.videocache.sourcestorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.danikula.videocache.SourceInfo;

/**
 * Keeps what is known per URL in SQLite.
 */
class DatabaseSourceInfoStorage extends SQLiteOpenHelper implements SourceInfoStorage {
    private static final String TABLE = "SourceInfo";

    DatabaseSourceInfoStorage(Context context) {
        super(context, "AndroidVideoCache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on url is what lets put replace the existing row for a URL rather
        // than add a second row for it.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, length INTEGER, mime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public SourceInfo get(String url) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"length", "mime"}, "url=?",
                new String[]{url}, null, null, null)) {
            // Columns are read by their position in the projection: 0 is length and 1 is mime.
            // When no row matches, the result is null.
            return cursor.moveToFirst() ? new SourceInfo(url, cursor.getLong(0), cursor.getString(1)) : null;
        }
    }

    @Override
    public void put(String url, SourceInfo value) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("length", value.length);
        values.put("mime", value.mime);
        // CONFLICT_REPLACE deletes the old row for the URL and then inserts the new one.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void release() {
        close();
    }
}
