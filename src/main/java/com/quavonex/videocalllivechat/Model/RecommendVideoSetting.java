/*
 * Settings for recommended videos, mapped by Gson: an on/off flag, basic limits, and country
 * options.
 */
package com.quavonex.videocalllivechat.Model;

import com.google.gson.annotations.SerializedName;

public class RecommendVideoSetting {
    /**
     * The defaults are: enabled, maximum play time 15, maximum file size 3. Units are not stated
     * here. CountrySetting starts with a null code and both view flags false.
     */
    public RecommendVideoSetting(){
        basicSetting = new BasicSetting();
        basicSetting.maxPlayTime = 15;
        basicSetting.maxFileSize = 3;
        countrySetting = new CountrySetting();
    }
    public class BasicSetting {
        @SerializedName("maxPlayTime")
        public int maxPlayTime;

        @SerializedName("maxFileSize")
        public int maxFileSize;
    }

    public class CountrySetting {
        @SerializedName("countryCode")
        public String countryCode;

        @SerializedName("mainView")
        public boolean mainView;

        @SerializedName("friendView")
        public boolean friendView;
    }

    @SerializedName("use")
    public boolean use = true;

    @SerializedName("basicSetting")
    public BasicSetting basicSetting;

    @SerializedName("countrySetting")
    public CountrySetting countrySetting;
}
