// Stand-in for WebRTC's PeerConnection (org.webrtc, native engine not loadable on the JVM). It keeps
// the offer/answer state machine, the tracks, data channels and remote candidates, and writes a
// session description from what was added. Two peers connect for real over a loopback TCP socket:
// once its local description is set, each offers a listening socket as its one host candidate;
// when the remote candidate arrives through the app's signalling, the offering side connects to it
// with the answering side's ice-ufrag as its check, and ICE goes CHECKING, then CONNECTED
// (DISCONNECTED when the other side goes). Then the data channels open and carry their messages
// both ways over that socket, and each side's video senders pass one blank frame to the other
// side's remote video track (and to their own sinks). No media is encoded.
package org.webrtc;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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

    /**
     * Provisional-answer states are missing here, and apply() below rejects any PRANSWER
     * description, unlike WebRTC, whose SignalingState includes HAVE_LOCAL_PRANSWER and
     * HAVE_REMOTE_PRANSWER and which accepts provisional answers.
     */
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    /** Told about candidates, ICE state and channels the remote side opens. */
    public interface Observer {
        /**
         * Only four observer callbacks exist here; WebRTC's Observer also reports signaling,
         * gathering and renegotiation changes, among others.
         */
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
    private final String ufrag = Long.toHexString(sessionId);
    private ServerSocket listener;
    private Socket link;
    private DataOutputStream out;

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
        // On a closed connection this returns null, unlike WebRTC's Java addTrack, which throws
        // IllegalStateException when the native call fails.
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
        DataChannel channel = new DataChannel(this, label, false);
        dataChannels.add(channel);
        return channel;
    }

    /**
     * Takes no MediaConstraints and calls the observer synchronously on the caller's thread before
     * returning, unlike WebRTC, which takes constraints and reports later on its signaling thread.
     */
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

    /** Then gathers: a loopback socket that the other side may reach, told as the host candidate. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // The observer is called synchronously here too. Gathering ignores the configured ICE
        // servers and gives exactly one loopback TCP host candidate, with no end-of-gathering
        // signal, unlike WebRTC, which gathers asynchronously from real interfaces and servers.
        String error = apply(sdp, true);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        IceCandidate host;
        synchronized (this) {
            if (listener != null || signalingState == SignalingState.CLOSED) return;
            try {
                listener = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                return;
            }
            host = new IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 " + listener.getInetAddress().getHostAddress()
                    + " " + listener.getLocalPort() + " typ host tcptype passive");
        }
        // Only the side whose local description is an answer listens for the incoming check; the
        // offering side connects from addIceCandidate instead.
        if (sdp.type == SessionDescription.Type.ANSWER) start(this::accept);
        observer.onIceCandidate(host);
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

    /** False until a remote description is set. The offering side checks the first one it is given. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remoteDescription == null || candidate == null || signalingState == SignalingState.CLOSED) return false;
            remoteCandidates.add(candidate);
            if (iceConnectionState != IceConnectionState.NEW || localDescription == null
                    || localDescription.type != SessionDescription.Type.OFFER) return true;
        }
        String[] f = candidate.sdp.split(" ");
        if (f.length < 6) return true;
        iceState(IceConnectionState.CHECKING);
        start(() -> {
            try {
                Socket s = new Socket(f[4], Integer.parseInt(f[5]));
                new DataOutputStream(s.getOutputStream()).writeUTF(remoteUfrag() + ":" + ufrag);
                connected(s);
            } catch (IOException | RuntimeException e) {
                iceState(IceConnectionState.FAILED);
            }
        });
        return true;
    }

    /** The answering side: takes the first connection whose check names its ice-ufrag. */
    private void accept() {
        ServerSocket l;
        synchronized (this) {
            l = listener;
        }
        while (!l.isClosed()) {
            try {
                Socket s = l.accept();
                if (new DataInputStream(s.getInputStream()).readUTF().startsWith(ufrag + ":")) {
                    iceState(IceConnectionState.CHECKING);
                    connected(s);
                    return;
                }
                s.close();
            } catch (IOException e) {
                return;   // closed
            }
        }
    }

    private synchronized String remoteUfrag() {
        for (String line : remoteDescription.description.split("\r\n")) {
            if (line.startsWith("a=ice-ufrag:")) return line.substring("a=ice-ufrag:".length());
        }
        return "";
    }

    private void connected(Socket s) throws IOException {
        List<DataChannel> channels;
        List<VideoTrack> video = new ArrayList<>();
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                s.close();
                return;
            }
            link = s;
            out = new DataOutputStream(s.getOutputStream());
            channels = new ArrayList<>(dataChannels);
            for (RtpSender sender : senders) {
                if (sender.track() instanceof VideoTrack) video.add((VideoTrack) sender.track());
            }
        }
        start(this::read);
        iceState(IceConnectionState.CONNECTED);
        for (DataChannel channel : channels) {
            write('C', channel.label(), false, new byte[0]);
            channel.setState(DataChannel.State.OPEN);
        }
        for (VideoTrack track : video) {
            track.deliver(new VideoFrame(640, 480, 0));
            write('V', track.id(), false, new byte[0]);
        }
    }

    /** Frames from the other side: C a channel it made opens, M a message on a channel, V a blank video frame. */
    private void read() {
        Socket s;
        synchronized (this) {
            s = link;
        }
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                char kind = (char) in.readByte();
                String label = in.readUTF();
                boolean binary = in.readBoolean();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (kind == 'C') {
                    DataChannel channel = new DataChannel(this, label, true);
                    channel.setState(DataChannel.State.OPEN);
                    synchronized (this) {
                        dataChannels.add(channel);
                    }
                    observer.onDataChannel(channel);
                } else if (kind == 'M' || kind == 'R') {
                    for (DataChannel channel : channels()) {
                        // M: sent on a channel the other side made, so it is ours from it; R: the reverse.
                        if (channel.label().equals(label) && channel.remote == (kind == 'M')) {
                            channel.receive(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
                        }
                    }
                } else if (kind == 'V') {
                    for (RtpReceiver receiver : getReceivers()) {
                        if (receiver.track() instanceof VideoTrack) ((VideoTrack) receiver.track()).deliver(new VideoFrame(640, 480, 0));
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (signalingState == SignalingState.CLOSED) return;
            }
            iceState(IceConnectionState.DISCONNECTED);
            for (DataChannel channel : channels()) channel.close();
        }
    }

    private synchronized List<DataChannel> channels() {
        return new ArrayList<>(dataChannels);
    }

    /** Sends a data channel's message to the other side; false when there is no link. */
    boolean send(DataChannel channel, DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return write(channel.remote ? 'R' : 'M', channel.label(), buffer.binary, bytes);
    }

    private boolean write(char kind, String label, boolean binary, byte[] data) {
        DataOutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null) return false;
        synchronized (o) {
            try {
                o.writeByte(kind);
                o.writeUTF(label);
                o.writeBoolean(binary);
                o.writeInt(data.length);
                o.write(data);
                o.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private void iceState(IceConnectionState state) {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED || iceConnectionState == state) return;
            iceConnectionState = state;
        }
        observer.onIceConnectionChange(state);
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "PeerConnection");
        t.setDaemon(true);
        t.start();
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
        // These report types and values are made up by this stub and are not WebRTC's legacy stats
        // reports.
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
            for (Closeable c : new Closeable[]{listener, link}) {
                try {
                    if (c != null) c.close();
                } catch (IOException ignored) {
                }
            }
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
        // The written SDP has no ice-pwd, DTLS fingerprint or codec lines, which WebRTC's own
        // descriptions carry.
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(++sessionVersion).append(" IN IP4 0.0.0.0\r\n")
                .append("s=-\r\nt=0 0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n");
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
