/*
 * Replacement for the guild SDK's log: errors always go to the Android log, info only in debug.
 */
package k3;

import android.util.Log;

public class LogUtil {
    private static boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void info(String msg) {
        if (debug) {
            Log.i("Guild", msg);
        }
    }

    public static void error(String msg) {
        Log.e("Guild", msg);
    }
}
