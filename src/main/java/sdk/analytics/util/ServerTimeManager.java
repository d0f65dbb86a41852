package sdk.analytics.util;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

import sdk.analytics.AppEnvironment;
import sdk.logging.Logger;

/**
 * The server's clock, as an offset to this device's clock; synced once the server has answered.
 */
public class ServerTimeManager {
    private static ServerTimeManager instance;
    public volatile boolean synced;
    private volatile long timeOffset;

    public static synchronized ServerTimeManager getInstance() {
        if (instance == null) {
            instance = new ServerTimeManager();
        }
        return instance;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    /** Server time now, in milliseconds (device time until synced). */
    public long getServerTime() {
        return System.currentTimeMillis() + timeOffset;
    }

    public String formatServerTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(getServerTime()));
    }

    /** Asks the server for its time; onSynced runs on the network thread once it is known. */
    public void syncServerTime(final Runnable onSynced) {
        final long sent = System.currentTimeMillis();
        Map<String, Object> body = new HashMap<>();
        body.put("did", AppEnvironment.getInstance().deviceId);
        ServiceManager.getInstance().post("/time", body, new ServiceManager.Callback() {
            @Override
            public void onResponse(JSONObject response) {
                long received = System.currentTimeMillis();
                // The server read its clock about halfway through the round trip.
                timeOffset = response.optLong("time") - (sent + received) / 2;
                synced = true;
                onSynced.run();
            }

            @Override
            public void onError(String msg) {
                Logger.error("server time not synced: " + msg);
            }
        });
    }
}
