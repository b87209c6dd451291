/*
 * Keeps one lazily built instance over the private "settings" preferences file, through which
 * boolean flags are read and written by key; a key never set reads as false.
 */
package com.evnera.control;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's SharedPreferences: one instance for the app. */
public class SettingsHelper {

    private static SettingsHelper instance;

    private final SharedPreferences preferences;

    private SettingsHelper(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsHelper getInstance(Context context) {
        if (instance == null)
            instance = new SettingsHelper(context.getApplicationContext());
        return instance;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
