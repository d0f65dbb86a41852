/*
 * Replacement for the guild SDK's callback that gets a page of guilds.
 */
package k2;

import com.fineboost.guild.p.Guild;

import java.util.List;

public interface GuildListCallback {
    void onSuccess(List<Guild.GuildInfo> guilds);

    void onError(int code, String msg);
}
