/*
 * Checks UtilManager's device queries under Robolectric qualifiers, a changed default locale and
 * TelephonyManager's shadow, and checks that its callback helpers send exactly the scripts the
 * script side expects. The default Locale is global to the JVM, so it is saved once and restored
 * after every test. The bridge is cleared after AppActivity starts, so only each test's own
 * scripts are compared.
 */
package org.cocos2dx.javascript.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.applovin.sdk.AppLovinPrivacySettings;

import java.util.Arrays;
import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilManagerTest {
    /**
     * Captured when the class loads, before any test changes the default.
     */
    private static final Locale LOCALE = Locale.getDefault();
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Cocos2dxJavascriptJavaBridge.clear();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(LOCALE);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void deviceAnswers() {
        Locale.setDefault(Locale.FRANCE);
        assertEquals("FR", UtilManager.getCountryCode());
        assertEquals("35", UtilManager.getAndriodVersion());
        assertEquals("1.0.0", UtilManager.getVersionName());
        // At mdpi the screen is 400 by 800 pixels, and 2.0 matches height over width.
        assertEquals(2.0, UtilManager.getScreenResolution(activity), 0.001);
    }

    @Test
    public void countryFallsBackToNetworkThenSimThenGB() {
        // A locale with a language but no country makes getCountryCode look at the telephony
        // values.
        Locale.setDefault(new Locale("en"));
        android.telephony.TelephonyManager tm = activity.getSystemService(android.telephony.TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("de");
        // With only a SIM country set, it is returned as given, in lower case.
        assertEquals("de", UtilManager.getCountryCode());
        shadowOf(tm).setNetworkCountryIso("it");
        // Once set, the network country wins over the SIM country.
        assertEquals("it", UtilManager.getCountryCode());
        shadowOf(tm).setNetworkCountryIso("");
        shadowOf(tm).setSimCountryIso("");
        // With both empty, the answer falls back to GB.
        assertEquals("GB", UtilManager.getCountryCode());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void taiwanChineseIsTw() {
        // Traditional Chinese regions answer "tw"; the next two tests show Hong Kong does too and
        // mainland stays "zh".
        assertEquals("tw", UtilManager.getCurrentLanguage());
    }

    @Test
    @Config(qualifiers = "zh-rHK")
    public void hongKongChineseIsTw() {
        assertEquals("tw", UtilManager.getCurrentLanguage());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void mainlandChineseStaysZh() {
        assertEquals("zh", UtilManager.getCurrentLanguage());
    }

    @Test
    public void vibrateReachesTheVibrator() {
        UtilManager.playVibrate(120);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The shadow records the requested duration in milliseconds.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void callbacksReachTheScriptSide() {
        UtilManager.callCocosFunction("{a:1}");
        UtilManager.callRewardFunction();
        UtilManager.callProductsFunction("cs.gems-$0.99");
        UtilManager.callbackRateApi();
        UtilManager.callbackLogout();
        UtilManager.callbackCountryCode("FR");
        UtilManager.callbackABtestAppOpenInfo("7");
        UtilManager.callbackCompaign("purchase");
        // Order and exact text both count: each helper sends one script, string arguments are
        // wrapped in double quotes, and callbackCompaign sends its script without the argument.
        assertEquals(Arrays.asList(
                "window.ADService.callADFunc(\"{a:1}\");",
                "window.ADService.callRewardVideo();",
                "window.PayUtils.callProductFunc(\"cs.gems-$0.99\");",
                "window.NativeUtils.callbackRateApi();",
                "window.EventDotService.callBackLogout();",
                "window.NativeUtils.callbackCountryCode(\"FR\");",
                "window.abTestInfoClass.setAppOpenId(\"7\");",
                "window.NativeUtils.callbackCompaign();"), Cocos2dxJavascriptJavaBridge.received());
    }

    @Test
    public void consentIsRecorded() {
        UtilManager.setHasUserConsent();
        // The consent set by UtilManager is read back from AppLovinPrivacySettings.
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.hasUserConsent());
    }
}
