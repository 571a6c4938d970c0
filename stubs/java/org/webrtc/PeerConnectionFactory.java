// Stand-in for WebRTC's PeerConnectionFactory (org.webrtc, native engine not loadable on the JVM):
// makes connections and local tracks. No media flows through this build.
package org.webrtc;

public class PeerConnectionFactory {
    public static class Options {
        /** Bit mask of network types the factory is not to use. */
        public int networkIgnoreMask;
    }

    private final Options options;
    private boolean disposed;

    public PeerConnectionFactory(Options options) {
        this.options = options == null ? new Options() : options;
    }

    /** null once the factory is disposed. */
    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                                           PeerConnection.Observer observer) {
        if (disposed) return null;
        return new PeerConnection(configuration, observer);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id) {
        return new VideoTrack(id);
    }

    public synchronized void dispose() {
        disposed = true;
    }
}
