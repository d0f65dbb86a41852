/*
 * Robolectric tests that drive purchase verification from start to finish. Before each test,
 * VerifyServer and PlayStore are reset, AppActivity is built, and a listener turns each
 * verification outcome into a line such as "finish 0" or "error 400" on a queue, which tests poll
 * with a 10 s limit. The cases are an owned product versus a made-up token, a pending purchase
 * checked again until the verify time ends, serialization of loaded product info, and a refused
 * connection or a server returning chosen bodies.
 */
package iap.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import example.api.VerifyServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.pay.PurchaseMng;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import iap.core.crypto.PayloadCipher;
import iap.core.http.HttpClient;
import iap.core.util.TaskScheduler;

/** PurchaseVerifier's rules for the server's codes and for failures, seen through VerifyPurchaseUtil. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifierTest {
    /**
     * Outcomes arrive here from any thread. Polling with a timeout returns null instead of hanging
     * when no outcome comes.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        VerifyServer.start();
        PlayStore.reset();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        VerifyPurchaseUtil.getInstance().setOnVerifyListener(new VerifyPurchaseUtil.OnVerifyListener() {
            @Override
            public void onVerifyFinish(PurchaseOrder order) {
                results.add("finish " + order.getPurchaseState());
            }

            @Override
            public void onVerifyError(int code, PurchaseOrder order) {
                results.add("error " + code);
            }
        }).build(activity);
    }

    @After
    public void restore() throws Exception {
        // Puts back the verify time that the pending test lowered. It then calls
        // VerifyServer.start again, because transportAndAnswerFailures leaves
        // HttpClient.SERVER_PROPERTY pointing at a closed port or a stopped server.
        SdkConfig.setMaxVerifyTime(15);
        VerifyServer.start();
    }

    /** Verifies on the verifier's own thread: its answers are told from inside its order loop. */
    private String verify(Purchase purchase) throws Exception {
        TaskScheduler.getInstance().schedule(() -> VerifyPurchaseUtil.getInstance().verifyPurchase(0, purchase, ""), 0);
        // Returns the first outcome within 10 s, or null, which makes the caller's assertEquals
        // fail.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static Purchase forged(String token) throws Exception {
        // Builds a purchase for cs.coins01.0199 from raw JSON instead of through PlayStore, so its
        // token is whatever the test chooses.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productIds\":[\"cs.coins01.0199\"],\"purchaseToken\":\"" + token + "\"}", "");
    }

    @Test
    public void boughtVerifiesUnknownIsRefused() throws Exception {
        assertEquals("finish 0", verify(PlayStore.own("cs.coins01.0199")));
        assertEquals("error 400", verify(forged("made-up")));
    }

    @Test
    public void aLoadedProductCanBeSerialized() throws Exception {
        ProductInfo info = null;
        // Polls for up to 100 rounds of idling the main looper plus a 50 ms sleep, about 5 s in
        // all, until BillingHelper returns the product info.
        for (int i = 0; i < 100 && info == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            info = BillingHelper.getInstance().getProductInfo("cs.coins01.0199");
            Thread.sleep(50);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the info with Java serialization, which throws here if any field in its object
        // graph is not Serializable.
        new ObjectOutputStream(bytes).writeObject(info);
        ProductInfo copy = (ProductInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(info.getFormattedPrice(), copy.getFormattedPrice());
    }

    @Test
    public void pendingIsCheckedUntilTheVerifyTimeRunsOut() throws Exception {
        // The verify time is cut to 5, and restore sets it back to 15, so the pending purchase
        // gives up well within the 10 s poll.
        SdkConfig.setMaxVerifyTime(5);
        PlayStore.payLater("cs.coins01.0199");
        PurchaseMng.payProduct("cs.coins01.0199");
        shadowOf(Looper.getMainLooper()).idle();
        long started = System.currentTimeMillis();
        assertEquals("finish 2", results.poll(10, TimeUnit.SECONDS));
        // one more check, 3 s after the first 100, before giving up
        assertTrue(System.currentTimeMillis() - started >= 2500);
    }

    @Test
    public void transportAndAnswerFailures() throws Exception {
        int closedPort;
        // Binding port 0 picks a free loopback port. Closing the socket at once leaves that port
        // with nothing listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
        assertEquals("error 204", verify(forged("t1")));

        // A one-element array lets the handler lambda read whichever body the test set most
        // recently.
        String[] answer = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
            answer[0] = "not sealed";
            // Text not produced by PayloadCipher must end as error 203, while a sealed
            // {"code":500} ends as a finish with state -1.
            assertEquals("error 203", verify(forged("t2")));
            answer[0] = PayloadCipher.encrypt("{\"code\":500}");
            assertEquals("finish -1", verify(forged("t3")));
            // 100 without a request token: the check 3 s later cannot ask for the result
            answer[0] = PayloadCipher.encrypt("{\"code\":100}");
            assertEquals("error 305", verify(forged("t4")));
        } finally {
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
