/*
 * Describes one selectable option: a display description, the value it stands for, and a lock
 * flag.
 */
package com.quavonex.videocalllivechat.Model;

public class CustomRadioItem {
    private String desc;
    private String value;
    private boolean isLock;
    /**
     * This two-argument form always leaves the item unlocked. The three-argument form below lets
     * the caller set the lock state directly.
     */
    public CustomRadioItem(String desc, String value) {
        this.desc = desc;
        this.value = value;
        isLock = false;
    }
    public CustomRadioItem(String desc, String value, boolean isLock) {
        this.desc = desc;
        this.value = value;
        this.isLock = isLock;
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLock(boolean lock) {
        this.isLock = lock;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
