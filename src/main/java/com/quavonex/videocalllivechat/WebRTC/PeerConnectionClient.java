/*
 * Runs one WebRTC call at a time through a process-wide singleton. A call goes
 * createPeerConnectionFactory, createPeerConnection, then createOffer, or setRemoteDescription
 * followed by createAnswer, with ICE candidates passed both ways, and ends with close. Each public
 * method only queues a task on a single executor, so the tasks run in the order they were called
 * and share fields without locks. Callbacks from the library hand their work to that executor
 * before any event is delivered. isError latches the first error and turns later tasks into no-ops
 * until the next createPeerConnectionFactory clears it.
 */
package com.quavonex.videocalllivechat.WebRTC;

import android.content.Context;

import com.quavonex.videocalllivechat.Async.NatHelper;
import com.quavonex.videocalllivechat.Interface.AppRTCClient;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one peer connection of a call: it builds the factory and the connection, the local camera
 * and microphone tracks and the data channel, runs the offer/answer exchange and carries the
 * in-call messages (chat, icons, likes, gifts, private chat) over the data channel.
 * <p>
 * Every method may be called from any thread; the work runs in order on one executor thread,
 * which is also where the PeerConnectionEvents are called.
 * <p>
 * Data-channel messages are JSON: {"type":"level","level":n} (the highest ChannelLevel the sender
 * supports, sent once the channel opens), {"type":"chat","msg","tmsg"}, {"type":"private",
 * "subType","msg"}, {"type":"like"}, {"type":"icon","id","content"} and {"type":"gift","code",
 * "value"}.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    /**
     * The track and stream ids are fixed, so every call adds its audio and video under the same
     * single stream id.
     */
    private static final String AUDIO_TRACK_ID = "audio0";
    private static final String VIDEO_TRACK_ID = "video0";
    private static final String STREAM_ID = "stream0";
    private static final String DATA_CHANNEL_LABEL = "argo";
    private static final int DEFAULT_VIDEO_WIDTH = 1280;
    private static final int DEFAULT_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_VIDEO_FPS = 30;

    /**
     * One instance is shared by every call, so state left by a call stays in the fields until the
     * next createPeerConnectionFactory task resets it.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /**
     * The data-channel features, lowest first. A peer that supports a level supports every
     * level below it.
     */
    public static class DataChannelParameters {
        /**
         * The ordinals are the numbers exchanged with the peer and compared with remoteLevel. A
         * new level therefore belongs at the end: it then becomes the level announced when the
         * channel opens, while inserting one in the middle would shift the numbers both sides
         * agree on.
         */
        public enum ChannelLevel {
            CHAT, ICON, PRIVATE_CHAT
        }

        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        /**
         * The values are copied one for one into DataChannel.Init when the local channel is
         * created.
         */
        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Call settings. A zero video size or frame rate means the default (1280x720 at 30 fps); a
     * null dataChannelParameters means no data channel.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean captureToTexture;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final boolean disableWebRtcAGCAndHPF;
        public final DataChannelParameters dataChannelParameters;

        /**
         * The constructor only stores its arguments. Of these fields, this class reads
         * videoCallEnabled, the video width, height and frame rate, and dataChannelParameters.
         */
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                                        String videoCodec, boolean videoCodecHwAcceleration, boolean captureToTexture,
                                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                                        boolean aecDump, boolean saveInputAudioToFile, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean enableLevelControl,
                                        boolean disableWebRtcAGCAndHPF, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.captureToTexture = captureToTexture;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /** Peer connection callbacks, called on the client's executor thread. */
    public interface PeerConnectionEvents {
        /** The local offer or answer is ready to be signalled. */
        void onLocalDescription(final SessionDescription sdp);

        /**
         * Each local candidate is delivered here after PCObserver has offered its SDP line to
         * NatHelper when Wi-Fi is connected.
         */
        void onIceCandidate(final IceCandidate candidate);

        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        /**
         * ICE state CONNECTED maps to onIceConnected and DISCONNECTED to onIceDisconnected; FAILED
         * arrives instead as a fatal onPeerConnectionError.
         */
        void onIceConnected();

        void onIceDisconnected();

        /** After close(): the connection and its media are released. */
        void onPeerConnectionClosed();

        /**
         * Delivered once per stats timer tick while stats are enabled and the connection exists.
         */
        void onPeerConnectionStatsReady(final StatsReport[] reports);

        /** isFatalError: the connection to this partner is lost for good. */
        void onPeerConnectionError(final String description, boolean isFatalError);

        /**
         * Sent at the end of createPeerConnectionInternal, once the tracks and the local data
         * channel are in place and before any offer or answer is made.
         */
        void onPeerConnectionCreated();

        /**
         * A field the peer left out arrives as an empty string, because the receiving side uses
         * optString.
         */
        void onShowChat(String originMessage, String translatedMessage);

        /** content null: the built-in effect number type; "like": a like; else an emoticon id. */
        void onShowIcon(int type, String content, String itemId);

        /** type 0 asks for private chat, 1 accepts, 2 denies. */
        void onPrivateChat(int type, String message);

        /**
         * The value travels as a string and is parsed on receipt; a missing or non-numeric value
         * arrives as 0.
         */
        void onRecieveGift(String whereUseCode, int value);
    }

    /**
     * Every task in this class runs on this one thread, which is what lets the non-volatile fields
     * be shared without locks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private Context appContext;
    private PeerConnectionFactory.Options options;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private AppRTCClient.SignalingParameters signalingParameters;
    /**
     * Set only inside the reportError task and cleared only by createPeerConnectionFactory; while
     * it is true, the offer, answer, candidate, send and stats tasks do nothing.
     */
    private boolean isError;
    /**
     * Chooses the branch in onSetSuccess. It starts from the signaling parameters and is then
     * overwritten by createOffer or createAnswer.
     */
    private boolean isInitiator;
    /**
     * Holds the description created in this call, so onSetSuccess can signal it and a second
     * onCreateSuccess can be refused.
     */
    private SessionDescription localSdp;
    /** Remote candidates that arrive before the remote description; null once it is set. */
    private List<IceCandidate> queuedRemoteCandidates;
    private VideoCapturer videoCapturer;
    /**
     * Makes stopCapture run the capturer's stop at most once per call, whether stopVideoSource or
     * close comes first.
     */
    private boolean videoCapturerStopped;
    private VideoSink localRender;
    private List<VideoSink> remoteSinks;
    private VideoTrack localVideoTrack;
    /**
     * Stays null in audio-only calls, which makes setVideoMaxBitrate a no-op.
     */
    private RtpSender localVideoSender;
    private AudioTrack remoteAudioTrack;
    /**
     * Volatile because isAvailableLevel reads it from the caller's thread rather than from the
     * executor.
     */
    private volatile DataChannel dataChannel;
    /** The highest ChannelLevel ordinal the remote side announced; -1 before its channel opens. */
    private volatile int remoteLevel = -1;
    /**
     * Guarded by synchronized(this) in enableStatsEvents, since that method is called both from
     * callers and from closeInternal.
     */
    private Timer statsTimer;

    private PeerConnectionClient() {
    }

    /**
     * The factory task reads this field when it runs, so it has to be set before
     * createPeerConnectionFactory is called.
     */
    public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
        this.options = options;
    }

    /**
     * Starts a call: keeps the settings and the listener and builds the factory. The shared
     * rendering context is the one createPeerConnection gets, so renderEglContext may be null.
     */
    public void createPeerConnectionFactory(Context context, EglBase.Context renderEglContext,
                                            final PeerConnectionParameters peerConnectionParameters,
                                            final PeerConnectionEvents events) {
        // Only this value is taken on the caller's thread; everything else is assigned inside the
        // task.
        final Context appContext = context.getApplicationContext();
        // Taken over on the executor, so a close still queued from the last call reports there.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient.this.peerConnectionParameters = peerConnectionParameters;
                PeerConnectionClient.this.events = events;
                PeerConnectionClient.this.appContext = appContext;
                // These resets clear what the previous call left in the singleton, including a
                // latched error.
                isError = false;
                isInitiator = false;
                localSdp = null;
                queuedRemoteCandidates = null;
                videoCapturerStopped = false;
                remoteLevel = -1;
                factory = new PeerConnectionFactory(options);
                CustomLog.d(TAG, "Peer connection factory created.");
            }
        });
    }

    /**
     * Must follow createPeerConnectionFactory; queue order then guarantees that the settings and
     * the factory exist when this task runs.
     */
    public void createPeerConnection(final EglBase rootEglBase, final VideoSink localRender,
                                     final List<VideoSink> remoteSinks, final VideoCapturer videoCapturer,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This null check is what catches a missing createPeerConnectionFactory call; a
                // factory that failed to build is caught in createPeerConnectionInternal.
                if (peerConnectionParameters == null) {
                    CustomLog.e(TAG, "Creating peer connection without initializing factory.");
                    return;
                }
                PeerConnectionClient.this.localRender = localRender;
                PeerConnectionClient.this.remoteSinks = remoteSinks;
                PeerConnectionClient.this.videoCapturer = videoCapturer;
                PeerConnectionClient.this.signalingParameters = signalingParameters;
                try {
                    createPeerConnectionInternal();
                } catch (Exception e) {
                    // Any exception while building the connection is reported as a non-fatal
                    // error, which also latches isError.
                    reportError("Failed to create peer connection: " + e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Builds the connection, the local data channel, the local video track (when enabled), the
     * audio track and the remote sinks, in that order, then notifies the listener.
     */
    private void createPeerConnectionInternal() {
        if (factory == null || isError) {
            CustomLog.e(TAG, "Peer connection factory is not created");
            return;
        }
        // Opening the queue here makes candidates that arrive before the remote description wait
        // in drainCandidates' list.
        queuedRemoteCandidates = new ArrayList<>();
        isInitiator = signalingParameters.initiator;
        peerConnection = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(signalingParameters.iceServers), pcObserver);
        if (peerConnection == null) {
            reportError("Peer connection is not created.", false);
            return;
        }

        DataChannelParameters dcParams = peerConnectionParameters.dataChannelParameters;
        if (dcParams != null) {
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = dcParams.ordered;
            init.maxRetransmitTimeMs = dcParams.maxRetransmitTimeMs;
            init.maxRetransmits = dcParams.maxRetransmits;
            init.protocol = dcParams.protocol;
            init.negotiated = dcParams.negotiated;
            init.id = dcParams.id;
            dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_LABEL, init);
            dataChannel.registerObserver(new DCObserver(dataChannel, true));
        }

        List<String> streamIds = Collections.singletonList(STREAM_ID);
        // Video is sent only when it is enabled and a capturer was given; otherwise the call is
        // audio only.
        if (peerConnectionParameters.videoCallEnabled && videoCapturer != null) {
            localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID);
            localVideoTrack.addSink(localRender);
            localVideoSender = peerConnection.addTrack(localVideoTrack, streamIds);
            // A zero or negative size or rate falls back to the defaults: for example, 0x0 at 0
            // fps captures at 1280x720 and 30 fps, while 640x480 at 15 fps is kept as given.
            int width = peerConnectionParameters.videoWidth > 0 ? peerConnectionParameters.videoWidth : DEFAULT_VIDEO_WIDTH;
            int height = peerConnectionParameters.videoHeight > 0 ? peerConnectionParameters.videoHeight : DEFAULT_VIDEO_HEIGHT;
            int fps = peerConnectionParameters.videoFps > 0 ? peerConnectionParameters.videoFps : DEFAULT_VIDEO_FPS;
            videoCapturer.startCapture(width, height, fps);
        }
        // The microphone track is added on every call, audio only or not.
        peerConnection.addTrack(factory.createAudioTrack(AUDIO_TRACK_ID), streamIds);

        // Remote tracks already present on the receivers are wired here: each remote video track
        // gets every remote sink, and the last audio track found is kept for
        // setRemoteAudioEnabled.
        for (RtpReceiver receiver : peerConnection.getReceivers()) {
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack && remoteSinks != null) {
                for (VideoSink sink : remoteSinks) {
                    ((VideoTrack) track).addSink(sink);
                }
            } else if (track instanceof AudioTrack) {
                remoteAudioTrack = (AudioTrack) track;
            }
        }
        CustomLog.d(TAG, "Peer connection created.");
        events.onPeerConnectionCreated();
    }

    /**
     * Marking the initiator here makes onSetSuccess signal the offer once it is set as the local
     * description.
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    isInitiator = true;
                    peerConnection.createOffer(sdpObserver);
                }
            }
        });
    }

    /**
     * The answer is only meaningful after setRemoteDescription has been queued with the offer;
     * queue order keeps the two in sequence.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    isInitiator = false;
                    peerConnection.createAnswer(sdpObserver);
                }
            }
        });
    }

    /**
     * A null description is ignored silently.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError && sdp != null) {
                    peerConnection.setRemoteDescription(sdpObserver, sdp);
                }
            }
        });
    }

    /** Candidates are held back until the remote description is in place. */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) return;
                // The queue exists from createPeerConnectionInternal until drainCandidates
                // replaces it with null; after that, candidates go straight to the connection.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) return;
                // Queued ones go in first, so the removal applies to them too.
                drainCandidates();
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * Adds the held candidates in their arrival order, then drops the queue so later ones bypass
     * it. Callers check first that peerConnection is not null.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /** Caps the video send rate; null lifts the cap. */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || localVideoSender == null || isError) return;
                RtpParameters parameters = localVideoSender.getParameters();
                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    // The cap is set in kilobits and stored in bits per second on every encoding:
                    // 1500 becomes 1,500,000. null clears maxBitrateBps.
                    encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
                }
                if (!localVideoSender.setParameters(parameters)) {
                    CustomLog.e(TAG, "RtpSender.setParameters failed.");
                }
            }
        });
    }

    /** Stops the camera; it stays stopped for the rest of the call. */
    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stopCapture();
            }
        });
    }

    /**
     * The stopped flag is set even when the stop is interrupted, so the capturer is never stopped
     * a second time in this call.
     */
    private void stopCapture() {
        if (videoCapturer != null && !videoCapturerStopped) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                CustomLog.e(TAG, "stopCapture interrupted", e);
            }
            videoCapturerStopped = true;
        }
    }

    /**
     * Mutes or unmutes playback of the remote audio without renegotiating; it does nothing before
     * the connection has found a remote audio track.
     */
    public void setRemoteAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (remoteAudioTrack != null) {
                    remoteAudioTrack.setEnabled(enable);
                }
            }
        });
    }

    /**
     * Each call first cancels any running timer, so at most one timer exists at a time. With
     * enable set, polling starts at once and repeats every periodMs; java.util.Timer rejects a
     * period of zero or less.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        synchronized (this) {
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            if (!enable) return;
            // A daemon timer does not keep the process alive.
            statsTimer = new Timer("PeerConnectionStats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each tick only queues a getStats request on the executor, so stats never run
                    // alongside a close in progress.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (peerConnection == null || isError) return;
                            peerConnection.getStats(new StatsObserver() {
                                @Override
                                public void onComplete(StatsReport[] reports) {
                                    events.onPeerConnectionStatsReady(reports);
                                }
                            }, null);
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    /** Ends the call; onPeerConnectionClosed follows in every case. */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    /**
     * Release goes from the most dependent object to the factory that made them. Stats stop first,
     * the channel and connection go before the tracks, and the factory goes last.
     */
    private void closeInternal() {
        CustomLog.d(TAG, "Closing peer connection.");
        enableStatsEvents(false, 0);
        if (dataChannel != null) {
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        // The capturer belongs to the caller, who disposes of it; here it is only stopped.
        stopCapture();
        // The capturer reference is dropped after stopping, so a late stopVideoSource finds
        // nothing to stop.
        videoCapturer = null;
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
        localVideoSender = null;
        remoteAudioTrack = null;
        localRender = null;
        remoteSinks = null;
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // Resetting the level makes isAvailableLevel report false for every level until a new
        // channel opens.
        remoteLevel = -1;
        CustomLog.d(TAG, "Closing peer connection done.");
        // The listener is kept after close, so it still gets this event and any task already
        // queued behind close.
        if (events != null) {
            events.onPeerConnectionClosed();
        }
    }

    /** True when the data channel is open and the remote side supports this level. */
    public boolean isAvailableLevel(DataChannelParameters.ChannelLevel level) {
        DataChannel channel = dataChannel;
        // For example, a peer that announced 2 passes for CHAT, ICON and PRIVATE_CHAT, while a
        // peer that only opened its channel gets 0 and passes for CHAT alone.
        return channel != null && channel.state() == DataChannel.State.OPEN && remoteLevel >= level.ordinal();
    }

    /**
     * The send methods build their message on the caller's thread and queue it. Nothing is sent if
     * the channel is not there, and a message refused because the channel is not open is dropped
     * with a warning.
     */
    public void sendChat(String message, String translatedMessage) {
        sendData(message("chat", "msg", message, "tmsg", translatedMessage));
    }

    public void sendPrivateChat(int type, String message) {
        sendData(message("private", "subType", type, "msg", message));
    }

    public void sendLike() {
        sendData(message("like"));
    }

    public void sendIcon(int type, String content) {
        sendData(message("icon", "id", type, "content", content));
    }

    public void sendGift(String whereUseCode, String value) {
        sendData(message("gift", "code", whereUseCode, "value", value));
    }

    /**
     * Reads keyValues as key, value pairs and ignores a trailing unpaired item. A null value
     * leaves its key out, because org.json's put removes the key. For example, ("icon", "id", 3,
     * "content", null) gives {"type":"icon","id":3}, which the receiver reads back as a null
     * content.
     */
    private static JSONObject message(String type, Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            // Each key must be a String, or the cast throws ClassCastException; a JSONException
            // from put (for a non-finite number) is rethrown unchecked.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private void sendData(final JSONObject json) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (dataChannel == null || isError) return;
                // The message goes as UTF-8 text with the binary flag off, which is the only kind
                // onMessage on the other side accepts.
                ByteBuffer data = ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
                if (!dataChannel.send(new DataChannel.Buffer(data, false))) {
                    CustomLog.w(TAG, "Data channel not open, dropped : " + json);
                }
            }
        });
    }

    /** A message from the remote side's channel, on the executor thread. */
    private void onDataMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A message without a type, or with a required field missing or of the wrong kind,
            // ends in the JSONException handler and is only logged.
            switch (json.getString("type")) {
                case "level":
                    remoteLevel = json.getInt("level");
                    break;
                case "chat":
                    events.onShowChat(json.optString("msg"), json.optString("tmsg"));
                    break;
                case "private":
                    events.onPrivateChat(json.getInt("subType"), json.optString("msg"));
                    break;
                case "like":
                    // A like reuses the icon event with type 0 and the content "like".
                    events.onShowIcon(0, "like", null);
                    break;
                case "icon":
                    String content = json.isNull("content") ? null : json.getString("content");
                    // The emoticon content is passed both as the content and as the item id.
                    events.onShowIcon(json.getInt("id"), content, content);
                    break;
                case "gift":
                    int value;
                    // The sender sends the value as a string: "25" becomes 25, while "abc", "" or
                    // a missing value becomes 0.
                    try {
                        value = Integer.parseInt(json.optString("value"));
                    } catch (NumberFormatException e) {
                        value = 0;
                    }
                    events.onRecieveGift(json.getString("code"), value);
                    break;
                default:
                    CustomLog.w(TAG, "Unknown data channel message : " + text);
                    break;
            }
        } catch (JSONException e) {
            CustomLog.e(TAG, "Bad data channel message : " + text);
        }
    }

    /**
     * The error is logged at once on the calling thread, but latching happens on the executor.
     * Only the first error of a call reaches the listener; later ones are logged only.
     */
    private void reportError(final String errorMessage, final boolean isFatal) {
        CustomLog.e(TAG, "Peer connection error: " + errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    if (events != null) events.onPeerConnectionError(errorMessage, isFatal);
                }
            }
        });
    }

    /** Watches one data channel; the local one also announces our level when it opens. */
    private class DCObserver implements DataChannel.Observer {
        private final DataChannel channel;
        private final boolean local;

        DCObserver(DataChannel channel, boolean local) {
            this.channel = channel;
            this.local = local;
        }

        @Override
        public void onStateChange() {
            final DataChannel.State state = channel.state();
            CustomLog.d(TAG, "Data channel " + channel.label() + " (" + (local ? "local" : "remote") + ") : " + state);
            // Only the local channel announces, and it announces the ordinal of the last level,
            // which is 2 with the three current levels.
            if (local && state == DataChannel.State.OPEN) {
                DataChannelParameters.ChannelLevel[] levels = DataChannelParameters.ChannelLevel.values();
                sendData(message("level", "level", levels[levels.length - 1].ordinal()));
            } else if (!local && state == DataChannel.State.OPEN && remoteLevel < 0) {
                // A peer that never announces a level still takes chat.
                remoteLevel = DataChannelParameters.ChannelLevel.CHAT.ordinal();
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // Binary messages are dropped without a log.
            if (buffer.binary) return;
            ByteBuffer data = buffer.data;
            // The bytes are copied out on the callback thread and only the decoded string is
            // handed to the executor.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            final String text = new String(bytes, StandardCharsets.UTF_8);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onDataMessage(text);
                }
            });
        }
    }

    /**
     * Every callback except onDataChannel moves to the executor before touching state or the
     * listener.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // On Wi-Fi, each local candidate's SDP line is also passed to NatHelper before
                    // it is signalled.
                    if (appContext != null && Utils.isWifiConnected(appContext)) {
                        NatHelper.getInstance().addCandidate(candidate.sdp);
                    }
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidatesRemoved(candidates);
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    CustomLog.d(TAG, "IceConnectionState: " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.", true);
                    }
                }
            });
        }

        @Override
        public void onDataChannel(final DataChannel channel) {
            // The peer's channel gets an observer but is not stored, so messages arrive on both
            // channels while sends go only over the local one.
            channel.registerObserver(new DCObserver(channel, false));
        }
    }

    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // A second description created in the same call is refused as an error; localSdp is
            // cleared only by createPeerConnectionFactory.
            if (localSdp != null) {
                reportError("Multiple SDP create.", false);
                return;
            }
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null && !isError) {
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        /**
         * The offering side signals its offer once it is set and takes candidates after the
         * answer; the answering side signals its answer once it is set.
         */
        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) return;
                    // On the answering side, setting the offer as the remote description leaves
                    // localSet false, so nothing happens and candidates stay queued until the
                    // answer has been set.
                    boolean localSet = peerConnection.getLocalDescription() != null;
                    boolean remoteSet = peerConnection.getRemoteDescription() != null;
                    if (isInitiator) {
                        if (!remoteSet) {
                            events.onLocalDescription(localSdp);
                        } else {
                            drainCandidates();
                        }
                    } else if (localSet) {
                        events.onLocalDescription(localSdp);
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures to create or set a description are reported as non-fatal errors, and they
            // stop any further offer, answer or candidate work for the call.
            reportError("createSDP error: " + error, false);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error, false);
        }
    }
}
