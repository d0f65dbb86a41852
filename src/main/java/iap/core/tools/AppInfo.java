package iap.core.tools;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public class AppInfo {
    /** The app's version name, or "" when the package can't be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
