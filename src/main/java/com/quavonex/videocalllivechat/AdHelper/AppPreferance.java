/*
 * Combines two kinds of storage behind one object. Eighteen ad settings live only in memory, in
 * plain fields with getters and setters. A few flags and one string are saved in the app-private
 * SharedPreferences file named by USER_PREFS. The in-memory fields start null for every new
 * instance and disappear with it, so they must be set before readers such as AdsUtils ask for IDs
 * through SplashActivity.appPreferance. The saved values persist across instances and restarts.
 * Each saved setter opens its own editor and calls apply(), which commits asynchronously.
 */
package com.quavonex.videocalllivechat.AdHelper;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferance {
    /**
     * The file name, spaces included, is shared by every instance, so separate AppPreferance
     * objects read and write the same saved values.
     */
    public static final String USER_PREFS = "USER PREFS";

    public SharedPreferences appSharedPref;
    /**
     * This editor is created once in the constructor; the setters below do not use it and call
     * appSharedPref.edit() again each time instead.
     */
    public android.content.SharedPreferences.Editor prefEditor;
    /**
     * Every field from here down is held only in memory and is never written to appSharedPref, so
     * a new instance sees null for each of them until its setter is called.
     */
    String app_name;
    String FB_app_id;
    String FB_interstial;
    String FB_native;
    String FB_native_banner;
    String FB_banner;
    String FB_custome_native;
    String Admob_app_id;
    String Admob_native;
    String Admob_intertial;
    String Admob_Banner;
    String add_status;
    String Startapp_id;
    String admob_rewarded_add;
    String admob_app_id;
    String predchamp_add;
    String qureca_add;
    String admob_open_add;


    public AppPreferance(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only; the constant is static and is
        // reached here through the context instance.
        appSharedPref = context.getSharedPreferences(USER_PREFS, context.MODE_PRIVATE);
        prefEditor = appSharedPref.edit();
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getFB_app_id() {
        return FB_app_id;
    }

    public void setFB_app_id(String FB_app_id) {
        this.FB_app_id = FB_app_id;
    }

    public String getFB_interstial() {
        return FB_interstial;
    }

    public void setFB_interstial(String FB_interstial) {
        this.FB_interstial = FB_interstial;
    }

    public String getFB_native() {
        return FB_native;
    }

    public void setFB_native(String FB_native) {
        this.FB_native = FB_native;
    }

    public String getFB_native_banner() {
        return FB_native_banner;
    }

    public void setFB_native_banner(String FB_native_banner) {
        this.FB_native_banner = FB_native_banner;
    }

    public String getAdmob_rewarded_add() {
        return admob_rewarded_add;
    }

    public void setAdmob_rewarded_add(String admob_rewarded_add) {
        this.admob_rewarded_add = admob_rewarded_add;
    }

    public String getPredchamp_add() {
        return predchamp_add;
    }

    public void setPredchamp_add(String predchamp_add) {
        this.predchamp_add = predchamp_add;
    }

    public String getQureca_add() {
        return qureca_add;
    }

    public void setQureca_add(String qureca_add) {
        this.qureca_add = qureca_add;
    }

    public String getAdmob_open_add() {
        return admob_open_add;
    }

    public void setAdmob_open_add(String admob_open_add) {
        this.admob_open_add = admob_open_add;
    }

    public String getFB_banner() {
        return FB_banner;
    }

    public void setFB_banner(String FB_banner) {
        this.FB_banner = FB_banner;
    }

    public String getFB_custome_native() {
        return FB_custome_native;
    }

    public void setFB_custome_native(String FB_custome_native) {
        this.FB_custome_native = FB_custome_native;
    }

    public String getAdmob_app_id() {
        return Admob_app_id;
    }

    public void setAdmob_app_id(String admob_app_id) {
        Admob_app_id = admob_app_id;
    }

    public String getAdmob_native() {
        return Admob_native;
    }

    public void setAdmob_native(String admob_native) {
        Admob_native = admob_native;
    }

    public String getAdmob_intertial() {
        return Admob_intertial;
    }

    public void setAdmob_intertial(String admob_intertial) {
        Admob_intertial = admob_intertial;
    }

    public String getAdmob_Banner() {
        return Admob_Banner;
    }

    public void setAdmob_Banner(String admob_Banner) {
        Admob_Banner = admob_Banner;
    }

    public String getAdd_status() {
        return add_status;
    }

    public void setAdd_status(String add_status) {
        this.add_status = add_status;
    }

    public String getStartapp_id() {
        return Startapp_id;
    }

    public void setStartapp_id(String startapp_id) {
        Startapp_id = startapp_id;
    }


    /**
     * Reads the key "check" and returns false when it has never been stored. setCheck1 writes
     * "check1", not this key.
     */
    public boolean getCheck() {
        return appSharedPref.getBoolean("check", false);
    }

    /**
     * Writes "check1", the key that getCheck1 reads; apply() means the write may reach disk after
     * this method returns.
     */
    public void setCheck1(boolean check) {
        appSharedPref.edit().putBoolean("check1", check).apply();
    }

    public String getInstantloan() {
        // Returns "" when nothing has been saved yet, so callers cannot tell "never set" apart
        // from a saved empty string.
        return appSharedPref.getString("instantloan", "");
    }

    public  void setPanCard(boolean panCard) {
        appSharedPref.edit().putBoolean("panCard", panCard).apply();

    }

    public void setInstantloan(String instantloan) {
        appSharedPref.edit().putString("instantloan", instantloan).apply();
    }

    public boolean getCheck1() {
        return appSharedPref.getBoolean("check1", false);
    }


    /**
     * Saves the flag under "frontImg"; setBackImg does the same under "backImg", each with its own
     * editor and apply().
     */
    public void setFrontImg(boolean frontImg){
        appSharedPref.edit().putBoolean("frontImg",frontImg).apply();
    }

    public void setBackImg(boolean backImg){
        appSharedPref.edit().putBoolean("backImg",backImg).apply();
    }

}
