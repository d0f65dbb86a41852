/*
 * Static settings read by PurchaseVerifier: the product type constants, the verify window in
 * milliseconds, and flags that control optional request fields and the default consumption state.
 */
package iap.core;

import iap.core.util.SdkLog;

public class SdkConfig {

    public static String PRODUCT_TYPE_INAPP = "inapp";
    public static String PRODUCT_TYPE_SUBS = "subs";

    private static boolean logEnabled;
    private static int maxVerifyTime = 10000;
    private static boolean adjustCheckEnabled = true;
    private static boolean appsflyerEnabled;
    private static boolean gaidEnabled = true;


    public static boolean getLogEnabled() {
        return logEnabled;
    }
    public static int getMaxVerifyTime() {
        return maxVerifyTime;
    }
    public static String getSdkVersion() {
        return "5.2.2";
    }

    public static boolean getAdjustCheckEnabled() {
        return adjustCheckEnabled;
    }

    public static boolean getAppsflyerEnabled() {
        return appsflyerEnabled;
    }

    public static boolean getGaidEnabled() {
        return gaidEnabled;
    }

    public static void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    public static void setDebug(boolean debug) {
        SdkLog.setDebug(debug);
    }

    /**
     * 设置订单校验的最长尝试时间(单位：秒)，负数忽略
     */
    public static void setMaxVerifyTime(int delay) {
        // Seconds become milliseconds, so 5 gives 5000; 0 closes the window at once because the
        // 3000 ms margin in isWithinVerifyWindow already exceeds it, and values above 2147483
        // overflow the int product.
        if(delay>=0) maxVerifyTime = delay * 1000;
    }
}
