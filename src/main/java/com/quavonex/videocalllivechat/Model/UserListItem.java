/*
 * Holds one row of a user list: raw image bytes, the FriendItem behind it, and a name and country
 * code copied from that friend's user once at construction, plus a clock text and an image hash
 * key that start unset. Later changes to the friend user or to friendItem do not refresh the
 * copied name or country.
 */
package com.quavonex.videocalllivechat.Model;

import com.quavonex.videocalllivechat.Utils.Utils;

public class UserListItem {
    /**
     * This default and the empty name stay in place only when the FriendItem has no friend user.
     */
    private String countryCode = "KR";
    private byte[] userImage;
    private String userName = "";
    private FriendItem friendItem;
    private String clockText;
    /**
     * Sentinel kept in imageHashKey until setImageHashKey stores a real key.
     */
    private static final int NO_HASH_KEY = -1;
    private int imageHashKey;

    public UserListItem(byte[] image, FriendItem friendItem) {
        this.userImage = image;
        this.friendItem = friendItem;
        // friendItem itself must be non-null, or this line throws NullPointerException.
        if(friendItem.getFriendUser() != null){
            userName = friendItem.getFriendUser().getUserNameWithAppType();
            countryCode = friendItem.getFriendUser().getCountryCode();
        }
        imageHashKey = NO_HASH_KEY;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public byte[]
    getUserImage() {
        return userImage;
    }

    public void setUserImage(byte[] image) {
        this.userImage = image;
    }

    /**
     * The stored name is kept raw and filtered through Utils.parseProhibitedWords on every read,
     * so setUserName text is filtered too.
     */
    public String getUserName() {
        return Utils.parseProhibitedWords(userName);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public FriendItem getFriendItem() {
        return friendItem;
    }

    public void setFriendItem(FriendItem friendItem) {
        this.friendItem = friendItem;
    }

    public String getClockText() {
        return clockText;
    }

    public void setClockText(String clockText) { this.clockText = clockText; }

    public int getImageHashKey() {
        return imageHashKey;
    }

    public void setImageHashKey(int imageHashKey) {
        this.imageHashKey = imageHashKey;
    }
}
