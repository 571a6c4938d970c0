// Stand-in for WebRTC's MediaStreamTrack (org.webrtc, native engine not loadable on the JVM): a
// track's id, kind and enabled flag. No media flows through this build.
package org.webrtc;

public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public synchronized boolean enabled() {
        return enabled;
    }

    /** False once the track is disposed. */
    public synchronized boolean setEnabled(boolean enable) {
        if (disposed) return false;
        enabled = enable;
        return true;
    }

    public synchronized void dispose() {
        disposed = true;
        enabled = false;
    }
}
