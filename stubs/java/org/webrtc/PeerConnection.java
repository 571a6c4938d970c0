// Stand-in for WebRTC's PeerConnection (org.webrtc, native engine not loadable on the JVM). It keeps
// the offer/answer state machine, the tracks, data channels and remote candidates, and writes a
// session description from what was added. No media flows and no network is touched: no local
// candidates are gathered, so ICE never leaves NEW and no data channel opens.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers == null ? new ArrayList<IceServer>() : new ArrayList<>(iceServers);
        }
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    /** Told about candidates, ICE state and channels the remote side opens. */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);

        void onDataChannel(DataChannel dataChannel);
    }

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = System.nanoTime() & 0x7fffffffffffL;
    private int sessionVersion;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Adds a local track; the matching remote track of the same kind appears as a receiver. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (signalingState == SignalingState.CLOSED) return null;
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        String remoteId = "remote-" + track.kind() + "-" + receivers.size();
        receivers.add(new RtpReceiver(MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                ? new AudioTrack(remoteId) : new VideoTrack(remoteId)));
        return sender;
    }

    public synchronized List<RtpReceiver> getReceivers() {
        return Collections.unmodifiableList(new ArrayList<>(receivers));
    }

    /** The Init's delivery settings have nothing to act on without a transport. */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (signalingState == SignalingState.CLOSED) return null;
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver) {
        SessionDescription offer;
        synchronized (this) {
            offer = signalingState == SignalingState.CLOSED ? null
                    : new SessionDescription(SessionDescription.Type.OFFER, writeDescription());
        }
        if (offer == null) sdpObserver.onCreateFailure("PeerConnection is closed.");
        else sdpObserver.onCreateSuccess(offer);
    }

    /** Needs a remote offer in place. */
    public void createAnswer(SdpObserver sdpObserver) {
        SessionDescription answer;
        synchronized (this) {
            answer = signalingState != SignalingState.HAVE_REMOTE_OFFER ? null
                    : new SessionDescription(SessionDescription.Type.ANSWER, writeDescription());
        }
        if (answer == null) sdpObserver.onCreateFailure("No remote offer to answer.");
        else sdpObserver.onCreateSuccess(answer);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = apply(sdp, true);
        if (error == null) sdpObserver.onSetSuccess();
        else sdpObserver.onSetFailure(error);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = apply(sdp, false);
        if (error == null) sdpObserver.onSetSuccess();
        else sdpObserver.onSetFailure(error);
    }

    /** An offer is taken in STABLE, an answer only against an offer from the other side. */
    private synchronized String apply(SessionDescription sdp, boolean local) {
        if (sdp == null || sdp.description == null) return "No session description.";
        SignalingState theirOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            signalingState = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == theirOffer) {
            signalingState = SignalingState.STABLE;
        } else {
            return "Cannot set " + (local ? "local " : "remote ") + sdp.type.canonicalForm()
                    + " in state " + signalingState;
        }
        if (local) localDescription = sdp;
        else remoteDescription = sdp;
        return null;
    }

    /** False until a remote description is set. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate == null || signalingState == SignalingState.CLOSED) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        boolean removed = false;
        for (IceCandidate c : candidates) {
            removed |= remoteCandidates.remove(c);
        }
        return removed;
    }

    /** One report for the transport and one per local and remote track, as of now. */
    public void getStats(StatsObserver statsObserver, MediaStreamTrack selector) {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        synchronized (this) {
            reports.add(new StatsReport("transport", "transport", now, new StatsReport.Value[]{
                    new StatsReport.Value("iceConnectionState", iceConnectionState.name()),
                    new StatsReport.Value("signalingState", signalingState.name()),
                    new StatsReport.Value("iceServers", Integer.toString(configuration.iceServers.size())),
                    new StatsReport.Value("remoteCandidates", Integer.toString(remoteCandidates.size()))}));
            for (RtpSender s : senders) {
                if (selector == null || selector == s.track()) reports.add(trackReport(s.track(), "local", now));
            }
            for (RtpReceiver r : receivers) {
                if (selector == null || selector == r.track()) reports.add(trackReport(r.track(), "remote", now));
            }
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
    }

    private static StatsReport trackReport(MediaStreamTrack track, String side, double now) {
        return new StatsReport(track.id(), "track", now, new StatsReport.Value[]{
                new StatsReport.Value("kind", track.kind()),
                new StatsReport.Value("side", side),
                new StatsReport.Value("enabled", Boolean.toString(track.enabled()))});
    }

    public void close() {
        List<DataChannel> channels;
        boolean wasOpen;
        synchronized (this) {
            wasOpen = signalingState != SignalingState.CLOSED;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            channels = new ArrayList<>(dataChannels);
        }
        for (DataChannel channel : channels) channel.close();
        if (wasOpen) observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        synchronized (this) {
            for (RtpReceiver r : receivers) r.track().dispose();
            receivers.clear();
            senders.clear();
            dataChannels.clear();
            remoteCandidates.clear();
        }
    }

    /** One media section per added track and one for data channels, in the order added. */
    private String writeDescription() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(++sessionVersion).append(" IN IP4 0.0.0.0\r\n")
                .append("s=-\r\nt=0 0\r\n");
        int mid = 0;
        for (RtpSender sender : senders) {
            MediaStreamTrack track = sender.track();
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 0\r\n")
                    .append("a=mid:").append(mid++).append("\r\n")
                    .append("a=msid:- ").append(track.id()).append("\r\n")
                    .append(track.enabled() ? "a=sendrecv\r\n" : "a=recvonly\r\n");
        }
        if (!dataChannels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")
                    .append("a=mid:").append(mid).append("\r\n");
        }
        return sdp.toString();
    }
}
