package iap.core.gaid;

import android.content.Context;

import iap.core.util.SdkLog;
import iap.core.util.TaskScheduler;

/**
 * Reads the Google advertising id off the main thread through Play services, looked up by name
 * since the SDK does not depend on them. Without Play services the callback is not called.
 */
public class GaidFetcher {
    public interface GaidCallback {
        void onGaidFetched(String gaid);
    }

    public static void fetch(final Context context, final GaidCallback callback) {
        TaskScheduler.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    callback.onGaidFetched((String) info.getClass().getMethod("getId").invoke(info));
                } catch (Exception e) {
                    SdkLog.log("GaidFetcher", "no advertising id: " + e);
                }
            }
        }, 0);
    }
}
