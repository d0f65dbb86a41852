/*
 * Copies every key of one JSON object into another, writing each Date value as "yyyy-MM-dd
 * HH:mm:ss.SSS" text in the caller's time zone.
 */
package sdk.analytics.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class JsonUtil {
    /**
     * Copies every key of source into dest, overwriting; Date values become text in timeZone.
     */
    public static void merge(JSONObject source, JSONObject dest, TimeZone timeZone) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (value instanceof Date) {
                // A new formatter is made for each Date because SimpleDateFormat is not
                // thread-safe. Locale.US keeps the digits ASCII whatever the device locale is.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                format.setTimeZone(timeZone);
                value = format.format((Date) value);
            }
            dest.put(key, value);
        }
    }
}
