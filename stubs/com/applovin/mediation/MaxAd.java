/*
 * Stand-in for the AppLovin MAX SDK's loaded ad: what the stand-in network filled, with the revenue
 * one impression of it earns.
 */
package com.applovin.mediation;

public class MaxAd {
    private final MaxAdFormat format;
    private final String adUnitId;
    private final double revenue;

    public MaxAd(MaxAdFormat format, String adUnitId, double revenue) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.revenue = revenue;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Revenue of one impression, in USD. */
    public double getRevenue() {
        return revenue;
    }

    /** The stand-in fills every ad itself. */
    public String getNetworkName() {
        return "AppLovin";
    }

    /** No caller names a placement when it shows an ad, so there is none. */
    public String getPlacement() {
        return null;
    }
}
