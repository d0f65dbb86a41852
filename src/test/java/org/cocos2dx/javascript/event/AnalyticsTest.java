/*
 * Checks the analytics path end to end. Calls to EasEventManager, EasUserManager and AdjustManager
 * are typed, stored, batched and uploaded, and the records are read back from the server held by
 * Analytics. Most tests begin with Analytics.start, which resets the SDK's static state as a new
 * process would, then wait on the server for the records they expect. Some start offline first, to
 * show that records made without a server are kept until a later online start. The refuseUploads
 * and shiftClock settings on the server are undone in finally blocks, and Adjust attribution is
 * cleared after every test.
 */
package org.cocos2dx.javascript.event;

import static org.cocos2dx.javascript.event.Analytics.APP_ID;
import static org.cocos2dx.javascript.event.Analytics.event;
import static org.cocos2dx.javascript.event.Analytics.records;
import static org.cocos2dx.javascript.event.Analytics.server;
import static org.cocos2dx.javascript.event.Analytics.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.google.gson.JsonObject;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.abtest.ABTestMng;
import org.cocos2dx.javascript.util.UtilManager;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import l.c.a.b.storage.DataDispatcher;
import sdk.analytics.AppConfig;
import sdk.analytics.report.CacheCleaner;
import sdk.analytics.util.LocalCache;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @After
    public void forgetAttribution() {
        // Attribution is cleared so a later test's first-login call does not read this test's
        // network or adid.
        Adjust.attribute(null, null);
    }

    @Test
    public void gameEventsAreTypedStoredAndUploaded() throws Exception {
        // The event is disabled before the start, so the config fetched at start already lists
        // tutorial_skip. The wait below makes sure that config has arrived before tracking begins.
        server.disableEvent(APP_ID, "tutorial_skip");
        Analytics.start();
        Analytics.waitFor(() -> AppConfig.forAppId(APP_ID).disabledEvents.contains("tutorial_skip") ? true : null);

        // tutorial_skip is disabled and the next call has an empty name, so neither should reach
        // the server, as the last assertion checks.
        EasEventManager.trackEvent("tutorial_skip", "step-2");
        EasEventManager.trackEvent("", "step-2");
        // Values arrive as JSON text. stage_id stays a number, use_time 30.7 is cut to 30, and "Y"
        // becomes true, as the assertions below show.
        EasEventManager.trackLevel("level_end", "{\"stage_id\":12,\"end_type\":\"win\",\"use_time\":30.7,\"is_use_time\":\"Y\"}");
        EasEventManager.trackPay("pay_result", "{\"item_price\":4.99,\"order_id\":\"o-1\",\"is_success\":\"N\"}");
        EasEventManager.trackError("boom");

        JsonObject level = event("level_end");
        JsonObject props = level.getAsJsonObject("props");
        assertEquals("12", props.get("stage_id").toString());
        assertEquals("30", props.get("use_time").toString());
        assertEquals("\"win\"", props.get("end_type").toString());
        assertEquals("true", props.get("is_use_time").toString());
        assertEquals(APP_ID, level.get("__appid").getAsString());
        // __fid must match the fetched config, and __did must be the user id from UtilManager.
        assertEquals(AppConfig.forAppId(APP_ID).fid, level.get("__fid").getAsString());
        assertEquals(UtilManager.getInstance().getUserId(), level.get("__did").getAsString());
        props = event("pay_result").getAsJsonObject("props");
        assertEquals("4.99", props.get("item_price").toString());
        assertEquals("false", props.get("is_success").toString());
        assertEquals("boom", event("app_error").getAsJsonObject("props").get("error_msg").getAsString());
        // Every uploaded record must carry __event, and none may be the disabled name or the empty
        // one.
        assertTrue(records("e").stream().noneMatch(r -> !r.has("__event")
                || Arrays.asList("", "tutorial_skip").contains(r.get("__event").getAsString())));
    }

    @Test
    public void userPropertiesAreMergedByTheirRulesBeforeUpload() throws Exception {
        Analytics.start();
        // The start's own user_add has left, so "rank#gold" opens the batch below.
        user("user_add", "__activite_days");
        // Held back until all are stored, so they leave in one batch.
        CountDownLatch hold = new CountDownLatch(1);
        // The posted task blocks the dispatcher for up to five seconds. The tracker calls below
        // queue behind it, and countDown releases them all together.
        DataDispatcher.getInstance().post(() -> {
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // user_add sums numbers and keeps the first text value: coins 3 + 4.5 = 7.5, and rank
        // stays gold even though rank#2 follows.
        EasUserManager.trackUserAdd("rank#gold");
        EasUserManager.trackUserAdd("coins#3");
        EasUserManager.trackUserAdd("coins#4.5");
        EasUserManager.trackUserAdd("rank#2");
        // user_set keeps the last value, Bob, and turns "Y" into true. user_setonce keeps the
        // first value, Red.
        EasUserManager.trackUserSet("name#Ann");
        EasUserManager.trackUserSet("name#Bob");
        EasUserManager.trackUserSetOnce("club#Red");
        EasUserManager.trackUserSetOnce("club#Blue");
        EasUserManager.trackUserSet("vip#Y");
        hold.countDown();

        JsonObject added = user("user_add", "coins").getAsJsonObject("props");
        assertEquals("7.5", added.get("coins").getAsString());
        assertEquals("gold", added.get("rank").getAsString());
        JsonObject set = user("user_set", "name").getAsJsonObject("props");
        assertEquals("Bob", set.get("name").getAsString());
        assertEquals("true", set.get("vip").toString());
        assertEquals("Red", user("user_setonce", "club").getAsJsonObject("props").get("club").getAsString());
    }

    @Test
    public void firstLoginSendsAttributionAndAPurchaseCampaignReachesTheScriptSide() throws Exception {
        Analytics.start();
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "googleads";
        attribution.campaign = "Spring_Purchase_01";
        attribution.adgroup = "g1";
        Adjust.attribute(attribution, "adid-7");
        // The bridge is cleared after attribution, so the one script counted is the one the first
        // login sends.
        Cocos2dxJavascriptJavaBridge.clear();

        // The first login reads the attribution set above. Its record carries network and
        // campaign, adgroup as ad_group, and the adid as adjust_id.
        EasUserManager.trackUserFirstLogin("adjust_init", "");

        assertEquals(Collections.singletonList("window.NativeUtils.callbackCompaign();"), Cocos2dxJavascriptJavaBridge.received());
        JsonObject props = user("user_setonce", "campaign").getAsJsonObject("props");
        assertEquals("googleads", props.get("network").getAsString());
        assertEquals("Spring_Purchase_01", props.get("campaign").getAsString());
        assertEquals("g1", props.get("ad_group").getAsString());
        assertEquals("adid-7", props.get("adjust_id").getAsString());
        // No creative was set, so that key is absent, while first_login_time is present.
        assertTrue(!props.has("creative") && props.has("first_login_time"));
    }

    @Test
    public void anUnattributedInstallWithoutReferrerStillSendsItsFirstLoginFields() throws Exception {
        Analytics.start();
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Unattributed";
        // Only network is set here, yet the first-login record still carries it along with
        // adjust_id.
        Adjust.attribute(attribution, "adid-8");

        EasUserManager.trackUserFirstLogin("adjust_init", "");

        JsonObject props = user("user_setonce", "first_login_time").getAsJsonObject("props");
        assertEquals("Unattributed", props.get("network").getAsString());
        assertEquals("adid-8", props.get("adjust_id").getAsString());
    }

    @Test
    public void adjustManagerEventsReachAdjust() {
        // Adjust's tracked list spans tests, so the two new events are sliced from the count taken
        // beforehand.
        int before = Adjust.trackedEvents().size();
        AdjustManager.putEvent("tok_open", "AppActivity");
        AdjustManager.putLevelEvent("tok_level", "15");
        List<AdjustEvent> events = Adjust.trackedEvents().subList(before, before + 2);
        assertEquals("tok_open", events.get(0).eventToken);
        assertTrue(events.get(0).partnerParameters.isEmpty());
        assertEquals("tok_level", events.get(1).eventToken);
        // putLevelEvent sends the level as the partner parameter level_complete, while putEvent
        // sends none.
        assertEquals(Collections.singletonMap("level_complete", "15"), events.get(1).partnerParameters);
    }

    @Test
    public void startUpEventsAndPlayTimeAfterMoreThan15Seconds() throws Exception {
        ActivityController<AppActivity> app = Analytics.start();
        long now = System.currentTimeMillis() / 1000;
        long first = user("user_setonce", "__first_start_time").getAsJsonObject("props").get("__first_start_time").getAsLong();
        // The first start time is in seconds and must fall within a minute of now.
        assertTrue(Math.abs(first - now) < 60);
        JsonObject firstVersion = user("user_setonce", "__first_version").getAsJsonObject("props");
        assertEquals("1.0.0", firstVersion.get("__first_version").getAsString());
        // No SIM country here: the region is the one the server's config gave.
        assertEquals(Locale.getDefault().getCountry(), firstVersion.get("__reg").getAsString());
        // The first start counts one active day.
        assertEquals(1, user("user_add", "__activite_days").getAsJsonObject("props").get("__activite_days").getAsInt());

        // Twenty seconds in the foreground before the stop give __play_time 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        app.pause().stop();
        assertEquals(20, event("eas_app_end").getAsJsonObject("props").get("__play_time").getAsInt());
        // 15 s or less in the foreground, and a second start: neither is reported again.
        app.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        app.stop();
        // The marker is tracked and awaited, so the counts below see everything that was sent
        // before it.
        EasEventManager.trackEvent("marker", "");
        event("marker");
        // Only one eas_app_end and one launch arrive, so neither the 15-second session nor
        // app.start added another.
        assertEquals(1, records("e").stream().filter(r -> r.get("__event").getAsString().equals("eas_app_end")).count());
        assertEquals(1, records("e").stream().filter(r -> r.get("__event").getAsString().equals("launch")).count());
    }

    @Test
    public void eventsMadeOfflineWaitForTheFidAndLeaveAtTheNextStartInServerTime() throws Exception {
        // The start is offline, so level_start is stored without a fid or server time, and 30
        // seconds then pass on the looper.
        Analytics.start(false);
        EasEventManager.trackLevel("level_start", "{\"stage_id\":3}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        // The online start fetches the fid and server time, and the stored event is uploaded with
        // both.
        Analytics.start(true);
        JsonObject level = event("level_start");
        assertEquals(AppConfig.forAppId(APP_ID).fid, level.get("__fid").getAsString());
        // Recorded before server time was known: dated back by the time elapsed since.
        assertEquals(3, level.get("__data_status").getAsInt());
        // __event_ms lies about 30 seconds before now, within 5 seconds either way.
        assertTrue(Math.abs(System.currentTimeMillis() - 30000 - level.get("__event_ms").getAsLong()) < 5000);
        // The uploaded record has no elapsed_real_time field.
        assertTrue(!level.has("elapsed_real_time"));
    }

    @Test
    public void recordsMadeOfflineByAnInstallWithItsFidLeaveAtTheNextStartInServerTime() throws Exception {
        Analytics.start(true);
        // The online start before this one gives the install its fid. This offline start has no
        // server.
        ActivityController<AppActivity> offline = Analytics.start(false);
        EasEventManager.trackRate("rate_click", "{\"comment_type\":5}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Leaving the app asks for an upload at once; it has a moment to run.
        offline.pause().stop();
        Thread.sleep(500);

        long shift = 2 * 3600 * 1000L;
        // The server's clock runs two hours ahead, so the expected time is now + 2 h - 30 s, which
        // shows the record follows the server's clock rather than the device's.
        server.shiftClock(shift);
        try {
            Analytics.start(true);
            JsonObject rate = event("rate_click");
            assertEquals(3, rate.get("__data_status").getAsInt());
            assertTrue(Math.abs(System.currentTimeMillis() + shift - 30000 - rate.get("__event_ms").getAsLong()) < 5000);
        } finally {
            // The clock is shifted back even if an assertion fails, so later tests see the
            // server's real time.
            server.shiftClock(-shift);
        }
    }

    @Test
    public void aBatchThatCouldNotBeSentIsKeptAndSentAtTheNextStart() throws Exception {
        Analytics.start(true);
        // While uploads are refused, the level_start batch cannot leave.
        server.refuseUploads(true);
        try {
            EasEventManager.trackLevel("level_start", "{\"stage_id\":4}");
            // Waits until LocalCache's unsent entry for this app holds the refused batch.
            Analytics.waitFor(() -> String.valueOf(LocalCache.get("__unsent_" + APP_ID)).contains("\"d\"") ? true : null);
        } finally {
            server.refuseUploads(false);
        }

        // The next start sends the kept batch, and the entry returns to an empty list.
        Analytics.start(true);
        assertEquals(4, event("level_start").getAsJsonObject("props").get("stage_id").getAsInt());
        Analytics.waitFor(() -> "[]".equals(LocalCache.get("__unsent_" + APP_ID)) ? true : null);
    }

    @Test
    public void eventsStillLeaveAfterAPruningErrorRecreatesTheDatabase() throws Exception {
        Analytics.start();
        // A damaged file: pruning fails, and the database is made anew.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("easpro_data_five").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE event");
        db.close();
        CacheCleaner.clean(APP_ID);
        // The latch task queues behind the clean work on the dispatcher, so its countdown shows
        // the clean has run.
        CountDownLatch pruned = new CountDownLatch(1);
        DataDispatcher.getInstance().post(pruned::countDown);
        assertTrue(pruned.await(5, TimeUnit.SECONDS));

        // A new event must still reach the server once the database has been recreated.
        EasEventManager.trackEvent("after", "");
        event("after");
    }

    @Test
    public void abTestParamsComeFromTheFetchedConfig() {
        // The app is started directly, without Analytics.start.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("B-Y-N", ABTestMng.getABTestTypeParam("any"));
        Cocos2dxJavascriptJavaBridge.clear();
        ABTestMng.initABTestData("any");
        // initABTestData sends the same B-Y-N type to the script side.
        assertEquals(Collections.singletonList("window.ABTestUtils.callABTestParamFunc(\"B-Y-N\");"), Cocos2dxJavascriptJavaBridge.received());
        assertEquals("2", ABTestMng.getAppOpenAdParam("AppOpenAdTest"));
        // An unknown key gives -1.
        assertEquals("-1", ABTestMng.getAppOpenAdParam("NoSuchKey"));
    }
}
