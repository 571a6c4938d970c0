/*
 * Gson-mapped visibility and file-existence flags, plus a list of RecommendVideoInfo.Video
 * entries, each under its @SerializedName key.
 */
package com.quavonex.videocalllivechat.Model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RecommendVideoHostInfo {
    @SerializedName("visible")
    public boolean visible;

    @SerializedName("existFile")
    public boolean existFile;

    @SerializedName("fileList")
    public ArrayList<RecommendVideoInfo.Video> fileList;
}
