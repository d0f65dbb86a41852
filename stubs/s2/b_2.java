/*
 * Replacement for the guild SDK's IM history callback: a the messages, b a failure.
 */
package s2;

import java.util.List;

import i2.f_2;

public interface b_2 {
    void a(List<f_2> messages);

    void b(int code, String msg);
}
