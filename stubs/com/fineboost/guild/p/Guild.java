/*
 * Replacement for the guild SDK's data classes: a guild (GuildInfo) and a player (Player) as the
 * guild server stand-in (guild.server.GuildServer) keeps them and hands them to the client.
 */
package com.fineboost.guild.p;

public class Guild {
    public static class GuildInfo {
        public String id;
        public String name;
        public String badge;
        public int type;
        /** The lowest player level the guild accepts. */
        public int level;
        public int count;
        public long ctime;
        public String geo;
        public long activityTime;
        public int guildLevel;
        public int help;
        public String ownerId;
        public long score;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getBadge() { return badge; }
        public int getType() { return type; }
        public int getLevel() { return level; }
        public int getCount() { return count; }
        public long getCtime() { return ctime; }
        public String getGeo() { return geo; }
        public long getActivityTime() { return activityTime; }
        public int getGuildLevel() { return guildLevel; }
        public int getHelp() { return help; }
        public String getOwnerId() { return ownerId; }
        public long getScore() { return score; }
    }

    public static class Player {
        public String userId;
        public String userName;
        public String userIcon;
        public int level;
        public String countryCode;
        public long loginTime;
        public String guildId;
        public long guildTime;
        public int role;
        /** How many times this player has helped guild mates. */
        public int help;
        public String extendedInfo;

        public String getUserId() { return userId; }
        public String getUserName() { return userName; }
        public String getUserIcon() { return userIcon; }
        public int getLevel() { return level; }
        public String getCountryCode() { return countryCode; }
        public long getLoginTime() { return loginTime; }
        public String getGuildId() { return guildId; }
        public long getGuildTime() { return guildTime; }
        public int getRole() { return role; }
        public int getHelp() { return help; }
        public String getExtendedInfo() { return extendedInfo; }
    }
}
