/*
 * Replacement for the guild SDK's callback of GuildClient.initGuild.
 */
package k2;

public interface InitCallback {
    void onSuccess();

    void onError(int code, String msg);
}
