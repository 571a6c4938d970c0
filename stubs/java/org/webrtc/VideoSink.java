// Stand-in for WebRTC's VideoSink (org.webrtc, whose engine is native and cannot load on the JVM):
// the consumer side of a video track. No media is encoded in this build: sinks see the blank frames
// a connected PeerConnection passes its tracks.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
