// Stand-in for WebRTC's IceCandidate (org.webrtc, native engine not loadable on the JVM): holds one
// candidate line as signalled. No media flows through this build.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IceCandidate)) return false;
        IceCandidate other = (IceCandidate) o;
        return sdpMLineIndex == other.sdpMLineIndex
                && (sdpMid == null ? other.sdpMid == null : sdpMid.equals(other.sdpMid))
                && (sdp == null ? other.sdp == null : sdp.equals(other.sdp));
    }

    @Override
    public int hashCode() {
        return (sdpMid == null ? 0 : sdpMid.hashCode()) * 31 * 31 + sdpMLineIndex * 31 + (sdp == null ? 0 : sdp.hashCode());
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
