/*
 * Stand-in for the engine's script bridge: there is no script engine here, so each script the app
 * hands to the script side is printed and kept in order, for a host or test to read.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> scripts = new ArrayList<>();

    public static int evalString(String script) {
        System.out.println("[script] " + script);
        synchronized (scripts) {
            scripts.add(script);
        }
        return 1;
    }

    /** Every script received so far, oldest first. */
    public static List<String> received() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }

    public static void clear() {
        synchronized (scripts) {
            scripts.clear();
        }
    }
}
