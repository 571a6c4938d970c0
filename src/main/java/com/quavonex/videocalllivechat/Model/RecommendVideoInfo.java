/*
 * Gson-mapped description of a recommended video, made of three nested parts: host, user and
 * video. Each part is created when the object is built, so none of them is null on a freshly
 * constructed instance.
 */
package com.quavonex.videocalllivechat.Model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class RecommendVideoInfo {
    @SerializedName("host")
    public Host host = new Host();
    @SerializedName("user")
    public User user = new User();
    @SerializedName("video")
    public Video video = new Video();

    /**
     * The nested classes are inner (non-static) classes, so creating one outside this class needs
     * an enclosing RecommendVideoInfo instance.
     */
    public class Host
    {
        @SerializedName("payDirectCallTokenId")
        public String payDirectCallTokenId;
    }

    public class User
    {
        @SerializedName("likeItCount")
        public int likeItCount;

        @SerializedName("userCallNumber")
        public String userCallNumber;

        @SerializedName("userName")
        public String userName;

        @SerializedName("countryCode")
        public String countryCode;

        /**
         * Defaults to "en", the language of Locale.US, until it is overwritten.
         */
        @SerializedName("languageCode")
        public String languageCode = Locale.US.getLanguage();
    }

    public class Video {
        @SerializedName("videoNumber")
        public int videoNumber;

        @SerializedName("regDate")
        public String regDate;
    }
}
