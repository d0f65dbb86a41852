/*
 * Keeps one MAX interstitial and its load cycle. initInterstitialAd creates the ad and loads it;
 * onAdHidden and onAdDisplayFailed reload it. onAdLoadFailed retries with a doubling delay capped
 * at 64 seconds, and onAdLoaded resets that backoff. hasInterstitial, loadInterstitial and
 * showInterstitial reach the same object through the singleton, and they return false or do
 * nothing while it is null. Display ends the watch in ADManager and logs revenue, clicks are
 * passed on as type "2", and paid revenue goes to Adjust and Firebase.
 */
package org.cocos2dx.javascript.ad.max;

import android.os.Bundle;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.ad.ADManager;
import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.event.FirebaseManager;

public class MaxInterstitialAdManager implements MaxAdListener, MaxAdRevenueListener {
    private static MaxInterstitialAdManager instance = null;

    public static MaxInterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new MaxInterstitialAdManager();
        }
        return instance;
    }

    private MaxInterstitialAd interstitialAd;
    /**
     * Counts consecutive load failures and sets the retry delay; it is zero after any successful
     * load.
     */
    private int retryAttempt;

    // 是否含有该Interstitial广告
    public static boolean hasInterstitial() {

        // Stays false if the ad object is missing or isReady throws.
        boolean isReady = false;

        try {
            if (MaxInterstitialAdManager.getInstance() != null) {
                if (MaxInterstitialAdManager.getInstance().interstitialAd == null) return false;
                isReady = MaxInterstitialAdManager.getInstance().interstitialAd.isReady();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isReady;
    }

    // 展示Interstitial广告
    public void showInterstitial(final ADManager adManager) {

        AppActivity appActivity = (AppActivity) adManager.getMainActive();
        // Posted to the UI thread. When no ad is ready the runnable simply returns and nothing is
        // shown.
        appActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (MaxInterstitialAdManager.getInstance() != null) {
                        if (MaxInterstitialAdManager.getInstance().interstitialAd == null) return;
                        if (MaxInterstitialAdManager.getInstance().interstitialAd.isReady()) {
                            MaxInterstitialAdManager.getInstance().interstitialAd.showAd();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // 加载Interstitial广告
    public static void loadInterstitial() {

        try {
            if (MaxInterstitialAdManager.getInstance() != null) {
                if (MaxInterstitialAdManager.getInstance().interstitialAd == null) return;
                // A load is requested only while no ad is ready.
                if (!MaxInterstitialAdManager.getInstance().interstitialAd.isReady()) {
                    MaxInterstitialAdManager.getInstance().interstitialAd.loadAd();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 初始化Interstitial广告
    public void initInterstitialAd(final ADManager adManager) {
        try {
            // The Context must be an AppActivity. Otherwise the cast throws, the error is printed
            // and interstitialAd stays null.
            AppActivity appActivity = (AppActivity) adManager.getMainActive();
            interstitialAd = new MaxInterstitialAd("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", appActivity);
            interstitialAd.setListener(this);
            interstitialAd.setRevenueListener(this);

            // Load the first ad
            interstitialAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
        // Reset retry attempt
        retryAttempt = 0;
    }

    /**
     * Display is treated as the end of the watch. endWatchAd runs here with "Y", so view_complete
     * is true and ad_duration covers only the time from the show request until the ad appears.
     */
    @Override
    public void onAdDisplayed(final MaxAd ad) {
        // 广告播放完成
        ADManager.endWatchAd("Y", "2");

        // 计算总收益
        FirebaseManager.caculateADecpm(ad.getRevenue(), "interstitial");

        //ads ecpm firebase
        Map<String, Object> mapParam = new HashMap<String, Object>();
        // Position and stage come from the showInterstitial call that started this ad.
        mapParam.put("ad_value", ad.getRevenue());
        mapParam.put("ad_position", ADManager.START_AD_POSITION);
        mapParam.put("stage_id", ADManager.STAGE_ID);
        mapParam.put("ad_type", "2");

        String jsonStr = new Gson().toJson(mapParam);
        EasEventManager.trackAd("ad_ecpm", jsonStr);
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        // Interstitial ad is hidden. Pre-load the next ad
        interstitialAd.loadAd();
    }

    /**
     * Code "2" makes clickWatchAd send ad_tap and raise the interstitial click counter.
     */
    @Override
    public void onAdClicked(final MaxAd ad) {
        // 用户点击了广告
        ADManager.clickWatchAd("2");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Interstitial ad failed to load. Retry with exponentially higher delays up to 64 seconds.
        retryAttempt++;
        // The exponent is capped at 6. Attempts 1, 2 and 3 wait 2, 4 and 8 seconds, and attempt 6
        // or any later one waits 2^6 = 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // new Handler() binds to the Looper of the thread delivering this callback, so the retry
        // runs on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MaxInterstitialAdManager.getInstance().interstitialAd != null) {
                    // The retry is skipped if a load started elsewhere has already succeeded
                    // during the wait.
                    if (!MaxInterstitialAdManager.getInstance().interstitialAd.isReady()) {
                        interstitialAd.loadAd();
                    }
                }
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // Interstitial ad failed to display. We recommend loading the next ad
        interstitialAd.loadAd();
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {

        //增加adjust总收益
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        // Revenue is reported the same way as for the other formats: Adjust in USD, then Firebase
        // ad_impression with the ad format label.
        adRevenue.setRevenue(ad.getRevenue(), "USD");
        adRevenue.setAdRevenueNetwork(ad.getNetworkName());
        adRevenue.setAdRevenueUnit(ad.getAdUnitId());
        adRevenue.setAdRevenuePlacement(ad.getPlacement());
        Adjust.trackAdRevenue(adRevenue);

        //增加ga总收益
        Bundle params = new Bundle();
        params.putString("ad_platform", "appLovin");
        params.putString("ad_source", ad.getNetworkName());
        params.putString("ad_format", ad.getFormat().getLabel());
        params.putString("ad_unit_name", ad.getAdUnitId());
        params.putDouble("value", ad.getRevenue());
        params.putString("currency", "USD");
        ADManager.getFireInstance().logEvent("ad_impression", params);
    }
}
