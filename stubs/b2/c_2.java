/*
 * Stand-in for the code redemption service's code info (obfuscated name kept as the caller writes
 * it): a() is the code, b() its JSON payload (null when the code carries none).
 */
package b2;

public class c_2 {
    private final String code;
    private final String payload;

    c_2(String code, String payload) {
        this.code = code;
        this.payload = payload;
    }

    public String a() {
        return code;
    }

    public String b() {
        return payload;
    }
}
