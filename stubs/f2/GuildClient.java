/*
 * Replacement for the guild SDK's client (the IM code's f2.c_2 is this class; its letter-named
 * members keep the names the callers use). Every call acts for the device's current user
 * (UserData) on the guild server stand-in guild.server.GuildServer in this JVM. As over a network,
 * the answer comes later: it is posted to the main thread. Answers, and what the server tells a
 * connected user, run with UserData set to that user, as they would on that user's own device.
 */
package f2;

import android.os.Handler;
import android.os.Looper;

import com.fineboost.guild.p.Guild;

import f3.UserData;

import guild.server.GuildServer;

import i2.JoinType;
import i2.a_2;
import i2.e_2;
import i2.f_2;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import k2.GuildCallback;
import k2.GuildInfoCallback;
import k2.GuildListCallback;
import k2.InitCallback;
import k2.PlayerCallback;
import k2.PlayerListCallback;

public class GuildClient {
    private static GuildConfig config;
    private static int timeout;
    private static s2.a_2 socketListener;
    private static s2.c_2 messageListener;

    private static GuildServer server() {
        return GuildServer.get();
    }

    private static String me() {
        return UserData.getInstance().userId;
    }

    /** Asks the server now; later a refusal goes to err, else the answer to ok. */
    private static <T> void ask(Supplier<T> request, Consumer<T> ok, BiConsumer<Integer, String> err) {
        Runnable reply;
        try {
            T answer = request.get();
            reply = () -> ok.accept(answer);
        } catch (GuildServer.Refused refused) {
            reply = () -> err.accept(refused.code, refused.getMessage());
        }
        toDevice(me(), UserData.getInstance().userName, reply);
    }

    /** Runs r later on the main thread as user userId, as on that user's device. */
    private static void toDevice(String userId, String userName, Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> runAs(userId, userName, r));
    }

    private static void ask(Runnable request, Runnable ok, BiConsumer<Integer, String> err) {
        ask(() -> {
            request.run();
            return null;
        }, v -> ok.run(), err);
    }

    private static void ask(Runnable request, GuildCallback cb) {
        ask(request, cb::onSuccess, cb::onError);
    }

    public static void setConfig(GuildConfig guildConfig) {
        config = guildConfig;
    }

    public static void setTimeout(int seconds) {
        timeout = seconds;
    }

    public static void setUserId(String userId) {
        UserData.getInstance().userId = userId;
    }

    public static void setUserName(String userName) {
        UserData.getInstance().userName = userName;
    }

    public static void registerUser(int level, String icon, String userName, String extendedInfo, GuildCallback cb) {
        String country = Locale.getDefault().getCountry();
        ask(() -> server().register(me(), userName, level, icon, extendedInfo, country), cb);
    }

    public static void updateUserInfo(int level, String icon, String extendedInfo, GuildCallback cb) {
        ask(() -> server().updateUser(me(), level, icon, extendedInfo), cb);
    }

    public static void initGuild(InitCallback cb) {
        ask(() -> server().user(me()), p -> cb.onSuccess(), cb::onError);
    }

    public static Guild.GuildInfo getMyGuild() {
        return server().guildOf(me());
    }

    public static boolean isOwner() {
        Guild.GuildInfo guild = getMyGuild();
        return guild != null && guild.getOwnerId().equals(me());
    }

    public static void getUserInfo(String userId, PlayerCallback cb) {
        ask(() -> server().user(userId), cb::onSuccess, cb::onError);
    }

    public static void getGuildInfo(String guildId, GuildInfoCallback cb) {
        ask(() -> server().guild(guildId), cb::onSuccess, cb::onError);
    }

    public static void getMembers(String guildId, PlayerListCallback cb) {
        ask(() -> server().members(guildId), cb::onSuccess, cb::onError);
    }

    public static void createGuild(String name, String badge, String description, int minLevel, String ownerName,
                                   JoinType type, GuildCallback cb) {
        ask(() -> server().create(me(), name, badge, minLevel, type), cb);
    }

    public static void modifyGuild(String name, String badge, String description, int minLevel, String ownerName,
                                   JoinType type, GuildCallback cb) {
        ask(() -> server().modify(me(), name, badge, minLevel, type), cb);
    }

    public static void searchGuilds(String key, int page, int size, GuildListCallback cb) {
        ask(() -> server().search(key, page, size), cb::onSuccess, cb::onError);
    }

    public static void getRecommendedGuilds(int page, int size, GuildListCallback cb) {
        ask(() -> server().recommended(me(), page, size), cb::onSuccess, cb::onError);
    }

    public static void joinGuild(Guild.GuildInfo guild, GuildCallback cb) {
        ask(() -> server().join(me(), guild.getId()), cb);
    }

    public static void quitGuild(GuildCallback cb) {
        ask(() -> server().quit(me()), cb);
    }

    public static void dismissGuild(GuildCallback cb) {
        ask(() -> server().dismiss(me()), cb);
    }

    /** Sets the IM connection listener. */
    public static void v(s2.a_2 listener) {
        socketListener = listener;
    }

    /** Sets the IM message listener. */
    public static void w(s2.c_2 listener) {
        messageListener = listener;
    }

    /** Connects the current user's IM to the server. */
    public static void A() {
        String userId = me(), userName = UserData.getInstance().userName;
        s2.a_2 listener = socketListener;
        listener.b();
        ask(() -> server().connect(userId, messageListener, r -> toDevice(userId, userName, r)),
                () -> listener.onConnected(), listener::c);
    }

    private static void runAs(String userId, String userName, Runnable r) {
        UserData user = UserData.getInstance();
        String id = user.userId, name = user.userName;
        user.userId = userId;
        user.userName = userName;
        try {
            r.run();
        } finally {
            user.userId = id;
            user.userName = name;
        }
    }

    /** Sends msg to the guild; the message listener is told how it went. */
    public static void r(f_2 msg) {
        s2.c_2 listener = messageListener;
        if (listener != null) {
            listener.e(msg);
        }
        ask(() -> server().send(me(), msg), () -> {
            if (listener != null) {
                listener.a(msg);
            }
        }, (code, desc) -> {
            if (listener != null) {
                listener.c(msg, code, desc);
            }
        });
    }

    /** Answers the help message msg (its b, c and f name it) with amount helps. */
    public static void s(e_2 msg, int amount, GuildCallback cb) {
        ask(() -> server().respond(me(), msg, amount), cb);
    }

    /** The IM history of the user's guild since startTime (ms). */
    public static void g(long startTime, s2.b_2 cb) {
        ask(() -> new ArrayList<f_2>(server().history(me(), startTime)), cb::a, cb::b);
    }

    /** The system messages of guild guildId since startTime (ms). */
    public static void m(String guildId, long startTime, k2.j_2 cb) {
        ask(() -> server().systemMessages(guildId, startTime), cb::a, cb::onError);
    }

    /** The user's help entries. */
    public static void j(k2.b_2 cb) {
        ask(() -> server().helps(me()), cb::a, cb::onError);
    }

    /** Collects one help entry. */
    public static void c(a_2 help, GuildCallback cb) {
        ask(() -> server().collect(me(), help), cb);
    }

    /** Deletes the user's (expired) help entries of help message messageId. */
    public static void e(String messageId, GuildCallback cb) {
        ask(() -> server().deleteHelps(me(), messageId), cb);
    }
}
