/*
 * Replacement for the guild SDK's callback that gets one player.
 */
package k2;

import com.fineboost.guild.p.Guild;

public interface PlayerCallback {
    void onSuccess(Guild.Player player);

    void onError(int code, String msg);
}
