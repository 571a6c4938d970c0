/*
 * Pairs a user's image bytes with the UserInfo they belong to. The array reference is stored and
 * returned exactly as passed, so this class makes no copy of it.
 */
package com.quavonex.videocalllivechat.Model;

public class ProfileSearchItem {
    private byte[] userImage;
    private UserInfo userInfo;

    public ProfileSearchItem(byte[] userImage, UserInfo userInfo) {
        this.userImage = userImage;
        this.userInfo = userInfo;
    }

    public byte[] getUserImage() {
        return userImage;
    }

    public void setUserImage(byte[] userImage) {
        this.userImage = userImage;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
