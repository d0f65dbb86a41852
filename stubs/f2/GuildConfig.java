/*
 * Replacement for the guild SDK's settings. There is no network here: the guild server is the
 * in-process stand-in guild.server.GuildServer, so the host and port are only stored.
 */
package f2;

import android.content.Context;

public class GuildConfig {
    private final Context context;
    private String packageName;
    private String host;
    private int port;

    public GuildConfig(Context context) {
        this.context = context;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
