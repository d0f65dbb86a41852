/*
 * Replacement for the guild SDK's help message: a player asks the guild for help of a type; m is
 * how many helps are wanted, n how many were received, o the JSON payload.
 */
package i2;

public class e_2 extends f_2 {
    public int type;
    public int m;
    public int n;
    public String o;

    public e_2(int type, int target, String data) {
        this.type = type;
        this.m = target;
        this.o = data;
    }
}
