/*
 * Pairs a UserInfo with the matching time string for one history entry. Both values are set in the
 * constructor and can be replaced later.
 */
package com.quavonex.videocalllivechat.Model;

public class HistoryItem {
    private UserInfo userInfo;
    private String matchingTime;

    public HistoryItem (UserInfo userInfo, String matchingTime) {
        this.userInfo = userInfo;
        this.matchingTime = matchingTime;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getMatchingTime() {
        return matchingTime;
    }

    public void setMatchingTime(String matchingTime) {
        this.matchingTime = matchingTime;
    }
}
