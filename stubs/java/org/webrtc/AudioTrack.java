// Stand-in for WebRTC's AudioTrack (org.webrtc, native engine not loadable on the JVM). No media
// flows through this build: enabling or disabling only changes the flag.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
