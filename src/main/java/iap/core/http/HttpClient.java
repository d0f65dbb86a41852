/*
 * post wraps the URL and body in an HttpRequest and schedules send on TaskScheduler's single
 * thread, so the caller returns at once and requests go out one after another. send optionally
 * swaps the scheme and host, posts the body as UTF-8 JSON and reads the whole answer into an
 * HttpResponse. Any non-2xx status becomes an IOException, so callers see only onResponse with a
 * body or onFailure.
 */
package iap.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import iap.core.util.TaskScheduler;

/**
 * Posts JSON in the background and answers the callback from there. The system property
 * "iap.server" (e.g. http://127.0.0.1:8080), when set, takes the place of the scheme and host of
 * every URL, to reach another server than the one in the code.
 */
public class HttpClient {
    public static final String SERVER_PROPERTY = "iap.server";

    public static void post(final String url, final String body, final HttpCallback callback) {
        final HttpRequest request = new HttpRequest(url, body);
        TaskScheduler.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = send(request);
                } catch (IOException e) {
                    // onFailure is followed by a return so that onResponse is never also called;
                    // only IOException is caught here.
                    callback.onFailure(request, e);
                    return;
                }
                callback.onResponse(response);
            }
        }, 0);
    }

    private static HttpResponse send(HttpRequest request) throws IOException {
        URL url = new URL(request.url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) {
            url = new URL(server + url.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Connect and read each wait at most 15 seconds before throwing.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division keeps the status class: 204 gives 2 and passes, while 302, 404 or
            // 500 throw and reach onFailure.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return new HttpResponse(bytes.toByteArray());
        } finally {
            // Disconnect runs in finally, so the connection is released on error as well.
            connection.disconnect();
        }
    }
}
