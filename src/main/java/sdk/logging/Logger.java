package sdk.logging;

import android.util.Log;

/**
 * The analytics SDK's log: debug and log lines only while enabled, errors always.
 */
public class Logger {
    private static final String TAG = "EventTracker";
    private static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void debug(String msg) {
        if (enabled) Log.d(TAG, msg);
    }

    public static void log(String msg) {
        if (enabled) Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
