/*
 * Replacement for the guild SDK's plain result callback.
 */
package k2;

public interface GuildCallback {
    void onSuccess();

    void onError(int code, String msg);
}
