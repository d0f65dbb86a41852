/*
 * Holds one player's profile and team data, with getters and setters and no other logic. Each
 * field has a default: strings are empty, role is 1, isVip and isAdventure are "N", loginTime is
 * 10, the other numbers are 0, and isMySelf is false.
 */
package org.cocos2dx.javascript.team;

public class Player {

  private String userId = "";
  private String userName = "";
  private String userIcon = "";
  private String countryCode = "";
  /**
   * role starts at 1 rather than 0, so a new Player already has a role value.
   */
  private int role = 1;
  private  String guildId = "";

  public String getCountryCode() {
    return countryCode;
  }

  public String getGuildId() {
    return guildId;
  }

  /**
   * The getters use fields declared further down the class; Java allows this order.
   */
  public long getGuildTime() {
    return guildTime;
  }

  public int getHelp() {
    return help;
  }

  public String getIsAdventure() {
    return isAdventure;
  }

  public String getIsVip() {
    return isVip;
  }

  public int getLevel() {
    return level;
  }

  public long getLoginTime() {
    return loginTime;
  }

  public int getRole() {
    return role;
  }

  public String getUserIcon() {
    return userIcon;
  }

  public String getUserId() {
    return userId;
  }

  public String getUserName() {
    return userName;
  }
public int getWinCountWeek() {
    return winCountWeek;
  }


  public int getWinTime() {
    return winTime;
  }

  public boolean isMySelf() {
    return isMySelf;
  }

  private long guildTime = 0;
  private int level = 0;
  private int help = 0;
  /**
   * loginTime defaults to 10 rather than 0.
   */
  private long loginTime = 10;

  /**
   * These flags are kept as strings with "N" as the default, not as booleans.
   */
  private String isVip = "N";
  private String isAdventure = "N";
  private int winCountWeek = 0;
  private int winTime = 0;

  /**
   * The getter for this field is isMySelf and its setter is setMySelf.
   */
  private boolean isMySelf = false;
  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public void setGuildId(String guildId) {
    this.guildId = guildId;
  }

  public void setGuildTime(long guildTime) {
    this.guildTime = guildTime;
  }

  public void setHelp(int help) {
    this.help = help;
  }

  public void setIsAdventure(String isAdventure) {
    this.isAdventure = isAdventure;
  }

  public void setIsVip(String isVip) {
    this.isVip = isVip;
  }
  public void setLevel(int level) {
    this.level = level;
  }


  public void setLoginTime(long loginTime) {
    this.loginTime = loginTime;
  }

  public void setMySelf(boolean mySelf) {
    isMySelf = mySelf;
  }

  public void setRole(int role) {
    this.role = role;
  }

  public void setUserIcon(String userIcon) {
    this.userIcon = userIcon;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }


  public void setWinCountWeek(int winCountWeek) {
    this.winCountWeek = winCountWeek;
  }

  public void setWinTime(int winTime) {
    this.winTime = winTime;
  }
}
