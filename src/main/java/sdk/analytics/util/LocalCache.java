package sdk.analytics.util;

import android.content.Context;

import org.json.JSONObject;

import l.c.a.b.storage.EventDataStore;
import sdk.logging.Logger;

/**
 * The "database cache": text values by key, kept as one JSON object in row 1 of EventDataStore's
 * data table. Calls hold the store's monitor, as DataDispatcher does for its writes.
 */
public class LocalCache {
    private static EventDataStore store;

    public static void init(Context context) {
        store = EventDataStore.getInstance(context);
    }

    public static String get(String key) {
        synchronized (store) {
            JSONObject values = read();
            return values.has(key) ? values.optString(key) : null;
        }
    }

    public static void put(String key, String value) {
        synchronized (store) {
            try {
                store.updateJsonById(1, read().put(key, value).toString());
            } catch (Exception e) {
                Logger.error("LocalCache put error:" + e.getMessage());
            }
        }
    }

    private static JSONObject read() {
        try {
            return new JSONObject(store.getJsonById(1));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
