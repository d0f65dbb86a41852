/*
 * Sends JSON POST requests to the analytics server. post serializes the fields and queues the
 * request on one daemon thread, so requests run one at a time in the order they were submitted,
 * and callbacks run on that thread. postNow does the blocking HTTP exchange and is also called
 * directly by uploaders. start must run before post, because start creates the executor.
 */
package sdk.analytics.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.logging.Logger;

/**
 * The SDK's link to the analytics server, whose base URL the system property SERVER_PROPERTY
 * names. Requests run in order on one network thread; without a URL every request fails.
 */
public class ServiceManager {
    public static final String SERVER_PROPERTY = "analytics.server";

    private static ServiceManager instance;
    private ExecutorService network;
    private volatile String baseUrl;

    public interface Callback {
        void onResponse(JSONObject response);

        void onError(String msg);
    }

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    public synchronized void start(Context context) {
        // The URL is read again on each start, so setting the property and calling start again
        // sends later requests to the new server. The executor is created only once.
        baseUrl = System.getProperty(SERVER_PROPERTY);
        if (network == null) {
            network = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "eas-network");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Posts fields as JSON to path on the network thread and hands the JSON answer to callback there. */
    public void post(final String path, Map<String, Object> fields, final Callback callback) {
        final String body = new JSONObject(fields).toString();
        network.execute(() -> {
            JSONObject response;
            try {
                response = new JSONObject(postNow(path, body));
            } catch (Exception e) {
                Logger.error("request " + path + " failed: " + e.getMessage());
                // String.valueOf turns a null message into "null", so onError always receives
                // text.
                callback.onError(String.valueOf(e.getMessage()));
                return;
            }
            // onResponse runs outside the try, so an exception thrown by a callback is not
            // reported to it as a failed request through onError.
            callback.onResponse(response);
        });
    }

    /** Posts body to path on the calling thread and returns the answer's text. */
    public String postNow(String path, String body) throws IOException {
        // A missing URL is thrown as an IOException, so callers handle it the same way as any
        // network failure.
        if (StringUtil.isEmpty(baseUrl)) {
            throw new IOException("no analytics server set (" + SERVER_PROPERTY + ")");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status outside 200–299 is an error. For example, 204 passes, while 404 becomes
            // IOException "HTTP 404".
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
            }
            return text.toString("UTF-8");
        } finally {
            // The connection is disconnected even when an exception is thrown above.
            conn.disconnect();
        }
    }
}
