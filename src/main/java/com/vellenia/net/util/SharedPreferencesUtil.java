package com.vellenia.net.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellenia.net.NetInterface;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SharedPreferencesUtil {
    public static final String FILE_NAME = "followyou";

    private static SharedPreferences prefs() {
        return NetInterface.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when the key was never stored.
     */
    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
