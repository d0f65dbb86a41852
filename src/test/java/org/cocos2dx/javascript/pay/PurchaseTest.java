/*
 * Drives PurchaseMng's static entry points the way the script side calls them, and checks the
 * scripts sent back through Cocos2dxJavascriptJavaBridge. PlayStore is set up per test to be
 * offline, unpaid, paid, pending or already owning a SKU. Every test starts from freshApp, which
 * starts VerifyServer, resets PlayStore, drops PurchaseMng's static instance and launches
 * AppActivity, so no connection or purchase carries over between tests. Answers arrive on the main
 * looper, so await and idle run it before reading what the bridge received; await keeps polling,
 * idle looks once.
 */
package org.cocos2dx.javascript.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import example.api.VerifyServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** The purchase calls as the script side makes them, from the start, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Full product ids: the status and consume scripts below begin with them, and owning NOADS is
     * what makes checkAdsOrder answer.
     */
    static final String COINS = "cs.coins01.0199";
    static final String NOADS = "cs.removeadspack.0699";
    /**
     * Prefix of every script these tests expect, so await(PAY + name) matches a call to that
     * script function.
     */
    static final String PAY = "window.PayUtils.";

    @Before
    public void freshApp() throws Exception {
        VerifyServer.start();
        PlayStore.reset();
        // PurchaseMng's static instance outlives Robolectric's reset between tests.
        Field instance = PurchaseMng.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static field null, the PurchaseMng used next is not the one from the previous
        // test.
        instance.set(null, null);
        Robolectric.buildActivity(AppActivity.class).setup();
        // Cleared after setup, so scripts sent while the activity started, such as a product list,
        // don't count in the test's own checks.
        Cocos2dxJavascriptJavaBridge.clear();
    }

    /** Runs the main looper (Play's answers) until a script starting with prefix was sent. */
    static String await(String prefix) throws InterruptedException {
        // Up to 200 rounds with 50 ms sleeps, about ten seconds, which gives replies from other
        // threads time to be posted to the main looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : Cocos2dxJavascriptJavaBridge.received()) {
                if (script.startsWith(prefix)) return script;
            }
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("no " + prefix + " in " + Cocos2dxJavascriptJavaBridge.received());
        return null;
    }

    /**
     * Runs the main looper once without waiting, for checks that nothing, or only a known number
     * of scripts, was sent.
     */
    static List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return Cocos2dxJavascriptJavaBridge.received();
    }

    @Test
    public void productListReachesTheScriptSideOrError() throws Exception {
        // Offline, the activity's product query fails and the script side gets the literal "error"
        // instead of a list.
        PlayStore.setOffline(true);
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(PAY + "callProductFunc(\"error\");", await(PAY + "callProductFunc"));

        PlayStore.setOffline(false);
        // Cleared so await does not pick up the earlier error answer.
        Cocos2dxJavascriptJavaBridge.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
        String list = await(PAY + "callProductFunc");
        assertTrue(list, list.startsWith(PAY + "callProductFunc(\"cs.propspack30m.0099-$0.99#cs.endlesstreasure05.0699-$6.99#"));
        // Counts the '#' separators in the list: split keeps the empty pieces between them and the
        // string ends in ");", so 28 '#' give 29 pieces.
        assertEquals(28, list.split("#").length - 1);
    }

    @Test
    public void unpaidFlowIsCanceledAndOtherSkusRefused() throws Exception {
        // A short name that is not a full SKU sends nothing to the script side.
        PurchaseMng.payProduct("coins01");
        assertEquals(0, idle().size());
        PurchaseMng.payProduct(COINS);
        // Status format is sku-code-detail; with nothing paid in PlayStore the flow ends with code
        // 2 and detail 0.
        assertEquals(PAY + "callPayUpdStatusFunc(\"cs.coins01.0199-2-0\");", await(PAY + "callPayUpdStatusFunc"));
    }

    @Test
    public void boughtPurchaseIsVerifiedAndConsumed() throws Exception {
        PlayStore.pay(COINS);
        PurchaseMng.payProduct(COINS);
        String status = await(PAY + "callPayUpdStatusFunc");
        // Once PlayStore has taken the payment the status is code 3 with an order id of GPA.
        // followed by digits and dashes; verification and consumption follow in that order.
        assertTrue(status, status.matches(".*\"cs\\.coins01\\.0199-3-GPA\\.[-0-9]+\"\\);"));
        assertEquals(PAY + "callOrderVerifySuccFunc(\"0\");", await(PAY + "callOrderVerifySuccFunc"));
        assertEquals(PAY + "callOrderConsumeFunc(\"cs.coins01.0199\");", await(PAY + "callOrderConsumeFunc"));
    }

    @Test
    public void pendingPurchaseVerifiesOnceItIsPaid() throws Exception {
        PlayStore.payLater(COINS);
        PurchaseMng.payProduct(COINS);
        String status = await(PAY + "callPayUpdStatusFunc");
        // A purchase paid later reports code 1 first.
        assertTrue(status, status.matches(".*\"cs\\.coins01\\.0199-1-GPA\\.[-0-9]+\"\\);"));
        Thread.sleep(500);
        // After half a second only the status script is there, so nothing is verified while the
        // purchase is still pending.
        assertEquals(1, idle().size());
        // settle completes the payment, and the pending purchase then reaches verification without
        // another payProduct.
        PlayStore.settle(COINS);
        assertEquals(PAY + "callOrderVerifySuccFunc(\"0\");", await(PAY + "callOrderVerifySuccFunc"));
    }

    @Test
    public void ownedPurchaseIsReportedAndConsumed() throws Exception {
        Purchase owned = PlayStore.own(NOADS);
        PurchaseMng.payProduct(NOADS);
        // An already owned SKU gives code 6 with detail 7, and the purchase is consumed instead of
        // bought again.
        assertEquals(PAY + "callPayUpdStatusFunc(\"cs.removeadspack.0699-6-7\");", await(PAY + "callPayUpdStatusFunc"));
        assertEquals(PAY + "callOrderConsumeFunc(\"cs.removeadspack.0699\");", await(PAY + "callOrderConsumeFunc"));
        // Checks that PlayStore itself consumed the token, not only that the script was sent.
        assertTrue(PlayStore.isConsumed(owned.getPurchaseToken()));
    }

    @Test
    public void checkAdsOrderFindsNoAdsInTheHistory() throws Exception {
        PlayStore.own(COINS);
        PurchaseMng.checkAdsOrder(PurchaseMng.GET_TYPE_MAIN);
        // Owning only coins sends no script at all.
        assertEquals(0, idle().size());
        PlayStore.own(NOADS);
        PurchaseMng.checkAdsOrder(PurchaseMng.GET_TYPE_MAIN);
        assertEquals(PAY + "callOrderNoAdsFunc();", await(PAY + "callOrderNoAdsFunc"));
    }

    @Test
    public void consumeOrderConsumesOwnedListedPurchases() throws Exception {
        Purchase coins = PlayStore.own(COINS);
        Purchase noAds = PlayStore.own(NOADS);
        // An SKU outside the product list stays unconsumed, so consumeOrder consumes only owned
        // purchases of listed products.
        Purchase unlisted = PlayStore.own("cs.unlisted.0099");
        PurchaseMng.consumeOrder(PurchaseMng.GET_TYPE_START);
        // await scans every received script, so the two consume answers may arrive in either
        // order.
        await(PAY + "callOrderConsumeFunc(\"cs.removeadspack.0699\")");
        await(PAY + "callOrderConsumeFunc(\"cs.coins01.0199\")");
        assertTrue(PlayStore.isConsumed(coins.getPurchaseToken()) && PlayStore.isConsumed(noAds.getPurchaseToken()));
        assertFalse(PlayStore.isConsumed(unlisted.getPurchaseToken()));
    }
}
