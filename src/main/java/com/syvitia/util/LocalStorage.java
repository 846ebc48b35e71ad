/*
 * Wraps one private SharedPreferences file whose string and boolean reads fall back to "" and
 * false.
 */
package com.syvitia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file.
 */
public class LocalStorage {

    private final SharedPreferences preferences;

    public LocalStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Returns "" when the key is unset. */
    public String readString(String key) {
        return preferences.getString(key, "");
    }

    public void writeString(String key, String value) {
        // commit writes before it returns, so a read right after sees the value.
        preferences.edit().putString(key, value).commit();
    }

    public boolean readBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Removes every key, after which strings read as "" and booleans as false.
     */
    public void clear() {
        preferences.edit().clear().commit();
    }
}
