/*
 * Stand-in for the game-code redemption service (obfuscated name kept as the caller writes it).
 * There is no server: the codes and their JSON payloads come from the data file
 * b2/game_codes.properties on the class path, and the redemptions are kept per user for this
 * process. Answers come at once.
 * Errors: 4000 the code is unknown, 4001 this user has already redeemed the code.
 */
package b2;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class d_2 {
    private static Properties codes;
    private static final Map<String, Set<String>> redeemed = new HashMap<>();

    private static synchronized Properties codes() {
        if (codes == null) {
            try (InputStream in = d_2.class.getResourceAsStream("game_codes.properties")) {
                Properties loaded = new Properties();
                loaded.load(in);
                codes = loaded;
            } catch (Exception e) {
                throw new IllegalStateException("game codes data file unreadable", e);
            }
        }
        return codes;
    }

    /** Looks a code up. */
    public static void e(String code, b_2 callback) {
        String payload = codes().getProperty(code);
        if (payload == null) {
            callback.b(4000, "code not found: " + code);
            return;
        }
        callback.c(new c_2(code, payload.isEmpty() ? null : payload));
    }

    /** Redeems a code for a user; the result on success is the code. */
    public static void a(String userId, String code, a_2 callback) {
        if (!codes().containsKey(code)) {
            callback.b("code not found", 4000, "code not found: " + code);
            return;
        }
        boolean first;
        synchronized (redeemed) {
            first = redeemed.computeIfAbsent(userId, k -> new HashSet<>()).add(code);
        }
        if (first) {
            callback.a(code);
        } else {
            callback.b("code already redeemed", 4001, "code already redeemed by this user: " + code);
        }
    }
}
