package iap.core.util;

import android.util.Log;

/**
 * The purchase SDK's log: written to logcat only while debug is on.
 */
public class SdkLog {
    private static boolean debug;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void log(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }
}
