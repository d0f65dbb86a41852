/*
 * Stand-in for the code redemption service's look-up callback (obfuscated name kept as the caller
 * writes it): c(codeInfo) when the code is known, b(errorCode, errorMsg) otherwise.
 */
package b2;

public interface b_2 {
    void b(int errorCode, String errorMsg);

    void c(c_2 codeInfo);
}
