/*
 * Holds one team's data as a plain bean whose getters and setters read or write each private field
 * directly, with no checks or derived values.
 */
package org.cocos2dx.javascript.team;

public class TeamInfo {

    /**
     * String fields start as empty strings, so a new TeamInfo returns "" rather than null until a
     * setter stores null.
     */
    private String teamName = "";
    private String teamId = "";

    /**
     * Numeric fields start at 0 and booleans at false until set.
     */
    private int teamType ;

    private int modle ;

    /**
     * ctime, score and activityTime are long, unlike the int counters.
     */
    private long ctime ;

    private int help ;

    private int level;// 等级

    /**
     * maxCount and count are set independently; nothing here keeps count at or below maxCount.
     */
    private int maxCount;

    private int count;

    private String badge = "";// 徽章

    private String ownerId = "";

    private String geo = "";// 国家

    /**
     * Read through isJoin() and written through setJoin, whose name drops the is prefix.
     */
    private boolean isJoin = false;// true-已经加入

    private long score;

    private int guildLevel;

    private long activityTime;

    /**
     * These are two separate flags; nothing here stops both being true or keeps either in step
     * with isJoin.
     */
    private boolean isManager = false;
    private boolean isPresident = false;


    public long getActivityTime() {
        return activityTime;
    }

    public void setActivityTime(long activityTime) {
        this.activityTime = activityTime;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getGeo() {
        return geo;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public int getGuildLevel() {
        return guildLevel;
    }

    public void setGuildLevel(int guildLevel) {
        this.guildLevel = guildLevel;
    }

    public int getHelp() {
        return help;
    }

    public void setHelp(int help) {
        this.help = help;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getModle() {
        return modle;
    }

    public void setModle(int modle) {
        this.modle = modle;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public int getTeamType() {
        return teamType;
    }

    public void setTeamType(int teamType) {
        this.teamType = teamType;
    }

    public boolean isJoin() {
        return isJoin;
    }

    public void setJoin(boolean join) {
        isJoin = join;
    }

    public boolean isManager() {
        return isManager;
    }

    public void setManager(boolean manager) {
        isManager = manager;
    }

    public boolean isPresident() {
        return isPresident;
    }

    public void setPresident(boolean president) {
        isPresident = president;
    }
}
