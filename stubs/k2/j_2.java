/*
 * Replacement for the guild SDK's callback that gets a guild's system messages (a).
 */
package k2;

import java.util.List;

import i2.g_2;

public interface j_2 {
    void a(List<g_2> messages);

    void onError(int code, String msg);
}
