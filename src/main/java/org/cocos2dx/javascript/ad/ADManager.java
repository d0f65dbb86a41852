/*
 * Static entry point that shows and checks ads through the AppLovin MAX singletons and logs ad
 * events. initMax must run first, on the shared instance. It stores the Context, starts the SDK
 * and wires each format manager, and those managers later cast that Context to AppActivity. The
 * show methods record a stage id, a position and a start time in static fields. endWatchAd,
 * clickWatchAd and the managers' revenue callbacks read these fields back, so each event describes
 * the most recently started ad. Ad type codes are "1" for rewarded, "2" for interstitial and "3"
 * for banner.
 */
package org.cocos2dx.javascript.ad;

import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.ad.max.MaxAppOpenManager;
import org.cocos2dx.javascript.ad.max.MaxBannerManager;
import org.cocos2dx.javascript.ad.max.MaxInterstitialAdManager;
import org.cocos2dx.javascript.ad.max.MaxRewardedAdManager;
import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.event.EasUserManager;

public class ADManager {

    /**
     * Created lazily by getFireInstance from the stored Context.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    private static ADManager instance = null;
    /**
     * Set by initMax and read by every manager through getMainActive; it stays null until initMax
     * runs.
     */
    private Context mainActive = null;

    public Context getMainActive() {
        return mainActive;
    }

    public static ADManager getInstance() {
        if (instance == null) {
            instance = new ADManager();
        }
        return instance;
    }

    public void setMainActive(Context mainActive) {
        this.mainActive = mainActive;
    }


    //=====================  专门针对applovin_min 广告方法     ================================

    public static Long START_AD_TIME = 0L;

    public static String START_AD_POSITION = "";
    /**
     * Last stage id passed to showInterstitial or showVideo, starting at "0"; it is copied into
     * the ad_end, ad_tap and ad_ecpm events.
     */
    public static String STAGE_ID = "0";
    /**
     * Only ever set to true here; nothing in this class reads it or clears it.
     */
    public static boolean IS_WATCH_APPOPEN = false;

    public static FirebaseAnalytics getFireInstance() {
        if (mFirebaseAnalytics == null) {
            // Needs setMainActive or initMax to have run first, because the Context comes from the
            // shared instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ADManager.getInstance().getMainActive());
        }
        return mFirebaseAnalytics;
    }


    /**
     * 初始化Max
     *
     * @param mainActive
     */
    public void initMax(Context mainActive) {
        try {
            setMainActive(mainActive);
            AppLovinSdk.initializeSdk(mainActive);
            // Each manager receives this shared instance, so call initMax on the getInstance() instance. The
            // managers cast the stored Context to AppActivity, so it must be one.
            MaxRewardedAdManager.getInstance().initRewardedAd(instance);
            MaxInterstitialAdManager.getInstance().initInterstitialAd(instance);
            MaxBannerManager.getInstance().initBannerAd(instance);
            MaxAppOpenManager.getInstance().initMaxAppOpenManager(instance);

        } catch (Exception e) {
            // The error is only logged. A failure part way through leaves the remaining managers
            // without an ad object, and their null checks then turn has, load and show calls into
            // false results or no-ops.
            Log.e("initMaxManager error", e.getMessage());
        }
    }

    //显示appOpen广告
    public static void showAppOpen() {
        // Only raises the flag; nothing is shown from here.
        IS_WATCH_APPOPEN = true;
    }

    //是否有插页广告
    public static boolean hasInterstitial(String placeID) {
        // Result is whether the single interstitial object currently holds a loaded ad.
        return MaxInterstitialAdManager.getInstance().hasInterstitial();
    }

    //显示插页广告
    public static void showInterstitial(String scene, String interId, String stage_id) {
        STAGE_ID = stage_id;
        // The start is recorded before the show request, which runs later on the UI thread, so
        // ad_duration includes the wait until the ad appears.
        startWatchAd(scene, interId, "2");
        MaxInterstitialAdManager.getInstance().showInterstitial(instance);
    }

    public static void loadInterstitial() {
        MaxInterstitialAdManager.getInstance().loadInterstitial();
    }

    //显示激励视频
    public static void showVideo(String scene, String rewardID, String stage_id) {
        STAGE_ID = stage_id;
        // Same order as for interstitials: counters and start time first, then the UI-thread show,
        // under code "1".
        startWatchAd(scene, rewardID, "1");
        MaxRewardedAdManager.getInstance().showRewardedVideo(instance);
    }

    public static boolean hasVideo(String placeID) {
        return MaxRewardedAdManager.getInstance().isShowRewardedVideo();
    }


    public static void loadVideo() {
        MaxRewardedAdManager.getInstance().loadRewardedVideo();

    }

    public static void showBanner() {
        // Both banner calls post to the UI thread and do nothing until initBannerAd has created
        // the view.
        MaxBannerManager.getInstance().showBanner(instance);
    }

    public static void hideBanner() {
        MaxBannerManager.getInstance().hideBanner(instance);
    }

    // 开始看广告
    public static void startWatchAd(String adPosition, String adUnitId, String adType) {
        START_AD_POSITION = adPosition;
        // Stored in milliseconds; endWatchAd turns the difference into whole seconds.
        START_AD_TIME = System.currentTimeMillis();

        //user app add
        EasUserManager.trackUserAdd("total_ad_watch#1");

        // Any adType other than "1" is counted as an interstitial watch.
        if (adType.equals("1")) {
            EasUserManager.trackUserAdd("total_ad_watch_incentive#1");
        } else {
            EasUserManager.trackUserAdd("total_ad_watch_interstitial#1");
        }
    }

    // 结束看广告
    public static void endWatchAd(String isComplete, String adType) {
        String adPosition = START_AD_POSITION;
        // Integer division truncates. A start at 10000 ms and an end at 13750 ms give 3750 / 1000
        // = 3 seconds.
        Long adDuration = (System.currentTimeMillis() - START_AD_TIME) / 1000;
        // Only the exact string "Y" counts as complete; "y" or "N" give false.
        Boolean isWatchComplete = isComplete.equals("Y");

        Map<String, Object> mapParam = new HashMap<String, Object>();
        mapParam.put("stage_id", STAGE_ID);
        mapParam.put("ad_position", adPosition);
        mapParam.put("ad_type", adType);
        mapParam.put("view_complete", isWatchComplete);
        mapParam.put("ad_duration", adDuration);
        String jsonStr = new Gson().toJson(mapParam);
        EasEventManager.trackAd("ad_end", jsonStr);
    }

    // 点击看广告
    public static void clickWatchAd(String adType) {

        // The position comes from the last startWatchAd, not from the click itself.
        String adPosition = START_AD_POSITION;

        Map<String, Object> mapParam = new HashMap<String, Object>();
        mapParam.put("stage_id", STAGE_ID);
        mapParam.put("ad_position", adPosition);
        mapParam.put("ad_type", adType);

        String jsonStr = new Gson().toJson(mapParam);
        //广告相关事件统一
        EasEventManager.trackAd("ad_tap", jsonStr);

        //user信息增加
        if (adType.equals("2")) {
            EasUserManager.trackUserAdd("total_video_interstitial_click#1");
        } else {
            EasUserManager.trackUserAdd("total_video_incentive_click#1");
        }
    }

}
