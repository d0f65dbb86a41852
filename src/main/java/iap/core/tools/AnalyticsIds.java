package iap.core.tools;

import android.content.Context;

/**
 * Ids of the attribution SDKs the app may carry. The SDK does not depend on them, so they are
 * looked up by name; an SDK that is absent gives "".
 */
public class AnalyticsIds {
    public static String getAdjustAdId() {
        try {
            Object id = Class.forName("com.adjust.sdk.Adjust").getMethod("getAdid").invoke(null);
            return id == null ? "" : id.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppsflyerId(Context context) {
        try {
            Class<?> lib = Class.forName("com.appsflyer.AppsFlyerLib");
            Object instance = lib.getMethod("getInstance").invoke(null);
            Object id = lib.getMethod("getAppsFlyerUID", Context.class).invoke(instance, context);
            return id == null ? "" : id.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
