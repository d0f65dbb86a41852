/*
 * Keeps one MAX rewarded ad through load, show and reward. initRewardedAd obtains the ad and loads
 * it, and onAdHidden and onAdDisplayFailed reload it. onAdLoadFailed retries after 2, 4, 8 and up
 * to 64 seconds, until onAdLoaded resets the count. The static check, load and show methods go
 * through the singleton and do nothing while the ad is null. onUserRewarded ends the watch: it
 * sends ad_end and then grants the reward through UtilManager, so a viewer who closes the ad
 * before the reward gets neither. Displays log revenue as ad type "1", and clicks go to ADManager.
 */
package org.cocos2dx.javascript.ad.max;

import android.os.Bundle;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.ad.ADManager;
import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.event.FirebaseManager;
import org.cocos2dx.javascript.util.UtilManager;

public class MaxRewardedAdManager implements MaxRewardedAdListener, MaxAdRevenueListener {
    private static MaxRewardedAdManager instance = null;

    public static MaxRewardedAdManager getInstance() {
        if (instance == null) {
            instance = new MaxRewardedAdManager();
        }
        return instance;
    }

    private MaxRewardedAd rewardedAd;
    private static boolean isVideoClose = false, isVideoRewarded = false;
    /**
     * Counts consecutive failed loads for the retry delay; onAdLoaded sets it back to zero.
     */
    private int retryAttempt;

    // 是否展示Rewarded ad
    public static boolean isShowRewardedVideo() {
        // Remains false when the ad is null or isReady throws.
        boolean isRewardLoad = false;


        try {
            if (MaxRewardedAdManager.getInstance() != null) {
                if (MaxRewardedAdManager.getInstance().rewardedAd == null) return false;
                Boolean isLoad = MaxRewardedAdManager.getInstance().rewardedAd.isReady();
                // Debug print of the ready state to standard output.
                System.out.println("jsonStr isLoad:" + isLoad);
                isRewardLoad = isLoad;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isRewardLoad;
    }

    public static void showRewardedVideo(final ADManager adManager) {

        AppActivity appActivity = (AppActivity) adManager.getMainActive();
        // Posted to the UI thread. When no ad is ready nothing is shown, so this call leads to no
        // reward.
        appActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (MaxRewardedAdManager.getInstance() != null) {
                        if (MaxRewardedAdManager.getInstance().rewardedAd == null) return;
                        if (MaxRewardedAdManager.getInstance().rewardedAd.isReady()) {
                            MaxRewardedAdManager.getInstance().rewardedAd.showAd();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // 加载Rewarded ad
    public static void loadRewardedVideo() {
        try {
            if (MaxRewardedAdManager.getInstance() != null) {
                if (MaxRewardedAdManager.getInstance().rewardedAd == null) return;
                // A load is requested only while no ad is ready.
                if (!MaxRewardedAdManager.getInstance().rewardedAd.isReady()) {
                    MaxRewardedAdManager.getInstance().rewardedAd.loadAd();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化Rewarded ad
    public void initRewardedAd(final ADManager adManager) {

        try {
            AppActivity appActivity = (AppActivity) adManager.getMainActive();
            // The cast to AppActivity must succeed. Otherwise the error is printed and rewardedAd
            // stays null, which the static helpers treat as no ad.
            rewardedAd = MaxRewardedAd.getInstance("YOUR_MAX_REWARDED_AD_UNIT_ID", appActivity);
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(this);

            // Load the first ad
            rewardedAd.loadAd();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'

        // Reset retry attempt
        retryAttempt = 0;
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        // ad_end is sent once, in onUserRewarded, with the duration up to the reward.
        System.out.println("jsonStr onAdDisplayed");

        // 计算总收益
        FirebaseManager.caculateADecpm(ad.getRevenue(), "reward");
        //ads ecpm firebase
        Map<String, Object> mapParam = new HashMap<String, Object>();
        // Uses the position and stage that ADManager.showVideo set for this ad.
        mapParam.put("ad_value", ad.getRevenue());
        mapParam.put("ad_position", ADManager.START_AD_POSITION);
        mapParam.put("stage_id", ADManager.STAGE_ID);
        mapParam.put("ad_type", "1");

        String jsonStr = new Gson().toJson(mapParam);
        EasEventManager.trackAd("ad_ecpm", jsonStr);

    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        // rewarded ad is hidden. Pre-load the next ad
        rewardedAd.loadAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        // Because "1" is not "2", clickWatchAd raises the incentive click counter.
        ADManager.clickWatchAd("1");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Rewarded ad failed to load. We recommend retrying with exponentially higher delays up to a maximum delay (in this case 64 seconds).
        retryAttempt++;
        // Same backoff as for interstitials, 2^min(6, attempt) seconds: attempt 3 waits 8 s and
        // attempt 9 waits 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The Handler is bound to the Looper of the callback's thread, so the retry runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MaxRewardedAdManager.getInstance().rewardedAd != null) {
                    // Skips the load if the ad became ready during the wait.
                    if (!MaxRewardedAdManager.getInstance().rewardedAd.isReady()) {
                        rewardedAd.loadAd();
                    }
                }
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // Rewarded ad failed to display. We recommend loading the next ad
        rewardedAd.loadAd();
    }

    /**
     * ad_end goes out first, marked complete with the seconds since showVideo, and only then is
     * the game's reward granted.
     */
    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {

        //广告结束时间统计
        ADManager.endWatchAd("Y", "1");
        // Rewarded ad was displayed and user should receive the reward

        //给予奖励
        UtilManager.callRewardFunction();

    }

    /**
     * The start and complete callbacks are empty; completion is tracked only through
     * onUserRewarded.
     */
    @Override
    public void onRewardedVideoStarted(final MaxAd ad) {
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {

        //增加adjust总收益
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        // Revenue is reported in USD to Adjust and then to Firebase as ad_impression, the same as
        // for the banner and interstitial.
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
