/*
 * Stores and reads single string, boolean and int values in one private SharedPreferences file.
 * Each call opens the file through App's static context, so App.onCreate must have set it first.
 * Writes use apply, so they return before the data reaches disk.
 */
package com.lanvavel.slidybook.tools.global;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Objet representant la sauvegarde des préférences dans la mémoire du téléphone
 */
public class DataManager {

    /**
     * Every method uses this file name, so renaming it leaves earlier values behind in the old
     * file.
     */
    public static final String DATA_MANAGER_PREFS_NAME = "SlidyBookPreferences";

    /**
     * apply updates the in-memory preferences at once, so an immediate getString sees the new
     * value even before the disk write completes.
     */
    public static void addString(String key, String string) {
        SharedPreferences settings = App.getContext().getSharedPreferences(DATA_MANAGER_PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, string);
        editor.apply();
    }

    /**
     * Returns null when the key was never stored or has been removed.
     */
    public static String getString(String key) {
        SharedPreferences settings = App.getContext().getApplicationContext().getSharedPreferences(DATA_MANAGER_PREFS_NAME, Activity.MODE_PRIVATE);

        return settings.getString(key, null);

    }

    public static void removeString(String key) {
        SharedPreferences settings = App.getContext().getSharedPreferences(DATA_MANAGER_PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove(key);
        editor.apply();
    }

    public static void addBoolean(String key, boolean value) {
        SharedPreferences settings = App.getContext().getSharedPreferences(DATA_MANAGER_PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * If App's context is not set yet, the NullPointerException is caught and defaultValue is
     * returned instead of crashing.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        boolean val = defaultValue;
        try {
            SharedPreferences settings = App.getContext().getApplicationContext().getSharedPreferences(DATA_MANAGER_PREFS_NAME, Activity.MODE_PRIVATE);
            val = settings.getBoolean(key, defaultValue);
        } catch (NullPointerException ignored) {
        }
        return val;
    }

    public static void addInt(String key, int val) {
        SharedPreferences settings = App.getContext().getSharedPreferences(DATA_MANAGER_PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(key, val);
        editor.apply();
    }

    /**
     * Returns 0 for a missing key, so an absent value cannot be told apart from a stored 0.
     */
    public static int getInt(String key) {
        SharedPreferences settings = App.getContext().getApplicationContext().getSharedPreferences(DATA_MANAGER_PREFS_NAME, Activity.MODE_PRIVATE);

        return settings.getInt(key, 0);

    }

}
