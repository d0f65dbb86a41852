/*
 * Replacement for the remote-config SDK's settings (built with a.b). c(...) is kept as given; the
 * stand-in fetches the same way either way.
 */
package l.c.a.a;

public class a {
    final boolean c;

    a(boolean c) {
        this.c = c;
    }

    public static class b {
        private boolean c;

        public b c(boolean value) {
            c = value;
            return this;
        }

        public a b() {
            return new a(c);
        }
    }
}
