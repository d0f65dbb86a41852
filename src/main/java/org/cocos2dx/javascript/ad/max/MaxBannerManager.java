/*
 * Owns the one MAX banner view. initBannerAd builds it, picks its height from the screen shape,
 * pins it to the bottom of the activity's content view and requests a load while keeping it
 * hidden. showBanner and hideBanner reach the same view through the singleton and post to the UI
 * thread to toggle its visibility and auto-refresh. Each displayed banner's revenue is logged as
 * an ad_ecpm event with ad type "3", and each paid impression goes to Adjust and to Firebase as
 * ad_impression in USD. The remaining listener callbacks are empty.
 */
package org.cocos2dx.javascript.ad.max;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.ad.ADManager;
import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.event.FirebaseManager;
import org.cocos2dx.javascript.util.UtilManager;

public class MaxBannerManager implements MaxAdViewAdListener, MaxAdRevenueListener {

    private static MaxBannerManager instance = null;

    public static MaxBannerManager getInstance() {
        if (instance == null) {
            instance = new MaxBannerManager();
        }
        return instance;
    }

    /**
     * Null until initBannerAd succeeds; show and hide return early while it is null.
     */
    private MaxAdView bannerAdView;

    // 隐藏Banner
    public static void hideBanner(final ADManager adManager) {

        AppActivity appActivity = (AppActivity) adManager.getMainActive();
        // View changes have to happen on the UI thread, so the work is posted and this method
        // returns before it runs.
        appActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (MaxBannerManager.getInstance().bannerAdView == null) return;
                    MaxBannerManager.getInstance().bannerAdView.setVisibility(View.GONE);
                    // Stopping refresh keeps the hidden view from fetching new banners; showBanner
                    // starts it again.
                    MaxBannerManager.getInstance().bannerAdView.stopAutoRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    // 展示Banner
    public static void showBanner(final ADManager adManager) {

        AppActivity appActivity = (AppActivity) adManager.getMainActive();
        appActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (MaxBannerManager.getInstance() != null) {
                        if (MaxBannerManager.getInstance().bannerAdView == null) return;
                    }
                    MaxBannerManager.getInstance().bannerAdView.setVisibility(View.VISIBLE);
                    // Resumes the refresh that hideBanner stopped.
                    MaxBannerManager.getInstance().bannerAdView.startAutoRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // 初始化Banner
    public void initBannerAd(final ADManager adManager) {
        try {

            // Any Context other than an AppActivity makes this cast throw. The catch below only
            // logs it, and bannerAdView stays null.
            AppActivity appActivity = (AppActivity) adManager.getMainActive();

            bannerAdView = new MaxAdView("YOUR_MAX_BANNER_AD_UNIT_ID", appActivity);
            bannerAdView.setListener(this);
            bannerAdView.setRevenueListener(this);


            // Banner height depends on the screen aspect ratio
            int heightPx = 120;

            // The value falls into three pixel-height bands: 2.2 or more gives 150, 1.7 or less
            // gives 90, and anything between, such as 2.0, keeps 120.
            double aspectRatio = UtilManager.getScreenResolution(appActivity);
            if (aspectRatio >= 2.2) {
                heightPx = 150;
            } else if (aspectRatio <= 1.7) {
                heightPx = 90;
            }

            // The banner spans the full width minus the side margins, at a fixed pixel height.
            FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    heightPx
            );

            // 底部
            bannerParams.bottomMargin = 10;
            bannerParams.leftMargin = 5;
            bannerParams.rightMargin = 5;
            bannerParams.gravity = Gravity.BOTTOM;

            // android.R.id.content is a FrameLayout, so these FrameLayout params and the bottom
            // gravity take effect when the view is added there.
            bannerAdView.setLayoutParams(bannerParams);

            ((ViewGroup) appActivity.findViewById(android.R.id.content)).addView(bannerAdView);

            // Load the ad
            bannerAdView.loadAd();
            // The load is requested first and the view is then kept hidden; only showBanner makes
            // it visible.
            bannerAdView.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.e("initBannerAd error", e.getMessage());
        }
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {

        // 计算总收益
        FirebaseManager.caculateADecpm(ad.getRevenue(), "banner");

        //ads ecpm firebase
        Map<String, Object> mapParam = new HashMap<String, Object>();
        // Position and stage are ADManager's last values, set by the most recent rewarded or
        // interstitial start rather than by the banner.
        mapParam.put("ad_value", ad.getRevenue());
        mapParam.put("ad_position", ADManager.START_AD_POSITION);
        mapParam.put("stage_id", ADManager.STAGE_ID);
        mapParam.put("ad_type", "3");

        String jsonStr = new Gson().toJson(mapParam);
        EasEventManager.trackAd("ad_ecpm", jsonStr);

    }

    @Override
    public void onAdClicked(final MaxAd ad) {
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {

        //增加adjust总收益
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        // Revenue goes to Adjust in USD under the applovin_max_sdk source, with network, unit and
        // placement attached.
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
        // The same revenue also goes to Firebase as ad_impression; getFireInstance relies on the
        // Context stored by initMax.
        ADManager.getFireInstance().logEvent("ad_impression", params);
    }
}
