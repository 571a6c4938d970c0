/*
 * Pairs a message text with the call number of the user it belongs to. Both values are set at
 * construction and can be replaced through the setters, and toString prints both for logging.
 */
package com.quavonex.videocalllivechat.Model;

public class ChattingMessage {
    private String userCallNumber;
    private String msg;

    public ChattingMessage(String userCallNumber, String msg) {
        this.userCallNumber = userCallNumber;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }

    @Override
    public String toString() {
        return "ChattingMessage{" +
                "msg='" + msg + '\'' +
                ", userCallNumber='" + userCallNumber + '\'' +
                '}';
    }
}
