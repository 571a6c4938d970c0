// Stand-in for WebRTC's RtpSender (org.webrtc, native engine not loadable on the JVM): a local
// track as added to a connection, with its encoding parameters. No media flows through this build.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding(null));
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** A copy: changes apply only through setParameters. */
    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }

    /** False when the number of encodings differs from the sender's. */
    public synchronized boolean setParameters(RtpParameters newParameters) {
        if (newParameters == null || newParameters.encodings.size() != parameters.encodings.size()) {
            return false;
        }
        parameters = newParameters.copy();
        return true;
    }
}
