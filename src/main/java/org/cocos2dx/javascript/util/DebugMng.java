package org.cocos2dx.javascript.util;

import android.util.Log;

/** Debug log of the game's native side. */
public class DebugMng {
    public static void println(String msg) {
        Log.d("DebugMng", msg);
    }
}
