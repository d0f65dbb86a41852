/*
 * Shows an AppLovin MAX app open ad when the app returns to the foreground, and reports its
 * events. initMaxAppOpenManager registers the object with the process lifecycle, creates the ad
 * with itself as the ad listener and the revenue listener, and starts the first load. On each
 * process ON_START, showAdIfReady checks on the UI thread: a ready ad is shown only while
 * ADManager.IS_WATCH_APPOPEN is set, and an ad that is not ready is loaded again. Hiding the ad or
 * a failed display also starts a reload, and the display, click and revenue callbacks report to
 * ADManager, Firebase, Adjust and EasEventManager.
 */
package org.cocos2dx.javascript.ad.max;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.ad.ADManager;
import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.event.FirebaseManager;
import org.cocos2dx.javascript.team.TeamManager;

public class MaxAppOpenManager implements LifecycleObserver, MaxAdListener, MaxAdRevenueListener {

    private static MaxAppOpenManager instance;
    private MaxAppOpenAd appOpenAd;
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static MaxAppOpenManager getInstance() {
        if (instance == null) {

            instance = new MaxAppOpenManager();
        }

        return instance;
    }
    
    private void showAdIfReady() {
        AppActivity mainActive = (AppActivity) ADManager.getInstance().getMainActive();
        mainActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns without acting when initMaxAppOpenManager never created the ad (or
                    // threw before doing so), or when the AppLovin SDK has not finished
                    // initializing.
                    if (appOpenAd == null || !AppLovinSdk.getInstance(ADManager.getInstance().getMainActive()).isInitialized()) {
                        System.out.println("appOpenAd is null " + appOpenAd);
                        return;
                    }

                    // If the app open ad is not ready, retry loading the ad (and do not show app open ad).
                    if (appOpenAd.isReady()) {
                        // Runs whenever the ad is ready, even when the flag below is false and
                        // nothing is shown.
                        TeamManager.callAppOpenFunc();
                        if (ADManager.IS_WATCH_APPOPEN){
                            appOpenAd.showAd();
                            // The flag is used up by one show, so the next foreground shows
                            // nothing until some other code sets it again.
                            ADManager.IS_WATCH_APPOPEN = false;
                        }

                    } else {
                        // The loaded ad is not shown now; the next ON_START can show it.
                        appOpenAd.loadAd();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

    }

    public void initMaxAppOpenManager(ADManager adManager) {

        try {
            AppActivity mainActive = (AppActivity) adManager.getMainActive();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            appOpenAd = new MaxAppOpenAd("YOUR_MAX_APP_OPEN_AD_UNIT_ID", mainActive);
            appOpenAd.setListener(this);
            appOpenAd.setRevenueListener(this);

            // onAdLoadFailed is empty, so after a failed load the next attempt comes from
            // showAdIfReady on the next ON_START.
            appOpenAd.loadAd();
        } catch (Exception e) {
            System.out.println("appOpenAd initMaxAppOpenManagere:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfReady();
    }


    @Override
    public void onAdLoaded(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // The same "3" is passed as ad_type below and to clickWatchAd, so all three reports use
        // one value.
        ADManager.endWatchAd("Y", "3");
        FirebaseManager.caculateADecpm(ad.getRevenue(),"reward");

        Map<String, Object> eParams = new HashMap<>();
        eParams.put("ad_value", ad.getRevenue());
        eParams.put("ad_position", ADManager.START_AD_POSITION);
        eParams.put("stage_id", ADManager.STAGE_ID);
        eParams.put("ad_type", "3");
        // The map is turned into a JSON string because EasEventManager.trackAd takes the
        // parameters as text.
        String js = new Gson().toJson(eParams);

        EasEventManager.trackAd("ad_ecpm",js);

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Loads the next ad as soon as this one closes, so it can be ready for the next
        // foreground.
        appOpenAd.loadAd();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        appOpenAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        ADManager.clickWatchAd("3");
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {

        // Revenue goes first to Adjust and then to Firebase as ad_impression, with USD as the
        // currency in both.
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        adRevenue.setRevenue(ad.getRevenue(), "USD");
        adRevenue.setAdRevenueNetwork(ad.getNetworkName());
        adRevenue.setAdRevenueUnit(ad.getAdUnitId());
        adRevenue.setAdRevenuePlacement(ad.getPlacement());
        Adjust.trackAdRevenue(adRevenue);

        double revenue = ad.getRevenue();
        String currency = "USD";

        // All currencies are in USD
        Bundle params = new Bundle();
        params.putString("ad_platform", "appLovin");
        params.putString("ad_source", ad.getNetworkName());
        params.putString("ad_format", ad.getFormat().getLabel());
        params.putString("ad_unit_name", ad.getAdUnitId());
        params.putDouble("value", revenue);
        params.putString("currency", currency);
        ADManager.getFireInstance().logEvent("ad_impression", params);
    }

}
