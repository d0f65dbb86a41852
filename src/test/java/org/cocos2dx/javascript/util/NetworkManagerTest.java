/*
 * Checks NetworkManager's static network queries against Robolectric's ConnectivityManager shadow,
 * and its choice of Play Store intent against activities registered in the package manager shadow.
 * Each test builds a new AppActivity and sets the network state or installed handlers before
 * calling NetworkManager.
 */
package org.cocos2dx.javascript.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private AppActivity activity;
    private ConnectivityManager connectivity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        connectivity = activity.getSystemService(ConnectivityManager.class);
    }

    private NetworkInfo network(int type, NetworkInfo.DetailedState state) {
        // Only CONNECTED maps to State.CONNECTED; any other detailed state is built as
        // disconnected, with subtype 0 and available true.
        return ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void wifiCountsOnlyWhenActive() {
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED));
        assertTrue(NetworkManager.isWiFiEnable());
        assertTrue(NetworkManager.isNet());
        // With no active network, WiFi no longer counts as enabled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkManager.isWiFiEnable());
    }

    @Test
    public void mobileNetworkDecidesWithoutWifi() {
        // No active network, so the answer rests on the TYPE_MOBILE entry alone.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED));
        assertTrue(NetworkManager.isMobileEnable());
        assertTrue(NetworkManager.isNet());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.DISCONNECTED));
        // Mobile disconnected and no active network, so isNet is false.
        assertFalse(NetworkManager.isNet());
    }

    private void installHandler(String scheme) {
        // A viewer package per scheme, e.g. viewer.market with activity viewer.market.View for
        // "market".
        ComponentName store = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        // CATEGORY_DEFAULT lets an implicit ACTION_VIEW intent resolve to this activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void storeAppIsPreferred() throws Exception {
        installHandler("market");
        installHandler("https");
        NetworkManager.gotoPlayStore();
        assertEquals(Uri.parse("market://details?id=org.cocos2dx.javascript"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void webPageWhenNoStoreApp() throws Exception {
        installHandler("https");
        NetworkManager.gotoPlayStore();
        // With only an https handler, the Play web page for the same package id is opened.
        assertEquals("https://play.google.com/store/apps/details?id=org.cocos2dx.javascript",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void nothingStartsWithoutAViewer() {
        NetworkManager.gotoPlayStore();
        // With no handler for either scheme, no activity is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
