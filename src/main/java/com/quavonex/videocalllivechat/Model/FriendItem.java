/*
 * Holds one friend-list entry: the friend's UserInfo, call number, status code, relation status,
 * modification time and an alarm setting string. Three getters replace a null field with a default
 * when it is read and store that default back, so after the first read the field itself is no
 * longer null. toString reads the raw fields, so it can still print null before those getters run.
 */
package com.quavonex.videocalllivechat.Model;

public class FriendItem {
    /**
     * The default is the string "true", not a boolean. If setAlarm(null) is called, the next
     * getAlarm call writes "true" back into the field.
     */
    private String alarm = "true";

    private UserInfo user;
    private int relationStatus;
    private String friendUserCallNumber;
    private String friendStatusCode;
    private String modDateGMT;

    public UserInfo getFriendUser() {
        return user;
    }
    public void setFriendUser(UserInfo nextUser) { this.user = nextUser; }
    public String getFriendUserCallNumber() {
        return friendUserCallNumber;
    }
    public void setFriendUserCallNumber(String friendUserCallNumber) { this.friendUserCallNumber = friendUserCallNumber; }
    /**
     * A null status code becomes the empty string, and that value is written back into the field.
     */
    public String getFriendStatusCode() { if (friendStatusCode == null) {friendStatusCode = "";} return friendStatusCode; }
    public void setFriendStatusCode(String friendStatusCode) { this.friendStatusCode = friendStatusCode; }
    public String getAlarm() { if (alarm == null) {alarm = "true";} return alarm; }
    public void setAlarm(String alarm) { this.alarm = alarm; }
    public int getRelationStatus() {
        return relationStatus;
    }
    public void setRelationStatus(int relationStatus) { this.relationStatus = relationStatus; }
    public String getModDateGMT() { if (modDateGMT == null) {modDateGMT = "";} return modDateGMT; }
    public void setModDateGMT(String modDateGMT) { this.modDateGMT = modDateGMT; }

    @Override
    public String toString() {
        return "FriendItem{" +
                " friendUserCallNumber=" + friendUserCallNumber +
                " friendStatusCode=" + friendStatusCode +
                " relationStatus=" + relationStatus +
                ", modDateGMT=" + modDateGMT + ", user=" + user +
                '}';
    }
}
