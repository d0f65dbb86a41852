package org.cocos2dx.javascript.event;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.cocos2dx.javascript.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import analytics.server.AnalyticsServer;
import sdk.analytics.AppEnvironment;

/**
 * Test support: each analytics test runs as a fresh install in a fresh process (the SDK's static
 * state back to a new process's), against the analytics server replacement.
 */
public final class Analytics {
    static final String APP_ID = "app-1001";
    static final AnalyticsServer server = AnalyticsServer.start();
    private static final String[] PROCESS_STATE = {"sdk.analytics.EventTracker", "l.c.a.b.storage.EventDataStore",
            "sdk.analytics.AppEnvironment", "sdk.analytics.AppConfig", "sdk.analytics.SharedConfig",
            "sdk.analytics.util.PrefsStore", "sdk.analytics.util.LocalCache", "sdk.analytics.util.ServerTimeManager",
            "sdk.analytics.util.ServiceManager", "l.c.a.b.storage.DataDispatcher", "sdk.analytics.util.FlushScheduler",
            "org.cocos2dx.javascript.abtest.ABTestMng", "l.c.a.a.b"};

    public static ActivityController<AppActivity> start() throws Exception {
        return start(true);
    }

    /**
     * A new process (the install's files stay), then the app's start; online, it returns once the
     * server has this device's launch event, offline the SDK has no server.
     */
    static ActivityController<AppActivity> start(boolean online) throws Exception {
        for (String name : PROCESS_STATE) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod)) continue;
                f.setAccessible(true);
                if (Modifier.isFinal(mod)) {
                    if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(null, false);
                } else if (!f.getType().isPrimitive()) {
                    f.set(null, null);
                }
            }
        }
        if (online) System.setProperty("analytics.server", server.baseUrl());
        else System.clearProperty("analytics.server");
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (online) event("launch");
        return controller;
    }

    /** This device's records the server received: "e" events or "u" user records. */
    public static List<JsonObject> records(String kind) {
        String did = AppEnvironment.getInstance().deviceId;
        return server.records(kind).stream()
                .filter(r -> did.equals(r.get("__did").getAsString())).collect(Collectors.toList());
    }

    /** Waits for this device's event named name at the server. */
    static JsonObject event(String name) {
        return waitFor(() -> records("e").stream()
                .filter(r -> r.has("__event") && name.equals(r.get("__event").getAsString())).findFirst().orElse(null));
    }

    /** Waits for this device's user record of type whose props hold key. */
    static JsonObject user(String type, String key) {
        return waitFor(() -> records("u").stream().filter(r -> type.equals(r.get("__data_type").getAsString())
                && r.getAsJsonObject("props").has(key)).findFirst().orElse(null));
    }

    public static <T> T waitFor(Supplier<T> found) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T t = found.get();
            if (t != null) return t;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("not received in time");
        return null;
    }
}
