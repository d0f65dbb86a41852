/*
 * Loads facts about this install into the one shared AppEnvironment. init reads the stored device
 * id and first version from PrefsStore, saves the app's current versionName as first version when
 * none is stored yet, and reads the SIM country and installer package from Android.
 * PrefsStore.init must run before init, because init uses PrefsStore.getInstance straight away.
 */
package sdk.analytics;

import android.content.Context;
import android.telephony.TelephonyManager;

import sdk.analytics.util.PrefsStore;
import sdk.analytics.util.StringUtil;

/**
 * What the SDK knows of this install: device id, current appId, first version, region and store.
 */
public class AppEnvironment {
    private static AppEnvironment instance;
    /** Set once init has read a device id from PrefsStore. */
    public static volatile boolean deviceIdReady;

    public volatile String deviceId;
    public volatile String currentAppId;
    public volatile String firstVersion;
    public volatile String region;
    public volatile String store;

    public static synchronized AppEnvironment getInstance() {
        if (instance == null) {
            instance = new AppEnvironment();
        }
        return instance;
    }

    public void init(Context context) {
        PrefsStore prefs = PrefsStore.getInstance();
        // When no "__did" is stored, deviceId stays null and deviceIdReady stays false, because
        // init never creates an id itself.
        String did = prefs.getString("__did");
        if (StringUtil.isNotEmpty(did)) {
            deviceId = did;
            deviceIdReady = true;
        }
        firstVersion = prefs.getString("__first_version");
        if (StringUtil.isEmpty(firstVersion)) {
            try {
                firstVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                prefs.putString("__first_version", firstVersion);
            } catch (Exception ignored) {
            }
        }
        // Region and store share one try, so if reading the SIM country throws, store is left
        // unset as well.
        try {
            region = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            store = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception ignored) {
        }
    }
}
