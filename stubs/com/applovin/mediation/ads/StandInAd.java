/*
 * Stand-in for the AppLovin MAX SDK (not one of its classes): the load and show cycle its full-screen
 * ads share, and the two settings a run may change. Loading fills an ad at once unless loads are set
 * to fail; showing a ready ad tells the listeners displayed, revenue paid, (rewarded) reward, hidden.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public abstract class StandInAd {
    /** Revenue in USD of each impression: {@code -Dmax.revenue=...} for a run, or set here. */
    public static double revenue = Double.parseDouble(System.getProperty("max.revenue", "0.002"));
    /** While true every load fails with no fill: {@code -Dmax.failLoads=true} for a run, or set here. */
    public static boolean failLoads = Boolean.getBoolean("max.failLoads");

    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ready;

    StandInAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    /** Fills an ad for the unit, or null (after telling the listener) when loads fail. */
    static MaxAd fill(String adUnitId, MaxAdFormat format, MaxAdListener listener) {
        if (failLoads) {
            System.out.println("[max] no fill for " + adUnitId);
            listener.onAdLoadFailed(adUnitId, new MaxError());
            return null;
        }
        return new MaxAd(format, adUnitId, revenue);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        ready = fill(adUnitId, format, listener);
        if (ready != null) {
            listener.onAdLoaded(ready);
        }
    }

    public boolean isReady() {
        return ready != null;
    }

    public void showAd() {
        MaxAd ad = ready;
        if (ad == null) {
            return;
        }
        ready = null;
        System.out.println("[max] showing " + format.getLabel() + " " + adUnitId + ", revenue " + ad.getRevenue());
        listener.onAdDisplayed(ad);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
        if (listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward());
        }
        listener.onAdHidden(ad);
    }
}
