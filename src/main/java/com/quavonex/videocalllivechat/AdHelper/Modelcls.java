/*
 * Carries seven strings, set together by one constructor and then read or replaced through getters
 * and setters: AId plus fields named for an app's name, package name, logo, banner, store link and
 * description. Nothing is validated, so any field may hold null or an empty value.
 */
package com.quavonex.videocalllivechat.AdHelper;

public class Modelcls {
    String AId;
    String App_Name;
    String Package_Name;
    String App_Logo;
    String App_Banner;
    String Playstore_link;
    String App_Description;

    /**
     * All seven parameters are Strings, so arguments passed in the wrong order still compile; they
     * must follow the declared order, with AId first and app_Description last.
     */
    public Modelcls(String AId, String app_Name, String package_Name, String app_Logo, String app_Banner, String playstore_link, String app_Description) {
        this.AId = AId;
        // The parameters start with a lowercase letter while the fields start with a capital, so
        // these assignments need no this prefix.
        App_Name = app_Name;
        Package_Name = package_Name;
        App_Logo = app_Logo;
        App_Banner = app_Banner;
        Playstore_link = playstore_link;
        App_Description = app_Description;
    }

    public String getApp_Name() {
        return App_Name;
    }

    public void setApp_Name(String app_Name) {
        App_Name = app_Name;
    }

    public String getPackage_Name() {
        return Package_Name;
    }

    public void setPackage_Name(String package_Name) {
        Package_Name = package_Name;
    }

    public String getAId() {
        return AId;
    }

    public void setAId(String AId) {
        this.AId = AId;
    }

    public String getApp_Banner() {
        return App_Banner;
    }

    public void setApp_Banner(String app_Banner) {
        App_Banner = app_Banner;
    }

    public String getApp_Logo() {
        return App_Logo;
    }

    public void setApp_Logo(String app_Logo) {
        App_Logo = app_Logo;
    }

    public String getApp_Description() {
        return App_Description;
    }

    public void setApp_Description(String app_Description) {
        App_Description = app_Description;
    }

    public String getPlaystore_link() {
        return Playstore_link;
    }

    public void setPlaystore_link(String playstore_link) {
        Playstore_link = playstore_link;
    }
}
