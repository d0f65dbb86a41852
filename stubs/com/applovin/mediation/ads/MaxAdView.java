/*
 * Stand-in for the AppLovin MAX SDK's banner view: a real (empty) view. A load fills a banner; while
 * the view is visible and refreshing, a filled banner is shown (displayed, revenue paid), and each
 * start of auto-refresh shows the filled one or loads a new one.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ready;
    private boolean refreshing;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        ready = StandInAd.fill(adUnitId, MaxAdFormat.BANNER, listener);
        if (ready != null) {
            listener.onAdLoaded(ready);
            if (refreshing && getVisibility() == VISIBLE) {
                show();
            }
        }
    }

    public void startAutoRefresh() {
        refreshing = true;
        if (getVisibility() == VISIBLE) {
            if (ready != null) {
                show();
            } else {
                loadAd();
            }
        }
    }

    public void stopAutoRefresh() {
        refreshing = false;
    }

    private void show() {
        MaxAd ad = ready;
        ready = null;
        System.out.println("[max] showing BANNER " + adUnitId + ", revenue " + ad.getRevenue());
        listener.onAdDisplayed(ad);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
    }
}
