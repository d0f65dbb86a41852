/*
 * Replacement for the guild SDK's IM message listener: b received, a sent, c send failed,
 * e sending, d a guild mate (userId of guildId) answered the user's help message sent at lastTime (s).
 */
package s2;

import i2.f_2;

public interface c_2 {
    void b(f_2 msg);

    void a(f_2 msg);

    void c(f_2 msg, int errorCode, String desc);

    void e(f_2 msg);

    void d(String guildId, String userId, int lastTime);
}
