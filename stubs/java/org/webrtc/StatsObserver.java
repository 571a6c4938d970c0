// Stand-in for WebRTC's StatsObserver (org.webrtc, native engine not loadable on the JVM): gets the
// answer to PeerConnection.getStats. No media flows through this build.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
