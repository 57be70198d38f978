/*
 * Wraps a single private SharedPreferences file in static getters and setters.
 */
package com.elnerel.blogapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

@SuppressWarnings("unused")
public class PrefsUtil {
    private static SharedPreferences prefs;

    private static String PREF_NAME = "pref_common";

    public static void init(Context appContext) {
        // Calling init again is a no-op, so the first context passed wins.
        if (prefs == null) {
            prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static String getString(String key, String defValue) {
        // Each getter returns defValue when the key is absent.
        return prefs.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * All keys are removed in one editor and one commit, so the removal is applied together rather
     * than key by key.
     */
    public static void removeAll(List<String> keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    public static boolean contains(String key) {
        return prefs.contains(key);
    }
}
