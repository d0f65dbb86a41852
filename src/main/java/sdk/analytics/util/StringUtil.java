/*
 * Null-tolerant emptiness checks, in which null and "" both count as empty.
 */
package sdk.analytics.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
