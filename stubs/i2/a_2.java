/*
 * Replacement for the guild SDK's help entry: help a guild mate gave to one of the user's help
 * messages, waiting to be collected. a the help message's id, c the helper's name, g expired (it
 * can only be deleted).
 */
package i2;

public class a_2 {
    public String a;
    public String c;
    public boolean g;
}
