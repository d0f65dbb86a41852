/*
 * Holds one team help message. The fields are package-visible, so code in the team package can
 * reach them directly as well as through the getters and setters, and the class has no logic of
 * its own.
 */
package org.cocos2dx.javascript.team;

public class IMHelpMessage {

    String content ;
    String fid ;
    String guildid ;
    String icon ;
    String isAdventure ;
    String isVip ;
    String messageid ;
    String tid ;
    /**
     * ctime is a boxed Long that stays null until it is set, so a caller that unboxes getCtime
     * must handle null.
     */
    Long ctime ;
    String userName ;
    String msgType ;
    /**
     * msgState is public, so code can write it directly as well as through setMsgState.
     */
    public int msgState;
    /**
     * received and target start at 0 until they are set.
     */
    int received ;
    int target ;

    public String getContent() {
        return content;
    }

    public Long getCtime() {
        return ctime;
    }

    public String getFid() {
        return fid;
    }

    public String getGuildid() {
        return guildid;
    }

    public String getIcon() {
        return icon;
    }

    public String getIsAdventure() {
        return isAdventure;
    }

    public String getIsVip() {
        return isVip;
    }

    public String getMessageid() {
        return messageid;
    }

    public int  getMsgState(){
        return msgState;
    }
    public String getMsgType() {
        return msgType;
    }

    public int getReceived() {
        return received;
    }

    public int getTarget() {
        return target;
    }

    public String getTid() {
        return tid;
    }

    public String getUserName() {
        return userName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCtime(Long ctime) {
        this.ctime = ctime;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setGuildid(String guildid) {
        this.guildid = guildid;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIsAdventure(String isAdventure) {
        this.isAdventure = isAdventure;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }
    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
