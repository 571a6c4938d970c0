package com.quavonex.videocalllivechat.WebRTC;

import android.os.Handler;
import android.os.HandlerThread;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Interface.AppRTCClient;
import com.quavonex.videocalllivechat.Model.ServerInfo;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DataCash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Signalling over WebSocketChannelClient for the three uses of the socket: the random match
 * (init, search, then a room), the direct call (isRecommendVideo false and directCallId or
 * directRoomId set) and the one-shot recommended-video request (isRecommendVideo).
 * <p>
 * Server to client, every frame is {"msg":"&lt;json&gt;","errorCode":n}; a non-zero errorCode is a
 * channel error. The inner msg carries a "type":
 * "match" {initiator, clientid (the partner), roomid}; "direct" {roomid, url, answerid} (the room
 * made for a direct call); "offer"/"answer" {sdp}; "candidate" {label, id, candidate};
 * "remove-candidates" {candidates:[...]}; "bye"; "pass"; "invalid". The recommended-video reply
 * goes to onRecommendVideoList as it came. Peer messages go out through WebSocketChannelClient.send
 * in the same inner form.
 * <p>
 * Public methods may be called from any thread: the work runs on one signalling thread, which is
 * also the thread the SignalingEvents are called on.
 */
public class WebSocketRTCClient implements AppRTCClient, WebSocketChannelClient.WebSocketChannelEvents {
    private static final String TAG = "WSRTCClient";

    /** How long a search or an unanswered direct call waits before onMatchingTimeout. */
    private static final long WAITING_TIMEOUT_MS = 30000;

    private static Handler sHandler;

    private final Handler handler;
    private final SignalingEvents events;
    public WebSocketChannelClient wsClient;

    /** Set before connectToRoom: the socket only asks for the recommended-video list. */
    public boolean isRecommendVideo;
    /** Set before connectToRoom by the calling side of a direct call: the user to call. */
    public String directCallId;
    /** Set before connectToRoom by the called side of a direct call: the room to join. */
    public String directRoomId;

    /** True from connectToRoom until disconnectFromRoom; events are only passed on while true. */
    private boolean roomOpen;
    private boolean initiator;

    private final Runnable waitingTimeout = new Runnable() {
        @Override
        public void run() {
            if (roomOpen) {
                CustomLog.d(TAG, "waiting timeout");
                events.onMatchingTimeout();
            }
        }
    };

    public WebSocketRTCClient(SignalingEvents events) {
        this.events = events;
        this.handler = signalingHandler();
        wsClient = new WebSocketChannelClient(handler, this, this);
    }

    /** One signalling thread serves every client, as WebSocketChannelClient needs one looper. */
    private static synchronized Handler signalingHandler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    public void setFilter(final String age, final String gender, final String region) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                wsClient.setFilter(age, gender, region);
            }
        });
    }

    /** Connects to the signalling server named by the cached ServerInfo. */
    @Override
    public void connectToRoom() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                roomOpen = true;
                ServerInfo serverInfo = DataCash.getInstance().get(DataCashKeys.CASH_KEY_SERVER_INFO);
                if (serverInfo == null || serverInfo.getWsUrl() == null) {
                    reportError("No signalling server.");
                    return;
                }
                wsClient.connect(serverInfo.getWsUrl(), serverInfo.getWsPostUrl());
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                roomOpen = false;
                handler.removeCallbacks(waitingTimeout);
                wsClient.disconnect(true);
            }
        });
    }

    public void stopWaitingTimer() {
        handler.removeCallbacks(waitingTimeout);
    }

    /**
     * The match is accepted: joins the room as this user and reports it through onConnectedToRoom,
     * with the side the server named initiator in the match.
     */
    public void onProgressDone(final String roomId, final String partnerCallNumber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CustomLog.d(TAG, "onProgressDone : " + roomId + " , " + partnerCallNumber);
                joinRoom(roomId);
            }
        });
    }

    private void joinRoom(String roomId) {
        if (!roomOpen) return;
        wsClient.register(roomId, ArgoConstants.MY_CALL_NUMBER);
        if (wsClient.getState() != WebSocketChannelClient.WebSocketConnectionState.REGISTERED) {
            reportError("Cannot join room " + roomId + " in state " + wsClient.getState());
            return;
        }
        ServerInfo serverInfo = DataCash.getInstance().get(DataCashKeys.CASH_KEY_SERVER_INFO);
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (serverInfo != null && serverInfo.getIceServers() != null) {
            iceServers.addAll(serverInfo.getIceServers());
        }
        events.onConnectedToRoom(new SignalingParameters(iceServers, initiator,
                ArgoConstants.MY_CALL_NUMBER, roomId, null, null));
    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        sendSdp(sdp);
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        sendSdp(sdp);
    }

    private void sendSdp(final SessionDescription sdp) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                put(json, "type", sdp.type.canonicalForm());
                put(json, "sdp", sdp.description);
                send(json);
            }
        });
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = toJson(candidate);
                put(json, "type", "candidate");
                send(json);
            }
        });
    }

    @Override
    public void sendLocalIceCandidateRemovals(final IceCandidate[] candidates) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONArray array = new JSONArray();
                for (IceCandidate candidate : candidates) {
                    array.put(toJson(candidate));
                }
                JSONObject json = new JSONObject();
                put(json, "type", "remove-candidates");
                put(json, "candidates", array);
                send(json);
            }
        });
    }

    private void send(JSONObject json) {
        if (!roomOpen) {
            CustomLog.w(TAG, "send while not in a room : " + json);
            return;
        }
        wsClient.send(json.toString());
    }

    // ---------------------------------------------------------------- WebSocketChannelEvents

    @Override
    public void onOpen(boolean isFirstTime) {
        if (!roomOpen) return;
        if (isRecommendVideo) {
            wsClient.getRecommendVideo();
        } else if (directRoomId != null) {
            // The called side joins the caller's room and makes the offer.
            initiator = true;
            joinRoom(directRoomId);
        } else if (directCallId != null) {
            wsClient.directCall(directCallId);
            startWaitingTimer();
        } else if (wsClient.init()) {
            wsClient.search();
            startWaitingTimer();
        }
    }

    private void startWaitingTimer() {
        handler.removeCallbacks(waitingTimeout);
        handler.postDelayed(waitingTimeout, WAITING_TIMEOUT_MS);
    }

    @Override
    public void onWebSocketMessage(String message) {
        if (!roomOpen) return;
        if (isRecommendVideo) {
            events.onRecommendVideoList(message);
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            int errorCode = json.optInt("errorCode", 0);
            if (errorCode != 0) {
                reportError("Signalling error " + errorCode + " : " + json.optString("msg"));
                return;
            }
            JSONObject msg = new JSONObject(json.getString("msg"));
            String type = msg.optString("type");
            switch (type) {
                case "match":
                    initiator = msg.getBoolean("initiator");
                    events.onUserFind(initiator, msg.getString("clientid"), msg.getString("roomid"));
                    break;
                case "direct":
                    // The caller answers the offer of the called side; the ring time starts now.
                    initiator = false;
                    startWaitingTimer();
                    events.onDirectRoomCallback(msg.getString("roomid"), msg.optString("url", null),
                            msg.optString("answerid", directCallId));
                    break;
                case "offer":
                case "answer":
                    SessionDescription.Type sdpType = SessionDescription.Type.fromCanonicalForm(type);
                    // The initiator sends the offer and only takes an answer, the other side the reverse.
                    if (initiator == (sdpType == SessionDescription.Type.OFFER)) {
                        reportError("Unexpected " + type + " for " + (initiator ? "the initiator." : "the answering side."));
                        return;
                    }
                    events.onRemoteDescription(new SessionDescription(sdpType, msg.getString("sdp")));
                    break;
                case "candidate":
                    events.onRemoteIceCandidate(toCandidate(msg));
                    break;
                case "remove-candidates":
                    JSONArray array = msg.getJSONArray("candidates");
                    IceCandidate[] candidates = new IceCandidate[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        candidates[i] = toCandidate(array.getJSONObject(i));
                    }
                    events.onRemoteIceCandidatesRemoved(candidates);
                    break;
                case "bye":
                    events.onChannelClose();
                    break;
                case "pass":
                    events.onPassUser();
                    break;
                case "invalid":
                    events.invalideRoom();
                    break;
                default:
                    CustomLog.w(TAG, "unhandled message : " + message);
                    break;
            }
        } catch (JSONException | IllegalArgumentException e) {
            reportError("Signalling message error : " + e.getMessage());
        }
    }

    /** A close we did not ask for means the room is gone. */
    @Override
    public void onWebSocketClose() {
        if (!roomOpen) return;
        roomOpen = false;
        handler.removeCallbacks(waitingTimeout);
        events.onChannelClose();
    }

    @Override
    public void onWebSocketError(String description) {
        reportError(description);
    }

    private void reportError(String description) {
        CustomLog.e(TAG, description);
        if (!roomOpen) return;
        handler.removeCallbacks(waitingTimeout);
        events.onChannelError(description);
    }

    private static JSONObject toJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        put(json, "label", candidate.sdpMLineIndex);
        put(json, "id", candidate.sdpMid);
        put(json, "candidate", candidate.sdp);
        return json;
    }

    private static IceCandidate toCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
