/*
 * Replacement for the guild SDK's callback that gets a guild's members.
 */
package k2;

import com.fineboost.guild.p.Guild;

import java.util.List;

public interface PlayerListCallback {
    void onSuccess(List<Guild.Player> players);

    void onError(int code, String msg);
}
