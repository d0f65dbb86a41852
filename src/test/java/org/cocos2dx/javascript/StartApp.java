package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import analytics.server.AnalyticsServer;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start, as the README's start command runs it: Android (Robolectric here)
 * launches AppActivity, lets it run, and the scripts the app sent to the script side are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        System.setProperty("analytics.server", AnalyticsServer.start().baseUrl());
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Scripts sent to the script side: " + Cocos2dxJavascriptJavaBridge.received());
    }
}
