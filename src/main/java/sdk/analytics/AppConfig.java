package sdk.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import sdk.analytics.util.PrefsStore;

/**
 * Per-appId state: the FID and start values kept in PrefsStore, and the switches the server's
 * config sends (ConfigFetcher).
 */
public class AppConfig {
    private static final Map<String, AppConfig> configs = new HashMap<>();

    public final String appId;
    public volatile String fid;
    public volatile long firstStartTime;
    public volatile int activeDays;
    /** 1 enables tracking; the server's config may turn it off. */
    public volatile int enableStatus = 1;
    public final Set<String> disabledEvents = new CopyOnWriteArraySet<>();

    private AppConfig(String appId) {
        this.appId = appId;
        PrefsStore prefs = PrefsStore.getInstance();
        fid = prefs.getString("__fid_" + appId);
        firstStartTime = prefs.getLong("__first_start_time_" + appId, 0);
        activeDays = prefs.getInt("activite_days_" + appId);
    }

    public static AppConfig forAppId(String appId) {
        synchronized (configs) {
            AppConfig config = configs.get(appId);
            if (config == null) {
                config = new AppConfig(appId);
                configs.put(appId, config);
            }
            return config;
        }
    }
}
