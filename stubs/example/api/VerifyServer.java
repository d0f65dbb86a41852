/*
 * Replacement for the purchase verification server (https://api.example/iap/...), run on this
 * machine's loopback. It opens the "sign" payload with the app's own PayloadCipher and answers,
 * sealed the same way, from the purchases the store stand-in (PlayStore) knows: a bought purchase
 * verifies (200), a pending one answers 100 with a request token until it is paid, an unknown one
 * is refused (400). start() points the app's HTTP layer here (system property iap.server).
 */
package example.api;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import iap.core.crypto.PayloadCipher;
import iap.core.http.HttpClient;

public class VerifyServer {
    private static HttpServer server;
    private static final Map<String, String> requestTokens = new HashMap<>();

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/iap/", VerifyServer::handle);
            server.start();
        }
        System.setProperty(HttpClient.SERVER_PROPERTY,
                "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] out;
        try {
            JSONObject answer;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject order = new JSONObject(PayloadCipher.decrypt(new JSONObject(body).getString("sign")));
                answer = verify(order, exchange.getRequestURI().getPath().endsWith("/result"));
            } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
                answer = refuse("bad request");
            }
            out = PayloadCipher.encrypt(answer.toString()).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | GeneralSecurityException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private static synchronized JSONObject verify(JSONObject order, boolean result) throws JSONException {
        String token = order.optString("purchaseToken");
        String productId = order.optString("productId", order.optString("subscriptionId"));
        Purchase purchase = PlayStore.find(token);
        if (purchase == null || !purchase.getProducts().contains(productId)) {
            return refuse("unknown purchase");
        }
        if (result && !token.equals(requestTokens.get(order.optString("requestToken")))) {
            return refuse("unknown request token");
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            String requestToken = UUID.randomUUID().toString();
            requestTokens.put(requestToken, token);
            return new JSONObject().put("code", 100).put("data", requestToken);
        }
        JSONObject data = new JSONObject()
                .put("orderId", purchase.getOrderId())
                .put("purchaseToken", token)
                .put("purchaseState", 0)
                // 0: a test purchase, as every purchase here is one a test set
                .put("purchaseType", 0)
                .put("consumptionState", PlayStore.isConsumed(token) ? 1 : 0);
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static JSONObject refuse(String msg) throws JSONException {
        return new JSONObject().put("code", 400).put("msg", msg);
    }
}
