// Stand-in for WebRTC's VideoSink (org.webrtc, whose engine is native and cannot load on the JVM):
// the consumer side of a video track. No media flows through this build, so sinks only ever see
// frames that code hands them itself.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
