/*
 * Stand-in for the code redemption service's redeem callback (obfuscated name kept as the caller
 * writes it): a(result) on success, b(errorMsg, code, rawMsg) on failure.
 */
package b2;

public interface a_2 {
    void a(String result);

    void b(String errorMsg, int code, String rawMsg);
}
