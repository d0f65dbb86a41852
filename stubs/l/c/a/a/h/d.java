/*
 * Replacement for the remote-config SDK's log switch.
 */
package l.c.a.a.h;

public class d {
    private static volatile boolean on;

    public static void e(boolean enabled) {
        on = enabled;
    }

    public static void log(String msg) {
        if (on) System.out.println("[remote-config] " + msg);
    }
}
