/*
 * Thin wrappers that read and write int and boolean values in one private preferences file. A
 * getter returns the given default when the key was never written.
 */
package record.androidhive.floatingview.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one preferences file, so that what SettingActivity saves is what the
 * recorder and the countdown read.
 */
public class SharedPrefsUtils {
    private static final String PREFS_NAME = "settings";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntegerPreference(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void setIntegerPreference(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after the set already sees the new value.
        preferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
