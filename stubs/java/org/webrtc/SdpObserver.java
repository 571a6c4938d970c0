// Stand-in for WebRTC's SdpObserver (org.webrtc, native engine not loadable on the JVM): gets the
// outcome of creating or applying a session description. No media flows through this build.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
