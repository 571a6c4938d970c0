package com.quavonex.videocalllivechat.host;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The other user's app at the signaling server: it says who it is and searches with its filters, joins the room
 * it is matched to, offers or answers with a peer connection (camera track and the "argo" data channel, as the
 * app's call makes them) and keeps what comes to it. Runs on its own threads; the test only reads.
 */
public class SignalPeer implements AutoCloseable {
    /** The signaling server's messages to this user (the inner msg), in order. */
    public final ConcurrentLinkedQueue<JSONObject> signals = new ConcurrentLinkedQueue<>();
    /** The data-channel messages from the other side. */
    public final ConcurrentLinkedQueue<JSONObject> data = new ConcurrentLinkedQueue<>();
    public volatile PeerConnection.IceConnectionState ice = PeerConnection.IceConnectionState.NEW;
    public volatile String partner;

    public final String number;
    private final WebSocketClient ws;
    private PeerConnection pc;
    private DataChannel channel;
    private boolean initiator;
    private final List<IceCandidate> early = new ArrayList<>();

    /** profile: init's birthYear, genderCode, countryCode; filter: search's age, genderCode, regionId. */
    public SignalPeer(String signalUrl, String number, JSONObject profile, JSONObject filter) throws Exception {
        this(signalUrl, number);
        profile.put("os", "ANDROID").put("userType", "N").put("hasRecommendVideo", 0);
        command(new JSONObject().put("cmd", "init").put("clientid", number).put("msg", profile.toString()));
        command(new JSONObject().put("cmd", "search").put("clientid", number).put("msg", filter.put("searchCount", "1").toString()));
    }

    /** A direct call: the caller asks a room for the user it calls; the one called joins that room and offers. */
    public static SignalPeer calling(String signalUrl, String number, String answerId) throws Exception {
        SignalPeer p = new SignalPeer(signalUrl, number);
        p.partner = answerId;
        p.command(new JSONObject().put("cmd", "direct").put("clientid", number).put("msg", new JSONObject().put("answerid", answerId).toString()));
        return p;
    }

    public static SignalPeer answering(String signalUrl, String number, String roomId) throws Exception {
        SignalPeer p = new SignalPeer(signalUrl, number);
        p.initiator = true;
        p.join(roomId);
        return p;
    }

    private SignalPeer(String signalUrl, String number) throws Exception {
        this.number = number;
        ws = new WebSocketClient(new URI(signalUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    received(new JSONObject(new JSONObject(message).getString("msg")));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        if (!ws.connectBlocking()) throw new IllegalStateException("no signaling server at " + signalUrl);
    }

    private void command(JSONObject json) {
        ws.send(json.toString());
    }

    /** To the other member of the room. */
    private void send(JSONObject msg) {
        try {
            command(new JSONObject().put("cmd", "send").put("msg", msg.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers in the room and links up; the initiator offers. */
    private synchronized void join(String roomId) throws JSONException {
        command(new JSONObject().put("cmd", "register").put("roomid", roomId).put("clientid", number));
        connect();
        if (initiator) pc.createOffer(new Sdp());
    }

    private synchronized void received(JSONObject msg) throws JSONException {
        signals.add(msg);
        switch (msg.getString("type")) {
            case "match":
                partner = msg.getString("clientid");
                initiator = msg.getBoolean("initiator");
                join(msg.getString("roomid"));
                break;
            case "direct":   // the room of a direct call: the caller waits there for the offer of the one called
                join(msg.getString("roomid"));
                break;
            case "offer":
            case "answer":
                pc.setRemoteDescription(new Sdp(), new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(msg.getString("type")), msg.getString("sdp")));
                for (IceCandidate c : early) pc.addIceCandidate(c);
                early.clear();
                if (!initiator) pc.createAnswer(new Sdp());
                break;
            case "candidate":
                IceCandidate c = new IceCandidate(msg.getString("id"), msg.getInt("label"), msg.getString("candidate"));
                if (pc.getRemoteDescription() == null) early.add(c);
                else pc.addIceCandidate(c);
                break;
            default:
                break;
        }
    }

    private void connect() {
        PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(null), new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                try {
                    send(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                            .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                ice = state;
            }

            @Override
            public void onDataChannel(DataChannel remote) {
                remote.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onStateChange() {
                    }

                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {
                        try {
                            data.add(new JSONObject(StandardCharsets.UTF_8.decode(buffer.data).toString()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        });
        channel = pc.createDataChannel("argo", new DataChannel.Init());
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onStateChange() {
                if (channel.state() == DataChannel.State.OPEN) chat("level", "level", 2);   // the level the app's client announces
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
            }
        });
        pc.addTrack(factory.createVideoTrack("video0"), Collections.singletonList("stream0"));
        pc.addTrack(factory.createAudioTrack("audio0"), Collections.singletonList("stream0"));
    }

    /** A data-channel message of that type, with key-value pairs, as the app's PeerConnectionClient sends them. */
    public boolean chat(String type, Object... keyValues) {
        try {
            JSONObject json = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
            return channel.send(new DataChannel.Buffer(ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8)), false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next message of that type from the server, or null. */
    public JSONObject next(String type) {
        for (JSONObject m : signals) {
            if (type.equals(m.optString("type"))) {
                signals.remove(m);
                return m;
            }
        }
        return null;
    }

    /** Leaves the room as the app's hang-up does. */
    public void bye() {
        try {
            send(new JSONObject().put("type", "bye"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (pc != null) pc.close();
    }

    @Override
    public void close() {
        if (pc != null) pc.close();
        ws.close();
    }

    private class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            try {
                send(new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            pc.setLocalDescription(this, sdp);   // then its candidate follows
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            throw new IllegalStateException(error);
        }

        @Override
        public void onSetFailure(String error) {
            throw new IllegalStateException(error);
        }
    }
}
