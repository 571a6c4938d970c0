/*
 * Carries a sender, a receiver and a like count. There is only the implicit constructor, so both
 * strings start null and the count starts at 0 until the setters fill them.
 */
package com.quavonex.videocalllivechat.Model;

public class LikeItModel {
    private String sender;
    private String receiver;
    private int likeItCount;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public int getLikeItCount() {
        return likeItCount;
    }

    public void setLikeItCount(int likeItCount) {
        this.likeItCount = likeItCount;
    }
}
