/*
 * Keeps settings and Gson-serialized beans in a single private preferences file, share_data. Each
 * getter reads exactly one type, so the type stored by setParam must match the type of the default
 * passed to getParam later.
 */
package com.example.record.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * 本地保存的设置与对象
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "share_data";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a String, Integer, Boolean, Float or Long under the key.
     */
    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // A value that is not an Integer, Boolean, Float or Long, for example a Double, is stored
        // as its toString text.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply makes the new value readable from memory at once but writes it to disk in the
        // background.
        editor.apply();
    }

    /**
     * Reads the key as the type of the default, which it gives when the key is not set.
     */
    public static Object getParam(Context context, String key, Object defaultValue) {
        SharedPreferences sp = preferences(context);
        // The class of the default chooses the getter: a default of 0 reads an int and a default
        // of false reads a boolean. A null default reads a String and returns null when the key is
        // unset.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        // A default that is neither a String nor null reaches this cast and throws
        // ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }

    public static void setObject(Context context, String key, Object object) {
        // The whole object is written as one JSON string under the key, replacing any earlier
        // value.
        preferences(context).edit().putString(key, new Gson().toJson(object)).apply();
    }

    /**
     * The bean saved under the key, null when none was.
     */
    public static <T> T getObject(Context context, String key, Class<T> type) {
        String json = preferences(context).getString(key, null);
        // Gson fills the requested type's fields by name from the stored JSON, so the type should
        // match the one that was saved.
        return json == null ? null : new Gson().fromJson(json, type);
    }
}
