/*
 * Drives the app's ad paths under Robolectric and checks what each one leaves behind. The checks
 * cover scripts sent over the JavaScript bridge, events and user counters received by the
 * analytics server, Firebase and Adjust logs, and running totals kept in DataMng. Each test starts
 * the app through Analytics.start, online when it must wait for server records and offline
 * otherwise, then calls ADManager as the script side would. The static StandInAd switches
 * failLoads and revenue change how ads behave, so a test sets them and standInDefaults puts them
 * back. Firebase logs are read only past the count taken when the test instance was made.
 */
package org.cocos2dx.javascript.event;

import static org.cocos2dx.javascript.event.Analytics.event;
import static org.cocos2dx.javascript.event.Analytics.records;
import static org.cocos2dx.javascript.event.Analytics.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.ad.ADManager;
import org.cocos2dx.javascript.ad.max.MaxInterstitialAdManager;
import org.cocos2dx.javascript.util.DataMng;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Holds the size of the shared Firebase log when this instance is built. JUnit builds a new
     * instance for each test method, so firebase() sees only the current test's entries even
     * though the log grows across tests.
     */
    private final int firebaseBefore = FirebaseAnalytics.logged().size();

    /**
     * Runs after every test, so one test's failing loads or custom revenue do not carry into the
     * next. 0.002 is the ad_value the rewarded-video test expects.
     */
    @After
    public void standInDefaults() {
        StandInAd.failLoads = false;
        StandInAd.revenue = 0.002;
    }

    /** Firebase events logged since the test began, named name. */
    private List<String> firebase(String name) {
        // The log is shared, so it is sliced from firebaseBefore. The name plus a space then
        // matches one whole event name rather than every name it prefixes.
        List<String> all = FirebaseAnalytics.logged();
        return all.subList(firebaseBefore, all.size()).stream()
                .filter(e -> e.startsWith(name + " ")).collect(Collectors.toList());
    }

    /** The user_add counter key as the server received it (counters may leave in separate batches). */
    private static String added(String key) {
        // Finds the counter by key rather than by batch, so it is found even when it was uploaded
        // apart from the start's own counters.
        return user("user_add", key).getAsJsonObject("props").get(key).getAsString();
    }

    private static JsonObject props(String name, String position) {
        // Polls the server until an event with this name has the given ad_position, then returns
        // its props. Analytics.waitFor fails the test after 15 seconds without one.
        return Analytics.waitFor(() -> records("e").stream().filter(r -> name.equals(r.get("__event").getAsString())
                && position.equals(r.getAsJsonObject("props").get("ad_position").getAsString()))
                .map(r -> r.getAsJsonObject("props")).findFirst().orElse(null));
    }

    @Test
    public void rewardedVideoShowsRewardsAndReportsSceneAndStage() throws Exception {
        // The start is online because ad_end, ad_ecpm and the counter are all read back from the
        // server.
        Analytics.start();
        assertTrue(ADManager.hasVideo("any"));
        // The bridge is cleared only after the hasVideo check, so received() below holds just the
        // scripts the show sends.
        Cocos2dxJavascriptJavaBridge.clear();

        // The third argument, the string "7", comes back in both ad_end and ad_ecpm as the integer
        // stage_id 7.
        ADManager.showVideo("shop", "rw-1", "7");

        assertTrue(Cocos2dxJavascriptJavaBridge.received().contains("window.ADService.callRewardVideo();"));
        JsonObject end = props("ad_end", "shop");
        assertEquals(7, end.get("stage_id").getAsInt());
        // A rewarded video reports ad_type 1, while the interstitial test below expects 2.
        assertEquals("1", end.get("ad_type").getAsString());
        assertTrue(end.get("view_complete").getAsBoolean());
        JsonObject ecpm = props("ad_ecpm", "shop");
        assertEquals(7, ecpm.get("stage_id").getAsInt());
        assertEquals(0.002, ecpm.get("ad_value").getAsDouble(), 1e-9);
        // One completed rewarded watch raises total_ad_watch_incentive to 1.
        assertEquals("1", added("total_ad_watch_incentive"));
        // Reloaded once hidden, so the next request has one.
        ADManager.loadVideo();
        assertTrue(ADManager.hasVideo("any"));
    }

    @Test
    public void interstitialShowsAndAClickIsReported() throws Exception {
        Analytics.start();
        // The interstitial is loaded first, so hasInterstitial is already true before the show.
        ADManager.loadInterstitial();
        assertTrue(ADManager.hasInterstitial("any"));

        ADManager.showInterstitial("level_end", "in-1", "3");
        // The click callback gets a null ad, so the tap report is built from the placement and
        // stage given to showInterstitial: level_end and 3.
        MaxInterstitialAdManager.getInstance().onAdClicked(null);

        assertEquals("2", props("ad_end", "level_end").get("ad_type").getAsString());
        JsonObject tap = props("ad_tap", "level_end");
        assertEquals(3, tap.get("stage_id").getAsInt());
        assertEquals("2", tap.get("ad_type").getAsString());
        assertEquals("1", added("total_video_interstitial_click"));
        assertEquals("1", added("total_ad_watch_interstitial"));
        // It is still true after the show, so another interstitial is ready for the next request.
        assertTrue(ADManager.hasInterstitial("any"));
    }

    @Test
    public void failedInterstitialLoadsRetryAfterDoublingDelaysUpTo64Seconds() throws Exception {
        // The start is offline because the retry schedule is read from the main looper and needs
        // no server.
        Analytics.start(false);
        // From here on every load fails, so the show finds no ad and the retries begin.
        StandInAd.failLoads = true;
        ADManager.showInterstitial("home", "in-1", "1");
        assertFalse(ADManager.hasInterstitial("any"));

        for (long seconds : new long[] {2, 4, 8, 16, 32, 64, 64}) {
            // The gap between the next scheduled task and the current uptime is the retry delay.
            // It runs 2, 4, 8, 16 and 32 seconds, then 64 twice, so the delay doubles after each
            // failure and stays at 64. Each idleFor runs that retry, which fails again.
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            assertEquals(seconds * 1000, next - SystemClock.uptimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        }
        StandInAd.failLoads = false;
        // With loads working again, the retry due 64 seconds later succeeds and leaves an
        // interstitial ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        assertTrue(ADManager.hasInterstitial("any"));
    }

    @Test
    public void bannerTurnsOnAndOffWithAHeightFromTheScreenRatio() throws Exception {
        String[] screens = {"w400dp-h600dp", "w400dp-h800dp", "w400dp-h900dp"};
        // Each 400dp-wide screen is paired with the banner height expected for its height-to-width
        // ratio: 1.5 gives 90, 2.0 gives 120 and 2.25 gives 150.
        int[] heights = {90, 120, 150};
        for (int i = 0; i < screens.length; i++) {
            // The qualifiers are set before the start, so each new activity is built on that
            // screen.
            RuntimeEnvironment.setQualifiers(screens[i]);
            AppActivity activity = Analytics.start(false).get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The banner is taken to be the last child added to the content view.
            View banner = content.getChildAt(content.getChildCount() - 1);
            assertTrue(banner instanceof MaxAdView);
            assertEquals(heights[i], banner.getLayoutParams().height);
            // The banner starts hidden, and only showBanner makes it visible.
            assertEquals(View.GONE, banner.getVisibility());
            ADManager.showBanner();
            assertEquals(View.VISIBLE, banner.getVisibility());
            ADManager.hideBanner();
            assertEquals(View.GONE, banner.getVisibility());
        }
        // The three passes give three BANNER impressions in all.
        assertEquals(3, firebase("ad_impression").stream().filter(e -> e.contains("ad_format=BANNER")).count());
    }

    @Test
    public void appOpenAdShowsOnceAtTheNextStartAfterShowAppOpen() throws Exception {
        ActivityController<AppActivity> app = Analytics.start(false);
        ADManager.showAppOpen();
        // The bridge is cleared after showAppOpen, so the counts below see only scripts from the
        // later lifecycle steps.
        Cocos2dxJavascriptJavaBridge.clear();
        // Turning the screen recreates the activity; it is no return to the app.
        Configuration turned = new Configuration(app.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // This recreates the activity, and the two checks after it confirm that no
        // checkIsWatchAppOpenAd script and no APP_OPEN impression followed.
        app.configurationChange(turned);
        assertFalse(Cocos2dxJavascriptJavaBridge.received().contains("window.NativeUtils.checkIsWatchAppOpenAd();"));
        assertTrue(firebase("ad_impression").stream().noneMatch(e -> e.contains("ad_format=APP_OPEN")));
        app.pause().stop();

        // These are two returns from the background. Each sends checkIsWatchAppOpenAd, but the
        // assertions below show the ad is shown only once and IS_WATCH_APPOPEN ends false.
        app.restart().resume();
        app.pause().stop();
        app.restart().resume();

        assertEquals(2, Cocos2dxJavascriptJavaBridge.received().stream()
                .filter("window.NativeUtils.checkIsWatchAppOpenAd();"::equals).count());
        assertEquals(1, firebase("ad_impression").stream().filter(e -> e.contains("ad_format=APP_OPEN")).count());
        assertFalse(ADManager.IS_WATCH_APPOPEN);
    }

    @Test
    public void paidImpressionsGoToAdjustAndFirebaseAndSumIntoRevenueEvents() throws Exception {
        // The revenue is set before the start, so each interstitial shown pays 0.0371.
        // standInDefaults restores it afterwards.
        StandInAd.revenue = 0.0371;
        Analytics.start(false);
        // Adjust keeps revenues from earlier tests, so only those past this count are checked.
        int adjustBefore = Adjust.trackedAdRevenues().size();

        for (int i = 0; i < 3; i++) {
            ADManager.showInterstitial("home", "in-1", "1");
        }

        List<AdjustAdRevenue> paid = Adjust.trackedAdRevenues().subList(adjustBefore, Adjust.trackedAdRevenues().size());
        assertEquals(3, paid.size());
        assertEquals(0.0371, paid.get(0).revenue, 1e-9);
        assertEquals("USD", paid.get(0).currency);
        assertEquals("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", paid.get(0).adRevenueUnit);
        assertEquals(3, firebase("ad_impression").stream()
                .filter(e -> e.contains("ad_format=INTERSTITIAL") && e.contains("value=0.0371")).count());
        // eCPM 37.1 counts as 37.5, so 0.0375 an impression: three steps of 0.01 each time, 0.075
        // past 0.05 at the second, 0.1125 past 0.1 at the third.
        assertEquals(9, firebase("Total_Ads_Revenue_001").size());
        assertEquals(List.of("Total_Ads_Revenue_005 currency=USD value=0.075"), firebase("Total_Ads_Revenue_005"));
        assertEquals(1, firebase("Total_Ads_Revenue_010").size());
        // DataMng keeps the running total for the 0.50 step: three impressions of 0.0375 give
        // 0.1125.
        assertEquals(0.1125, Double.parseDouble(DataMng.getInstance().getData("Total_Ads_Revenue_050", "0")), 1e-9);
    }

    @Test
    public void ecpmBucketsAndCappedImpressions() throws Exception {
        Analytics.start(false);
        // eCPM 0.37 -> 0.35, 0.037 -> 0.035, 0.001 -> 0.005 (per thousand).
        FirebaseManager.caculateADecpm(0.00037, "banner");
        FirebaseManager.caculateADecpm(0.000037, "banner");
        FirebaseManager.caculateADecpm(0.000001, "banner");
        assertEquals(0.00039, Double.parseDouble(DataMng.getInstance().getData("Total_Ads_Revenue_001", "0")), 1e-12);
        assertTrue(firebase("Total_Ads_Revenue").isEmpty());

        // eCPM 150 is capped at 100: 0.1 an impression, one event per whole step.
        for (int i = 0; i < 5; i++) {
            // Each call adds 0.1, so five add 0.5. That gives 0.5 / 0.01 = 50 events at step 001,
            // 0.5 / 0.05 = 10 at step 005 and 0.5 / 0.1 = 5 at step 010.
            FirebaseManager.caculateADecpm(0.15, "reward");
        }
        assertEquals(50, firebase("Total_Ads_Revenue_001").size());
        assertEquals(10, firebase("Total_Ads_Revenue_005").size());
        assertEquals(5, firebase("Total_Ads_Revenue_010").size());
        List<String> half = firebase("Total_Ads_Revenue_050");
        assertEquals(1, half.size());
        // The 0.50 step also holds the 0.00039 left from the small impressions, so it fires once
        // at 0.50039, and 1.00 is never reached.
        assertTrue(half.get(0).endsWith("value=0.50039"));
        assertTrue(firebase("Total_Ads_Revenue_100").isEmpty());
    }

    @Test
    public void watchCountersFromTheScriptSide() throws Exception {
        Analytics.start();
        // These are the script side's own reports of a watch. The N passed to endWatchAd comes
        // back as view_complete false, and the end follows the start at once, giving ad_duration
        // 0.
        ADManager.startWatchAd("daily", "rw-2", "1");
        ADManager.endWatchAd("N", "1");
        ADManager.clickWatchAd("1");

        JsonObject end = props("ad_end", "daily");
        assertFalse(end.get("view_complete").getAsBoolean());
        assertEquals(0, end.get("ad_duration").getAsInt());
        assertEquals("1", props("ad_tap", "daily").get("ad_type").getAsString());
        // The click and the watch each raise their own rewarded counter to 1.
        assertEquals("1", added("total_video_incentive_click"));
        assertEquals("1", added("total_ad_watch_incentive"));
    }
}
