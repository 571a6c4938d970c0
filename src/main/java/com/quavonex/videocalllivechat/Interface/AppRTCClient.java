package com.quavonex.videocalllivechat.Interface;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * A signalling channel: it finds or joins a room and carries session descriptions and ICE
 * candidates between the two peers of that room.
 */
public interface AppRTCClient {

    /** Opens the channel; the outcome comes back through SignalingEvents. */
    void connectToRoom();

    void sendOfferSdp(final SessionDescription sdp);

    void sendAnswerSdp(final SessionDescription sdp);

    void sendLocalIceCandidate(final IceCandidate candidate);

    void sendLocalIceCandidateRemovals(final IceCandidate[] candidates);

    /** Leaves the room; the remote peer is told "bye". */
    void disconnectFromRoom();

    /**
     * What a peer connection needs once the room is joined. offerSdp and iceCandidates are null
     * when the remote side's offer and candidates arrive later through SignalingEvents.
     */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String clientId;
        public final String roomId;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                                   String clientId, String roomId, SessionDescription offerSdp,
                                   List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.clientId = clientId;
            this.roomId = roomId;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /**
     * Signalling callbacks. They arrive on the signalling thread, not on the UI thread.
     */
    interface SignalingEvents {
        /** The room is joined; params.initiator tells which side sends the offer. */
        void onConnectedToRoom(final SignalingParameters params);

        void onRemoteDescription(final SessionDescription sdp);

        void onRemoteIceCandidate(final IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates);

        /** The remote peer left or the channel closed under us. */
        void onChannelClose();

        void onChannelError(final String description);

        /** The server's room for a direct call: the room id, its url and the called user. */
        void onDirectRoomCallback(String roomId, String remoteCallUrl, String remoteUserID);

        /** No partner (random match) or no answer (direct call) within the waiting time. */
        void onMatchingTimeout();

        /** The random-match search found a partner. */
        void onUserFind(boolean initiator, String partnerCallNumber, String roomId);

        /** The partner passed on this match. */
        void onPassUser();

        /** The server no longer knows the room. */
        void invalideRoom();

        /** The raw reply to a recommended-video request. */
        void onRecommendVideoList(String recommendVideoJson);
    }
}
