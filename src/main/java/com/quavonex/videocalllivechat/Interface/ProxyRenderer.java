package com.quavonex.videocalllivechat.Interface;

import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

// Forwards video frames to a target sink that can be swapped at any time.
public class ProxyRenderer implements VideoSink {
    private VideoSink target;
    private final String TAG = "ProxyRenderer";

    /**
     * Synchronized with setTarget, so a frame never reaches a sink after it has been swapped out
     * or cleared.
     */
    synchronized public void onFrame(VideoFrame videoFrame) {
        if (target == null) {
            Logging.d(TAG, "Dropping frame in proxy because target is null.");
        } else {
            target.onFrame(videoFrame);
        }
    }

    synchronized public void setTarget(VideoSink target) {
        this.target = target;
    }
}
