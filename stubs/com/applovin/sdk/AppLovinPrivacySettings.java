/*
 * Stand-in for the AppLovin ad SDK's privacy settings: keeps the consent it is given for this process.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    /** The consent last given, or null when none was. */
    public static Boolean hasUserConsent() {
        return hasUserConsent;
    }
}
