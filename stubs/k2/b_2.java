/*
 * Replacement for the guild SDK's callback that gets the user's help entries (a).
 */
package k2;

import java.util.List;

import i2.a_2;

public interface b_2 {
    void a(List<a_2> helps);

    void onError(int code, String msg);
}
