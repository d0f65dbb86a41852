/*
 * Replacement for the analytics server (FID, config, server time, upload), on this machine:
 * a loopback HTTP server that answers from what it receives. Each device (appid + did) gets a new
 * FID, the config carries the region the device sent and the events a host disabled, the time is
 * this server's own clock, and every upload is decoded (Base64, gzip) and kept for a host to read.
 * The SDK finds it through the system property "analytics.server" (its base URL).
 */
package analytics.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class AnalyticsServer {
    private static AnalyticsServer running;

    private final HttpServer http;
    private final Map<String, String> fids = new HashMap<>();
    private final Map<String, Set<String>> disabled = new HashMap<>();
    private final List<JsonObject> uploads = new ArrayList<>();
    private volatile long clockShiftMs;
    private volatile boolean refusing;

    private AnalyticsServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized AnalyticsServer start() {
        if (running == null) {
            try {
                running = new AnalyticsServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** From now on the config for appId lists name as disabled. */
    public synchronized void disableEvent(String appId, String name) {
        disabled.computeIfAbsent(appId, k -> new HashSet<>()).add(name);
    }

    /** Moves this server's clock by ms. */
    public void shiftClock(long ms) {
        clockShiftMs += ms;
    }

    /** While refuse is true, uploads are answered with a non-zero code and not kept. */
    public void refuseUploads(boolean refuse) {
        refusing = refuse;
    }

    /** Every record received in uploads, "e" (events) or "u" (user), oldest first. */
    public synchronized List<JsonObject> records(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject upload : uploads) {
            JsonArray array = upload.getAsJsonArray(kind);
            if (array != null) array.forEach(r -> list.add(r.getAsJsonObject()));
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject answer = new JsonObject();
        int status = 200;
        try {
            synchronized (this) {
                switch (path) {
                    case "/fid": {
                        JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                        String device = str(req, "appid") + "/" + str(req, "did");
                        answer.addProperty("fid", fids.computeIfAbsent(device, k -> UUID.randomUUID().toString()));
                        break;
                    }
                    case "/config": {
                        JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                        answer.addProperty("enable", 1);
                        JsonArray names = new JsonArray();
                        disabled.getOrDefault(str(req, "appid"), new HashSet<>()).forEach(names::add);
                        answer.add("disabled_events", names);
                        answer.addProperty("geo", str(req, "country"));
                        break;
                    }
                    case "/time":
                        answer.addProperty("time", System.currentTimeMillis() + clockShiftMs);
                        break;
                    case "/upload": {
                        if (refusing) {
                            answer.addProperty("code", 1);
                            break;
                        }
                        byte[] zipped = Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim());
                        String json = new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
                        uploads.add(JsonParser.parseString(json).getAsJsonObject());
                        answer.addProperty("code", 0);
                        break;
                    }
                    default:
                        status = 404;
                }
            }
        } catch (RuntimeException | IOException e) {
            status = 400;
            answer.addProperty("error", String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String str(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
