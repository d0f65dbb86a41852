/*
 * Stand-in for the Adjust attribution SDK: no attribution service here. It keeps every event and ad
 * revenue it is handed, in order, for a host or test to read; attribution and the Adjust id stay
 * null until attribute() (the service's answer, made by a test) sets them.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final List<AdjustEvent> events = new ArrayList<>();
    private static final List<AdjustAdRevenue> adRevenues = new ArrayList<>();
    private static AdjustAttribution attribution;
    private static String adid;

    public static synchronized void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
    }

    public static synchronized AdjustAttribution getAttribution() {
        return attribution;
    }

    public static synchronized String getAdid() {
        return adid;
    }

    /** The attribution service's answer for this install. */
    public static synchronized void attribute(AdjustAttribution value, String id) {
        attribution = value;
        adid = id;
    }

    public static synchronized List<AdjustEvent> trackedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized List<AdjustAdRevenue> trackedAdRevenues() {
        return new ArrayList<>(adRevenues);
    }
}
