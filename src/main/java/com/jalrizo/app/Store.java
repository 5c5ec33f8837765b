/*
 * Static string get, set and remove helpers over a single app-private SharedPreferences file.
 */
package com.jalrizo.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tiny SharedPreferences KV.
 */
public final class Store {
    private static SharedPreferences sp(Context c) {
        // Every call opens the same "metro" file, so all keys share one namespace.
        return c.getSharedPreferences("metro", Context.MODE_PRIVATE);
    }
    public static String get(Context c, String key, String def) {
        return sp(c).getString(key, def);
    }
    public static void set(Context c, String key, String val) {
        // apply updates memory at once and writes to disk in the background.
        sp(c).edit().putString(key, val).apply();
    }
    public static void remove(Context c, String key) {
        sp(c).edit().remove(key).apply();
    }
}
