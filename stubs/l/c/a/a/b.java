/*
 * Replacement for the remote-config SDK's client. Its source is a stand-in: the data file
 * remote-config.json beside this class (key -> text value). n(...) fetches it and tells the
 * listener (b()); d() activates the fetched values and tells the listener (a()); g/f read active
 * values.
 */
package l.c.a.a;

import android.app.Application;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import l.c.a.a.h.d;

public class b {
    private static b instance;
    private a settings;
    private l.c.a.a.f.b listener;
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized b h() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    public void v(a settings) {
        this.settings = settings;
    }

    public void w(l.c.a.a.f.b listener) {
        this.listener = listener;
    }

    /** Fetches the values from the source. */
    public void n(Application application) {
        try (InputStream in = b.class.getResourceAsStream("remote-config.json")) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
            JSONObject values = new JSONObject(text.toString("UTF-8"));
            synchronized (this) {
                fetched.clear();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fetched.put(key, values.getString(key));
                }
            }
            d.log("fetched " + fetched.keySet());
        } catch (Exception e) {
            d.log("fetch failed: " + e);
            return;
        }
        if (listener != null) listener.b();
    }

    /** Activates the fetched values. */
    public void d() {
        synchronized (this) {
            active.clear();
            active.putAll(fetched);
        }
        if (listener != null) listener.a();
    }

    public synchronized String g(String key) {
        return active.get(key);
    }

    public synchronized String f(String key, String defaultValue) {
        String value = active.get(key);
        return value != null ? value : defaultValue;
    }
}
