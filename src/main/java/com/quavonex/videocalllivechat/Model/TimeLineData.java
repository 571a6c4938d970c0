/*
 * Links a RecommendVideoInfo to local video file paths. The no-argument constructor creates an
 * empty info, and the other constructor stores the info it is given.
 */
package com.quavonex.videocalllivechat.Model;

public class TimeLineData {
    public RecommendVideoInfo info;
    public String videoThumbPath;
    public String videoName;
    public String videoDir;
    public String videoPath;

    public TimeLineData() {
        info = new RecommendVideoInfo();
    }
    public TimeLineData(RecommendVideoInfo info) {
        this.info = info;
    }
}
