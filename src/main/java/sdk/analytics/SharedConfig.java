package sdk.analytics;

/**
 * Settings shared by all appIds: storage limits and the region, as the server's config sets them.
 */
public class SharedConfig {
    /** Most event records in one upload. */
    public static volatile int queryLimit = 100;
    /** Most records kept in the store; 0 means defaultMaxRecords. */
    public static volatile int maxRecordsConfig;
    public static final int defaultMaxRecords = 10000;

    private static SharedConfig instance;

    /** Region the server placed this device in; fills user records without "__reg". */
    public volatile String geoRegion;
    /** Set once the server's config has answered; uploads wait for it, so user records get the region. */
    public volatile boolean configReceived;

    public static synchronized SharedConfig getInstance() {
        if (instance == null) {
            instance = new SharedConfig();
        }
        return instance;
    }
}
