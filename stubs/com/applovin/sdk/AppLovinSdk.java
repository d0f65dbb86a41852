/*
 * Stand-in for the AppLovin SDK's entry point: one per process, initialised once asked to.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();
    private volatile boolean initialized;

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    public static void initializeSdk(Context context) {
        instance.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
