/*
 * Replacement for the guild SDK's IM connection listener: b connecting, onConnected, c failed, a closed.
 */
package s2;

public interface a_2 {
    void b();

    void onConnected();

    void c(int reason, String message);

    void a(int reason);
}
