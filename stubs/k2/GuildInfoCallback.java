/*
 * Replacement for the guild SDK's callback that gets one guild.
 */
package k2;

import com.fineboost.guild.p.Guild;

public interface GuildInfoCallback {
    void onSuccess(Guild.GuildInfo guild);

    void onError(int code, String msg);
}
