package sdk.analytics.util;

import java.util.UUID;

/**
 * A new random device id, made once per install and then kept in PrefsStore and LocalCache.
 */
public class DeviceIdGenerator {
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
