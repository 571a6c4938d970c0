/*
 * Holds one IMEI string in a lazily created singleton shared across the app; the value is null
 * until setImei is called.
 */
package com.quavonex.videocalllivechat.Base;

public class DeviceInfo {
    private String myImei;
    private static DeviceInfo instance = null;

    public String getImei() {
        return myImei;
    }

    public void setImei(String myImei) {
        this.myImei = myImei;
    }

    /**
     * Creates the instance under the class lock, so concurrent first calls receive the same
     * object.
     */
    public static DeviceInfo getInstance() {
        synchronized (DeviceInfo.class) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
                return instance;
            }
        }
    }
}
