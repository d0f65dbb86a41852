/*
 * Replacement for the guild SDK's IM message: b message id, c sender (from) id, d target id (the
 * guild), f guild id, h send time in ms, k state (SENT once the server keeps it).
 */
package i2;

public class f_2 {
    public static final int SENT = 1;
    public String b;
    public String c;
    public String d;
    public String f;
    public long h;
    public int k;
}
