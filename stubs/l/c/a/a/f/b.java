/*
 * Replacement for the remote-config SDK's listener: a() after activation, b() after a fetch.
 */
package l.c.a.a.f;

public interface b {
    void a();

    void b();
}
