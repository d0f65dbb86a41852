/*
 * Stand-in for the game's guild server (a game server that can't be had here): a plain server in
 * the same JVM that keeps users, guilds and their members, IM history, system and help messages,
 * and tells the connected users' listeners when something arrives for them. It starts from
 * guild/server/guild-server.json on the class path. No network call; GuildClient talks to it
 * directly. A refused request throws Refused, which the client turns into onError(code, msg).
 */
package guild.server;

import com.fineboost.guild.p.Guild;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import i2.JoinType;
import i2.a_2;
import i2.e_2;
import i2.f_2;
import i2.g_2;
import s2.c_2;

public class GuildServer {
    public static final int REFUSED = 4000;
    public static final int ROLE_MEMBER = 1, ROLE_OWNER = 2;
    public static final int SYS_JOIN = 2, SYS_QUIT = 3;
    static final long DAY = 24 * 3600 * 1000L;

    public static class Refused extends RuntimeException {
        public final int code;

        Refused(String msg) {
            super(msg);
            this.code = REFUSED;
        }
    }

    /** A help entry for user to, given at time. */
    private static class Help {
        String to;
        long time;
        a_2 entry;
    }

    /** A connected user: its message listener and how to run code on that user's device. */
    private static class Connection {
        c_2 listener;
        Consumer<Runnable> device;
    }

    /** The data file's shape. */
    private static class Seed {
        List<Guild.GuildInfo> guilds;
        List<Guild.Player> players;
        List<e_2> helpMessages;
    }

    private static GuildServer instance;
    private final Map<String, Guild.Player> users = new LinkedHashMap<>();
    private final Map<String, Guild.GuildInfo> guilds = new LinkedHashMap<>();
    private final List<f_2> history = new ArrayList<>();
    private final List<g_2> system = new ArrayList<>();
    private final List<Help> helps = new ArrayList<>();
    private final Map<String, Connection> connections = new HashMap<>();
    private int nextId;

    public static synchronized GuildServer get() {
        if (instance == null) {
            instance = new GuildServer();
        }
        return instance;
    }

    private GuildServer() {
        Seed seed = new Gson().fromJson(new InputStreamReader(
                GuildServer.class.getResourceAsStream("guild-server.json"), StandardCharsets.UTF_8), Seed.class);
        for (Guild.GuildInfo g : seed.guilds) {
            guilds.put(g.id, g);
        }
        for (Guild.Player p : seed.players) {
            users.put(p.userId, p);
            if (p.guildId != null) {
                guilds.get(p.guildId).count++;
            }
        }
        history.addAll(seed.helpMessages);
    }

    private static Refused refuse(String msg) {
        return new Refused(msg);
    }

    public synchronized void register(String userId, String name, int level, String icon, String info, String country) {
        if (userId == null) {
            throw refuse("no user id");
        }
        Guild.Player p = users.computeIfAbsent(userId, id -> new Guild.Player());
        p.userId = userId;
        p.userName = name;
        p.level = level;
        p.userIcon = icon;
        p.extendedInfo = info;
        p.countryCode = country;
        p.loginTime = System.currentTimeMillis();
    }

    public synchronized Guild.Player user(String userId) {
        Guild.Player p = users.get(userId);
        if (p == null) {
            throw refuse("user not registered");
        }
        return p;
    }

    public synchronized void updateUser(String userId, int level, String icon, String info) {
        Guild.Player p = user(userId);
        p.level = level;
        p.userIcon = icon;
        p.extendedInfo = info;
    }

    /** The user's guild, or null when the user is in none or unknown. */
    public synchronized Guild.GuildInfo guildOf(String userId) {
        Guild.Player p = users.get(userId);
        return p == null || p.guildId == null ? null : guilds.get(p.guildId);
    }

    private Guild.GuildInfo myGuild(String userId) {
        Guild.GuildInfo g = guildOf(userId);
        if (g == null) {
            throw refuse("not in a guild");
        }
        return g;
    }

    private Guild.GuildInfo ownGuild(String userId) {
        Guild.GuildInfo g = myGuild(userId);
        if (!g.ownerId.equals(userId)) {
            throw refuse("only the owner may do this");
        }
        return g;
    }

    public synchronized Guild.GuildInfo guild(String guildId) {
        Guild.GuildInfo g = guilds.get(guildId);
        if (g == null) {
            throw refuse("guild not found");
        }
        return g;
    }

    public synchronized List<Guild.Player> members(String guildId) {
        guild(guildId);
        List<Guild.Player> list = new ArrayList<>();
        for (Guild.Player p : users.values()) {
            if (guildId.equals(p.guildId)) {
                list.add(p);
            }
        }
        return list;
    }

    public synchronized Guild.GuildInfo create(String userId, String name, String badge, int minLevel, JoinType type) {
        Guild.Player p = user(userId);
        if (p.guildId != null) {
            throw refuse("already in a guild");
        }
        Guild.GuildInfo g = new Guild.GuildInfo();
        g.id = "g-" + (++nextId);
        g.ctime = System.currentTimeMillis();
        g.geo = p.countryCode;
        g.ownerId = userId;
        g.guildLevel = 1;
        set(g, name, badge, minLevel, type);
        guilds.put(g.id, g);
        enter(p, g, ROLE_OWNER);
        return g;
    }

    public synchronized void modify(String userId, String name, String badge, int minLevel, JoinType type) {
        set(ownGuild(userId), name, badge, minLevel, type);
    }

    private static void set(Guild.GuildInfo g, String name, String badge, int minLevel, JoinType type) {
        g.name = name;
        g.badge = badge;
        g.level = minLevel;
        g.type = type.code;
    }

    /** Guilds whose name holds key (any case) or whose id is key; page counts from 1. */
    public synchronized List<Guild.GuildInfo> search(String key, int page, int size) {
        List<Guild.GuildInfo> found = new ArrayList<>();
        for (Guild.GuildInfo g : guilds.values()) {
            if (g.id.equals(key) || g.name.toLowerCase().contains(key.toLowerCase())) {
                found.add(g);
            }
        }
        return page(found, page, size);
    }

    /** Guilds the user is not in and may join by level, the fullest first. */
    public synchronized List<Guild.GuildInfo> recommended(String userId, int page, int size) {
        Guild.Player p = user(userId);
        List<Guild.GuildInfo> found = new ArrayList<>();
        for (Guild.GuildInfo g : guilds.values()) {
            if (!g.id.equals(p.guildId) && g.level <= p.level) {
                found.add(g);
            }
        }
        found.sort((a, b) -> b.count - a.count);
        return page(found, page, size);
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), Math.max(page - 1, 0) * size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    /** Joins an open guild; a VERIFY guild takes no one at once (its owner would decide). */
    public synchronized void join(String userId, String guildId) {
        Guild.Player p = user(userId);
        Guild.GuildInfo g = guild(guildId);
        if (p.guildId != null) {
            throw refuse("already in a guild");
        }
        if (p.level < g.level) {
            throw refuse("level too low");
        }
        if (g.type != JoinType.VERIFY.code) {
            enter(p, g, ROLE_MEMBER);
        }
    }

    private void enter(Guild.Player p, Guild.GuildInfo g, int role) {
        p.guildId = g.id;
        p.role = role;
        p.guildTime = System.currentTimeMillis();
        g.count++;
        systemMessage(g, SYS_JOIN, p);
    }

    /** The owner can't leave the guild: the owner dismisses it. */
    public synchronized void quit(String userId) {
        Guild.GuildInfo g = myGuild(userId);
        if (g.ownerId.equals(userId)) {
            throw refuse("the owner must dismiss the guild");
        }
        leave(users.get(userId), g);
    }

    public synchronized void dismiss(String userId) {
        Guild.GuildInfo g = ownGuild(userId);
        for (Guild.Player p : members(g.id)) {
            leave(p, g);
        }
        guilds.remove(g.id);
    }

    private void leave(Guild.Player p, Guild.GuildInfo g) {
        p.guildId = null;
        p.role = 0;
        g.count--;
        systemMessage(g, SYS_QUIT, p);
    }

    private void systemMessage(Guild.GuildInfo g, int event, Guild.Player p) {
        g_2 msg = new g_2();
        Map<String, Object> data = new HashMap<>();
        data.put("userName", p.userName);
        data.put("userId", p.userId);
        msg.n = event;
        msg.o = new Gson().toJson(data);
        stamp(msg, p.userId, g);
        system.add(msg);
    }

    private void stamp(f_2 msg, String from, Guild.GuildInfo g) {
        msg.b = "m-" + (++nextId);
        msg.c = from;
        msg.d = g.id;
        msg.f = g.id;
        msg.h = System.currentTimeMillis();
        msg.k = f_2.SENT;
        g.activityTime = msg.h;
    }

    public synchronized void connect(String userId, c_2 listener, Consumer<Runnable> device) {
        user(userId);
        Connection c = new Connection();
        c.listener = listener;
        c.device = device;
        connections.put(userId, c);
    }

    /** Keeps the message in the sender's guild's history and hands it to the connected mates. */
    public synchronized void send(String userId, f_2 msg) {
        Guild.GuildInfo g = myGuild(userId);
        stamp(msg, userId, g);
        history.add(msg);
        for (Guild.Player p : members(g.id)) {
            Connection c = connections.get(p.userId);
            if (c != null && !p.userId.equals(userId)) {
                c.device.accept(() -> c.listener.b(msg));
            }
        }
    }

    /**
     * A guild mate answers help message answer.b of guild answer.f with amount helps: the asker
     * gets a help entry to collect and, if connected, is told.
     */
    public synchronized void respond(String userId, e_2 answer, int amount) {
        Guild.Player helper = user(userId);
        e_2 asked = helpMessage(answer.b, answer.f);
        if (!asked.f.equals(helper.guildId)) {
            throw refuse("not in this guild");
        }
        if (asked.c.equals(userId)) {
            throw refuse("can't help yourself");
        }
        if (asked.n >= asked.m) {
            throw refuse("help already complete");
        }
        asked.n += amount;
        helper.help++;
        guilds.get(asked.f).help++;
        Help h = new Help();
        h.to = asked.c;
        h.time = System.currentTimeMillis();
        h.entry = new a_2();
        h.entry.a = asked.b;
        h.entry.c = helper.userName;
        helps.add(h);
        Connection c = connections.get(asked.c);
        if (c != null) {
            int lastTime = (int) (asked.h / 1000);
            c.device.accept(() -> c.listener.d(asked.f, userId, lastTime));
        }
    }

    private e_2 helpMessage(String messageId, String guildId) {
        for (f_2 m : history) {
            if (m instanceof e_2 && m.b.equals(messageId) && m.f.equals(guildId)) {
                return (e_2) m;
            }
        }
        throw refuse("help message not found");
    }

    /** History of the user's guild sent at or after since (ms). */
    public synchronized List<f_2> history(String userId, long since) {
        Guild.GuildInfo g = myGuild(userId);
        List<f_2> list = new ArrayList<>();
        for (f_2 m : history) {
            if (m.f.equals(g.id) && m.h >= since) {
                list.add(m);
            }
        }
        return list;
    }

    public synchronized List<g_2> systemMessages(String guildId, long since) {
        List<g_2> list = new ArrayList<>();
        for (g_2 m : system) {
            if (m.f.equals(guildId) && m.h >= since) {
                list.add(m);
            }
        }
        return list;
    }

    /** The user's help entries; those older than a day are marked expired (g). */
    public synchronized List<a_2> helps(String userId) {
        user(userId);
        List<a_2> list = new ArrayList<>();
        for (Help h : helps) {
            if (h.to.equals(userId)) {
                h.entry.g = System.currentTimeMillis() - h.time > DAY;
                list.add(h.entry);
            }
        }
        return list;
    }

    public synchronized void collect(String userId, a_2 entry) {
        for (Help h : helps) {
            if (h.entry == entry && h.to.equals(userId) && !entry.g) {
                helps.remove(h);
                return;
            }
        }
        throw refuse("no such help to collect");
    }

    public synchronized void deleteHelps(String userId, String messageId) {
        helps.removeIf(h -> h.to.equals(userId) && h.entry.a.equals(messageId));
    }
}
