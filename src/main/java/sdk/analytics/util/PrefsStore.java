/*
 * Wraps the private "eas_sdk" SharedPreferences file in a singleton. init must run before
 * getInstance, which returns null until then, and each init call replaces the instance. Writes use
 * apply, so the new value is readable at once and reaches the file later.
 */
package sdk.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's file cache: one SharedPreferences file, set up by init.
 */
public class PrefsStore {
    private static PrefsStore instance;
    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        // Keeps the application context so the store does not hold on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences("eas_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new PrefsStore(context);
    }

    public static PrefsStore getInstance() {
        return instance;
    }

    /** Adds delta to the int under key and returns the new value. */
    public static synchronized int addInt(String key, int delta) {
        // The read and the write run under the class lock, so concurrent addInt calls do not lose
        // increments. A missing key starts at 0, so the first addInt(k, 1) returns 1.
        int value = instance.getInt(key) + delta;
        instance.putInt(key, value);
        return value;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
