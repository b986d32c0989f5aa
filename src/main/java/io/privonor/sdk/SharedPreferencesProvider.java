/*
 * Wraps one private preferences file. The static a readers return a stored value or the given
 * default. a() starts a batch, the a(key, value) overloads collect booleans and longs in memory,
 * and a(Context) writes the batch through one editor. Nothing is written until a(Context) runs.
 */
package io.privonor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's one preferences file. a() starts an edit, a(key, value) adds to it and a(Context)
 * saves it.
 */
public class SharedPreferencesProvider {

    private static final String PREFERENCES_NAME = "io.privonor.sdk";

    /**
     * Pending writes; a key put twice keeps only its last value.
     */
    private final Map<String, Object> values = new HashMap<>();

    public static SharedPreferences b(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static long a(Context context, String key, long defaultValue) {
        return b(context).getLong(key, defaultValue);
    }

    public static boolean a(Context context, String key, boolean defaultValue) {
        return b(context).getBoolean(key, defaultValue);
    }

    public static SharedPreferencesProvider a() {
        return new SharedPreferencesProvider();
    }

    public SharedPreferencesProvider a(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    public SharedPreferencesProvider a(String key, long value) {
        values.put(key, value);
        return this;
    }

    /**
     * Only the batch's own keys change; other entries in the file are left as they are.
     */
    public void a(Context context) {
        SharedPreferences.Editor editor = b(context).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Only Boolean and Long values can enter the map, so every non-Boolean value is a
            // Long.
            if (entry.getValue() instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                editor.putLong(entry.getKey(), (Long) entry.getValue());
            }
        }
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following read sees the values.
        editor.apply();
    }
}
