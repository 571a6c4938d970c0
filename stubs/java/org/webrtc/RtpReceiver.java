// Stand-in for WebRTC's RtpReceiver (org.webrtc, native engine not loadable on the JVM): the remote
// track that matches a local one. No media flows through this build, so it stays silent.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
