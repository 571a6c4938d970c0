/*
 * Holds one chat entry: message text, a time string, whether it was received, an int type from the
 * TYPE_ constants, and optional image bytes. The three-argument constructor stamps the current
 * local time itself. The four-argument constructor stores the time string it is given, so an entry
 * rebuilt from stored data keeps its original time.
 */
package com.quavonex.videocalllivechat.Model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ChatContent {
    /**
     * The type codes run from 10 to 17 in sequence. The type field is a plain int, so nothing here
     * checks that a stored value is one of these codes.
     */
    public static final int TYPE_CHAT_MESSAGE = 10;
    public static final int TYPE_IMAGE_CONTENT = 11;
    public static final int TYPE_VIDEO_CONTENT = 12;
    public static final int TYPE_AUDIO_CONTENT = 13;
    public static final int TYPE_FILE_CONTENT = 14;
    public static final int TYPE_DIRECT_CALL_CANCEL = 15;
    public static final int TYPE_DIRECT_CALL_REJECT = 16;
    public static final int TYPE_DIRECT_CALL_SUCCESS = 17;

    private String msg;
    private String time;
    private boolean isRecved;
    private int type;
    /**
     * No constructor sets the image bytes, and toString leaves them out, so they stay null until
     * setImage is called.
     */
    private byte[] image;

    public ChatContent() {}

    public ChatContent(boolean isRecved, int type, String msg) {
        this.isRecved = isRecved;
        this.type = type;
        this.msg = msg;
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. It
        // formats in the device's default time zone, down to milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        time = sdf.format(Calendar.getInstance().getTime());
    }

    public ChatContent(boolean isRecved, int type, String msg, String time) {
        this.isRecved = isRecved;
        this.msg = msg;
        this.time = time;
        this.type = type;
    }

    public boolean isRecved() {
        return isRecved;
    }

    public void setRecved(boolean recved) {
        isRecved = recved;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) { this.time = time; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public byte[] getImage() { return image; }

    public void setImage(byte[] image) { this.image = image; }

    @Override
    public String toString() {
        return "ChatContent{" +
                "msg='" + msg + '\'' +
                ", time='" + time + '\'' +
                ", type=" + type +
                ", isRecved=" + isRecved +
                '}';
    }

    public static final String TRANSLATE_SEPERATOR = "\u11a0";
}
