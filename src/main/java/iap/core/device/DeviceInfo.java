package iap.core.device;

/**
 * The device and app facts sent with each order check; PurchaseVerifier.init fills them.
 */
public class DeviceInfo {
    public static String platform;
    public static String language;
    public static String country;
    public static String osVersion;
    public static String model;
    public static String packageName;
    public static String appVersion;
    public static String appsflyerId = "";
    public static String gaid = "";
}
