/*
 * Runs one direct video call for either side and returns a result code to the screen that started
 * it. onCreate reads the intent and wires the views, then startCall picks a path once camera and
 * microphone are granted: the caller pays if needed and dial asks the signalling client for a
 * room, while the called side joins roomId through acceptCall, directly or from the incoming
 * dialog. Signalling and peer-connection callbacks are posted to the UI thread before they touch
 * state; there they build the peer connection, pass descriptions and candidates on, and end the
 * call. Ending paths meet in endCall, which the isEnding flag lets run once, and onDestroy
 * releases the media itself when endCall never ran. The static sCurrent lets the static dialog
 * handlers reach the running screen.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.quavonex.videocalllivechat.Adapter.MatchingChatListAdapter;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.PaymentCallDialog;
import com.quavonex.videocalllivechat.Interface.AppRTCClient;
import com.quavonex.videocalllivechat.Interface.ProxyRenderer;
import com.quavonex.videocalllivechat.Manager.DirectCallBridgeManger;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.quavonex.videocalllivechat.WebRTC.AppRTCAudioManager;
import com.quavonex.videocalllivechat.WebRTC.PeerConnectionClient;
import com.quavonex.videocalllivechat.WebRTC.WebSocketRTCClient;

import org.apache.commons.lang3.StringUtils;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The friend / host video-call screen, shown with the call layout.
 * <p>
 * "type" "Caller": asks the signalling server for a room with userCallNumber, rings that user over
 * XMPP with the room id and waits in the room for the answer. A paid call (payDirectCallTokenId)
 * is paid first, or at the first remote frame when isPaymentWhenVideoRecv.
 * "type" "Reciever": asks whether to take the call in roomId (unless alreadyAccept is "1");
 * taking it joins the room and makes the offer, declining sends the XMPP reject.
 * While a call runs, the intent comes again with an int "type": 906 (another call, to switch to)
 * or 904 (a friend request with its message).
 * <p>
 * Results: RESULT_DIRECT_END after a connected call, RESULT_DIRECT_RESTART to take the new call,
 * RESULT_DIRECT_NOT_ENOUGH_TOKEN when the call cannot be paid, RESULT_DIRECT_NOTHING otherwise.
 */
public class DirectCallActivity extends BaseActivity implements AppRTCClient.SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "DIRECTCALL";
    private static final String TYPE_CALLER = "Caller";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_CALL_PERMISSION = 910;
    /**
     * Command code written to the direct-call history when the caller calls off a call before it
     * connects.
     */
    private static final int COMMAND_CANCEL = 15;
    /**
     * Command code written to the history, with the call length, when a connected call ends.
     */
    private static final int COMMAND_CONNECTED = 17;

    /**
     * Callbacks from DirectCallBridgeManger about the other side's XMPP messages; this screen
     * registers its own implementation in onCreate and removes it in onDestroy.
     */
    public interface DirectCallListener {
        /** The called user declined. */
        void onReject();

        /** The caller gave up on the call in this room. */
        void onCancel(String roomId);
    }

    /** The running call screen, for the static dialog and listener bridges below. */
    private static DirectCallActivity sCurrent;

    /**
     * True only for the "Caller" type; every other start string is treated as the called side.
     */
    private boolean isCaller;
    /**
     * The other user's number: who is rung when calling, and the name and history key on both
     * sides.
     */
    private String userCallNumber;
    private String languageCode;
    /**
     * On the called side it comes from the intent; on the caller it stays null until
     * onDirectRoomCallback stores the room the server made, so notifyCancel has nothing to cancel
     * before then.
     */
    private String roomId;
    private boolean alreadyAccept;
    /**
     * Non-null means the call is paid with this token; null means free, which also sets the free
     * flag sent with the ring.
     */
    private String payDirectCallTokenId;
    /**
     * Chooses when the token is charged: false charges before dialing, true charges at the first
     * remote frame.
     */
    private boolean isPaymentWhenVideoRecv;

    /** The called side picked up: its offer reached the caller. */
    private boolean isAnswered;
    /** The first remote frame arrived. */
    private boolean isConnected;
    /**
     * Set once, by endCall or onDestroy; every asynchronous callback checks it so nothing restarts
     * or ends twice after teardown has begun.
     */
    private boolean isEnding;
    /**
     * Wall-clock time of the first remote frame, used by endCall to work out the call length.
     */
    private long connectedTimeMs;

    private WebSocketRTCClient appRtcClient;
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager;
    private EglBase eglBase;
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    /**
     * The peer connection draws into these proxies, not the views, so releaseCall can detach the
     * views by clearing the targets before the views are released.
     */
    private final ProxyRenderer localProxyRenderer = new ProxyRenderer();
    private final ProxyRenderer remoteProxyRenderer = new ProxyRenderer();
    private VideoCapturer videoCapturer;

    /**
     * Ignores messages that do not fit this side's state, so a late or stray reject or cancel
     * cannot end the wrong call.
     */
    private final DirectCallListener directCallListener = new DirectCallListener() {
        @Override
        public void onReject() {
            // A reject counts only while the caller is still ringing; once the called side's offer
            // has arrived the call is already under way.
            if (isCaller && !isAnswered) {
                Utils.showSimpleToast(DirectCallActivity.this, R.string.LN_FRIEND_DIRECTCALL_REJECT);
                endCall(RESULT_DIRECT_NOTHING);
            }
        }

        @Override
        public void onCancel(String cancelledRoomId) {
            // A null room id matches any call, so a cancel stored without a room still ends this
            // ringing screen.
            if (!isCaller && !isConnected && (cancelledRoomId == null || cancelledRoomId.equals(roomId))) {
                Utils.showSimpleToast(DirectCallActivity.this, R.string.LN_FRIEND_DIRECTCALL_CANCEL);
                endCall(RESULT_DIRECT_NOTHING);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before calling super.onCreate, so it is already set while the base class's onCreate
        // runs.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);

        // Only "Caller" and "Reciever" start a call; the int forms are for a running one.
        String type = getIntent().getStringExtra("type");
        if (type == null) {
            finish();
            return;
        }
        // The layout and sCurrent are set only after the type check, so an intent without a start
        // type leaves no screen registered.
        setContentView(R.layout.fragment_call);
        sCurrent = this;

        isCaller = TYPE_CALLER.equals(type);
        userCallNumber = getIntent().getStringExtra("userCallNumber");
        languageCode = getIntent().getStringExtra("languageCode");
        roomId = getIntent().getStringExtra("roomId");
        // Only the exact string "1" counts; any other value, or none, shows the incoming dialog.
        alreadyAccept = "1".equals(getIntent().getStringExtra("alreadyAccept"));
        payDirectCallTokenId = getIntent().getStringExtra("payDirectCallTokenId");
        isPaymentWhenVideoRecv = getIntent().getBooleanExtra("isPaymentWhenVideoRecv", false);
        CustomLog.d(TAG, "onCreate : " + type + " , " + userCallNumber + " , " + roomId);

        // Registered before any call starts, so a reject or cancel that arrives while permissions
        // are being asked is still delivered.
        DirectCallBridgeManger.addDirectListener(directCallListener);
        initComponent();

        // A cancel that came before this screen registered its listener was kept for it.
        if (!isCaller && DataCash.getInstance().isDataInserted("DirectCallCancel")) {
            // The cached value is removed as it is read, so the same cancel cannot end a later
            // call.
            String cancelledRoomId = DataCash.getInstance().getAndRemove("DirectCallCancel");
            directCallListener.onCancel(cancelledRoomId);
            // When the stored cancel matched this call, endCall has already finished the screen;
            // returning skips the permission request and startCall.
            if (isEnding) return;
        }

        // Collects only the permissions not yet granted, so a user who granted one earlier is
        // asked just for the other.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            startCall();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CALL_PERMISSION);
        }
    }

    private void initComponent() {
        // Shows the stored user name when the number is in the local database, and the bare number
        // otherwise.
        UserInfo user = DBHelper.getInstance().getUser(userCallNumber);
        ((TextView) findViewById(R.id.progress_name)).setText(user != null ? user.getUserName() : userCallNumber);
        findViewById(R.id.include_progress_view).setVisibility(View.VISIBLE);

        // One EGL context shared by both renderers and handed to createPeerConnection; releaseCall
        // frees it after them.
        eglBase = EglBase.create();
        localRender = findViewById(R.id.local_video_view);
        localRender.init(eglBase.getEglBaseContext(), null);
        localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // The local view is mirrored when the front camera is in use, matching what switchCamera
        // sets after a switch.
        localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Draws the small local view above the full-screen remote one, since both are
        // SurfaceViews.
        localRender.setZOrderMediaOverlay(true);
        remoteRender = findViewById(R.id.remote_video_view);
        // The first remote frame is the only signal that marks the call connected; it arrives off
        // the UI thread and is posted back.
        remoteRender.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRemoteVideoStarted();
                    }
                });
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });
        remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localProxyRenderer.setTarget(localRender);
        remoteProxyRenderer.setTarget(remoteRender);

        findViewById(R.id.btn_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        findViewById(R.id.btn_camera_direction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera switching goes through the base class's onClickCameraChange, which runs
                // switchCamera only when its done listener is called.
                onClickCameraChange(2, new DoneListener() {
                    @Override
                    public void done() {
                        switchCamera();
                    }
                }, DirectCallDoneListener.INSTANCE);
            }
        });
        final MatchingChatListAdapter chatListAdapter = new MatchingChatListAdapter(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.matchingChatList));
        ListView chatListView = findViewById(R.id.chatting_list);
        chatListView.setAdapter(chatListAdapter);
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
                // Returns -1 for an entry without a phrase, and such an entry sends nothing.
                int stringId = chatListAdapter.getChatId(position);
                // Checked first, so with no peer connection yet or a data channel below chat level
                // the user gets the not-supported dialog and nothing is sent.
                if (peerConnectionClient == null || !peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.CHAT)) {
                    dataChannelNotAvailable();
                } else if (position == 0) {
                    findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.call_chat_edit_text).requestFocus();
                } else if (stringId != -1) {
                    // The partner gets the phrase from the resources of their own language, as in a random call.
                    String translated = languageCode == null ? "" : Utils.getLocalizedResources(DirectCallActivity.this, new Locale(languageCode)).getString(stringId);
                    peerConnectionClient.sendChat(getString(stringId), translated);
                }
            }
        });
        // Typed text goes out as it is; the partner's app shows it as it shows the phrases.
        findViewById(R.id.btn_send_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.call_chat_edit_text);
                String msg = editText.getText().toString();
                // Blank or whitespace-only text is dropped and the box stays open.
                if (msg.trim().isEmpty() || peerConnectionClient == null) return;
                peerConnectionClient.sendChat(msg, "");
                editText.setText("");
                findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
            }
        });
        // The random call's controls that a direct call has no use for.
        for (int id : new int[]{R.id.report_btn, R.id.btn_like, R.id.translate_switch, R.id.btn_wizard,
                R.id.btn_emoticon, R.id.btn_add_user, R.id.btn_private_chat, R.id.swipe_text, R.id.progress_pass}) {
            // These controls belong to the shared call layout; a direct call hides them once,
            // here.
            findViewById(id).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.chatting_list_container).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.speaker_mute_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means the speaker is muted, so remote audio is enabled when the switch
                // is not selected.
                v.setSelected(!v.isSelected());
                if (peerConnectionClient != null) {
                    peerConnectionClient.setRemoteAudioEnabled(!v.isSelected());
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted; the screen then stays open without
        // starting the call, and the user can still leave with back or the end button.
        if (requestCode != REQUEST_CALL_PERMISSION || isEnding || grantResults.length == 0) return;
        for (int i = 0; i < permissions.length; i++) {
            // The first permission refused ends the call; any refused permission other than the
            // camera shows the microphone text.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Utils.showSimpleToast(this, Manifest.permission.CAMERA.equals(permissions[i])
                        ? R.string.LN_CALL_AUTH_CAM : R.string.LN_CALL_AUTH_MIC);
                // hangUp chooses how to leave: the caller has not dialed yet, so nothing is sent,
                // while the called side has not joined, so the call is declined.
                hangUp();
                return;
            }
        }
        startCall();
    }

    private void startCall() {
        // The capturer is made before any path starts, so it is ready for createPeerConnection in
        // onConnectedToRoom.
        videoCapturer = Utils.createCameraCapturer(new Camera1Enumerator(false), new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                CustomLog.e(TAG, "onCameraError : " + s);
                Utils.showSimpleToast(DirectCallActivity.this, getString(R.string.LN_RETRY_MEMORY));
            }

            @Override
            public void onCameraDisconnected() {
            }

            @Override
            public void onCameraFreezed(String s) {
            }

            @Override
            public void onCameraOpening(String s) {
            }

            @Override
            public void onFirstFrameAvailable() {
            }

            @Override
            public void onCameraClosed() {
            }
        });
        // Built once here and reused in onConnectedToRoom and onLocalDescription; bitrates and
        // codecs come from the app's default string resources.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(true, false, false,
                0, 0, 0, Integer.parseInt(getString(R.string.pref_startvideobitratevalue_default)),
                getString(R.string.pref_videocodec_default), false, false,
                Integer.parseInt(getString(R.string.pref_startaudiobitratevalue_default)),
                getString(R.string.pref_audiocodec_default), false, false, false, false, false, false,
                false, false, false, new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, 25));   // as a random call's: chat

        // Four paths: pay then dial, dial at once (free, or charged later at the first frame),
        // join a call accepted elsewhere, or ask the user first.
        if (isCaller) {
            if (payDirectCallTokenId != null && !isPaymentWhenVideoRecv) {
                payCall(new DoneListener() {
                    @Override
                    public void done() {
                        dial();
                    }
                });
            } else {
                dial();
            }
        } else if (alreadyAccept) {
            acceptCall();
        } else {
            showIncomingCallDialog();
        }
    }

    /** Charges the call's token; a refusal ends the call as not paid. */
    private void payCall(final DoneListener paidListener) {
        // useToken is the base class's charge; its answer may come after the user has left the
        // screen.
        useToken(payDirectCallTokenId, new CheckListener() {
            @Override
            public void check(boolean isSuccess) {
                // The user may have hung up while the charge was pending; nothing more is done
                // then.
                if (isEnding) return;
                if (isSuccess) {
                    paidListener.done();
                } else {
                    endCall(RESULT_DIRECT_NOT_ENOUGH_TOKEN);
                }
            }
        });
    }

    private void dial() {
        // The caller gives the signalling client the other user's number; the room id comes back
        // later in onDirectRoomCallback.
        appRtcClient = new WebSocketRTCClient(this);
        appRtcClient.directCallId = userCallNumber;
        appRtcClient.connectToRoom();
    }

    private void acceptCall() {
        appRtcClient = new WebSocketRTCClient(this);
        // The called side gives the room it was rung with, and the signalling client joins it
        // directly.
        appRtcClient.directRoomId = roomId;
        appRtcClient.connectToRoom();
    }

    private void showIncomingCallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its accept or decline button, or when
        // the screen finishes.
        builder.setCancelable(false);
        builder.setTitle(((TextView) findViewById(R.id.progress_name)).getText());
        builder.setPositiveButton(getString(R.string.LN_ACCEPT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A cancel may have ended the screen while the dialog was open; both buttons then
                // do nothing.
                if (!isEnding) acceptCall();
            }
        });
        builder.setNegativeButton(getString(R.string.LN_DENY), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isEnding) rejectCall();
            }
        });
        builder.create().show();
    }

    private void rejectCall() {
        // Tells the caller over XMPP that the call was declined, before this screen ends.
        DirectCallBridgeManger.sendRejectDirectCallMessage(this);
        endCall(RESULT_DIRECT_NOTHING);
    }

    /** The end button and back: ends, cancels or declines, whatever the call has reached. */
    private void hangUp() {
        // Example: a called user who presses back while the incoming dialog is open has no
        // appRtcClient yet, so the call is declined; once joined but not connected it just ends
        // with RESULT_DIRECT_NOTHING.
        if (isConnected) {
            endCall(RESULT_DIRECT_END);
        } else if (isCaller && !isAnswered) {
            cancelCall();
        } else if (!isCaller && appRtcClient == null) {
            rejectCall();
        } else {
            endCall(RESULT_DIRECT_NOTHING);
        }
    }

    /** The caller gives up before an answer. */
    private void cancelCall() {
        notifyCancel();
        endCall(RESULT_DIRECT_NOTHING);
    }

    /** Tells the user being rung that the call is off, and keeps it in the history. */
    private void notifyCancel() {
        // Before the server gave a room, the other user was never rung, so no message and no
        // history row are written.
        if (roomId != null) {
            // The cancel text is taken from the resources of the other user's language when that
            // is known.
            Resources res = languageCode == null ? getResources()
                    : Utils.getLocalizedResources(this, new Locale(languageCode));
            // Sent as a direct-call message of the cancel subtype, carrying the room so the
            // receiver can match it against the call it shows.
            ChatXMPP.getInstance().sendDirectCallMsg(userCallNumber,
                    ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(), roomId,
                    res.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL), 1);
            DBHelper.getInstance().insertDirectCallHistory(userCallNumber, roomId, COMMAND_CANCEL, now(), false);
        }
    }

    @Override
    public void onBackPressed() {
        hangUp();
    }

    private void switchCamera() {
        // With no capturer, which can happen before permissions are granted, there is nothing to
        // switch.
        if (videoCapturer == null) {
            Utils.showSimpleToast(this, R.string.LN_RETRY);
            return;
        }
        Utils.switchCameraDirection(videoCapturer, new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // The switch result arrives off the UI thread; the mirror is set on the UI thread
                // and skipped if the view is gone.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localRender != null) localRender.setMirror(isFrontCamera);
                    }
                });
            }

            @Override
            public void onCameraSwitchError(String error) {
                CustomLog.e(TAG, "onCameraSwitchError : " + error);
            }
        });
    }

    private void onRemoteVideoStarted() {
        // Runs once per call; later first-frame events or those after teardown are ignored.
        if (isConnected || isEnding) return;
        isConnected = true;
        connectedTimeMs = System.currentTimeMillis();
        // Stops the signalling client's waiting timer, so a call that has connected is not timed
        // out.
        if (appRtcClient != null) appRtcClient.stopWaitingTimer();
        findViewById(R.id.include_progress_view).setVisibility(View.GONE);
        findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);
        // The deferred charge for a call paid at the first frame; if it fails, payCall ends the
        // call with RESULT_DIRECT_NOT_ENOUGH_TOKEN, and since isConnected is already true the call
        // is still recorded.
        if (isCaller && payDirectCallTokenId != null && isPaymentWhenVideoRecv) {
            payCall(new DoneListener() {
                @Override
                public void done() {
                }
            });
        }
    }

    /**
     * Leaves the room, releases the media and returns resultCode. A connected call is kept in
     * the direct-call history with its length.
     */
    private void endCall(int resultCode) {
        // Makes every later call a no-op, so racing end paths return one result and release once.
        if (isEnding) return;
        isEnding = true;
        CustomLog.d(TAG, "endCall : " + resultCode);
        if (isConnected) {
            // Example: 125 seconds connected gives "02:05"; minutes are not wrapped into hours, so
            // 3725 seconds gives "62:05".
            long seconds = (System.currentTimeMillis() - connectedTimeMs) / 1000;
            String length = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
            // The last argument is true on the called side and false for the caller.
            DBHelper.getInstance().insertDirectCallHistory(userCallNumber, roomId, COMMAND_CONNECTED, now(), length, !isCaller);
        }
        // Media is released before setResult and finish, so the next screen starts with the camera
        // and peer connection already freed.
        releaseCall();
        setResult(resultCode);
        finish();
    }

    private void releaseCall() {
        // Each resource is released and nulled, so a second release, through onDestroy, skips what
        // is already gone.
        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
            appRtcClient = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        // The proxies are detached before the views are released, so the peer connection can no
        // longer reach the released views through them.
        localProxyRenderer.setTarget(null);
        remoteProxyRenderer.setTarget(null);
        if (localRender != null) localRender.release();
        if (remoteRender != null) remoteRender.release();
        // stopCapture may be interrupted; the exception is only printed and dispose still runs.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        // Released after the renderers that were initialised with its context.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    private static String now() {
        // Local time in the device's default locale and zone, the form stored in the history rows.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @Override
    public void onDestroy() {
        // Reached without endCall when the screen is destroyed some other way; media is freed but
        // no result or history is written.
        if (!isEnding) {
            isEnding = true;
            releaseCall();
        }
        // A newer call screen may have registered its own listener already; only this screen's
        // listener is removed.
        if (DirectCallBridgeManger.directCallListenere == directCallListener) {
            DirectCallBridgeManger.removeDirectListener();
        }
        // Cleared only when it still points here, so a newer screen stays reachable from the
        // static handlers.
        if (sCurrent == this) sCurrent = null;
        super.onDestroy();
    }

    /** The running call is told of another call (906) or of a friend request (904). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing int type reads as 0 and matches neither case, so the intent is ignored.
        int type = intent.getIntExtra("type", 0);
        if (type == MESSAGE_DIRECT_CALL) {
            showNewCallRequestDialog(intent.getStringExtra("userCallNumber"), intent.getStringExtra("msg"),
                    intent.getStringExtra("free"));
        } else if (type == MESSAGE_CHAT) {
            showFriendRequestDialog(intent.getStringExtra("userCallNumber"), intent.getStringExtra("msg"));
        }
    }

    private void showNewCallRequestDialog(String callerNumber, String msg, String free) {
        // A paid call to a host goes to the payment dialog instead of the plain confirm dialog.
        if (DirectCallBridgeManger.isRecvPaymentCall(free) && ArgoConstants.amIHost()) {
            new PaymentCallDialog(this, DirectCallNewCallRequestDoneListener.INSTANCE, new DoneListener() {
                @Override
                public void done() {
                    rejectNewCall();
                }
            }).show();
            return;
        }
        // Not cancelable, so the user must confirm or decline the new call.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), DirectCallNewCallRequestAcceptListener.INSTANCE);
        builder.setNegativeButton(getString(R.string.LN_CANCEL), DirectCallNewCallRequestClickListener.INSTANCE);
        builder.setMessage(msg);
        // The title is set only when the caller is known locally; otherwise the dialog shows just
        // the message.
        UserInfo user = DBHelper.getInstance().getUser(callerNumber);
        if (user != null) {
            builder.setTitle(user.getUserName());
        }
        builder.create().show();
    }

    private void showFriendRequestDialog(String callNumber, String msg) {
        final UserInfo user = DBHelper.getInstance().getUser(callNumber);
        // A request from a user not in the local database shows no dialog.
        if (user == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // Accepting approves the request through the base class's addRequestApproval; the running
        // call is not touched.
        builder.setPositiveButton(getString(R.string.LN_ACCEPT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addRequestApproval(user, false, null);
            }
        });
        builder.setNegativeButton(getString(R.string.LN_CANCEL), DirectCallFriendRequestClickListener.INSTANCE);
        builder.setMessage(msg + "\n" + getString(R.string.LN_FRIEND_ACCEPT));
        builder.create().show();
    }

    /** Ends this call for the new one; a user still being rung is told the call is off. */
    private static void acceptNewCall() {
        DirectCallActivity activity = sCurrent;
        // Nothing to do once the screen is gone or already ending.
        if (activity == null || activity.isEnding) return;
        // A user still being rung would otherwise keep ringing for a call nobody waits in.
        if (activity.isCaller && !activity.isAnswered) {
            activity.notifyCancel();
        }
        // RESULT_DIRECT_RESTART tells the starting screen to take the new call.
        activity.endCall(RESULT_DIRECT_RESTART);
    }

    private static void rejectNewCall() {
        // The reject is sent only while a call screen exists to send it from.
        if (sCurrent != null) {
            DirectCallBridgeManger.sendRejectDirectCallMessage(sCurrent);
        }
    }

    // ---------------------------------------------------------------- dialog and listener bridges

    /** Camera change promotion billed: nothing more to do here. */
    public static void onCameraChangeBilled() {
    }

    /** OK on "not supported by the other side": the dialog closes. */
    public static void onDataChannelNotAvailableOk(DialogInterface dialog, int which) {
    }

    /** Cancel on a friend request: the dialog closes, the request stays. */
    public static void onFriendRequestCancel(DialogInterface dialog, int which) {
    }

    /** A paid new call taken in the payment dialog counts as already accepted, then switched to. */
    public static void acceptPaidNewCall() {
        // The map stored under this key gets alreadyAccept set to "1", the value onCreate takes to
        // mean accepted; with no map stored the call is still switched to.
        HashMap<String, String> callInfo = DataCash.getInstance().get(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL);
        if (callInfo != null) {
            callInfo.put("alreadyAccept", "1");
        }
        acceptNewCall();
    }

    /** The new call is declined. */
    public static void onNewCallRequestReject(DialogInterface dialog, int which) {
        rejectNewCall();
    }

    /** The new call is taken. */
    public static void onNewCallRequestAccept(DialogInterface dialog, int which) {
        acceptNewCall();
    }

    /** A gift was paid for and sent to the other side. */
    public static void onGiftSent(String giftID) {
        CustomLog.d(TAG, "gift sent : " + giftID);
    }

    // ---------------------------------------------------------------- AppRTCClient.SignalingEvents

    /** The caller's room: the called user is rung with it and the caller waits in it. */
    @Override
    public void onDirectRoomCallback(final String newRoomId, String remoteCallUrl, String remoteUserID) {
        // Posted to the UI thread; the checks there drop a room that arrives after the call ended.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEnding || appRtcClient == null) return;
                roomId = newRoomId;
                // The ring carries the caller's name and a free flag: 1 when no token id is set, 0
                // for a paid call.
                ChatXMPP.getInstance().sendDirectCallMsg(userCallNumber,
                        ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal(), roomId,
                        ArgoConstants.MY_USER_INFO.getUserName(), payDirectCallTokenId == null ? 1 : 0);
                // Only after the ring is sent is the signalling client told to go on waiting in
                // this room for the other user.
                appRtcClient.onProgressDone(roomId, userCallNumber);
            }
        });
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A room reached after the call ended builds nothing.
                if (isEnding) return;
                // Stored before peerConnectionClient is set, so later callbacks that see a peer
                // connection can rely on the signalling parameters being present.
                signalingParameters = params;
                audioManager = AppRTCAudioManager.create(DirectCallActivity.this);
                // Audio routing starts when the room is joined, not at screen start.
                audioManager.start(DirectCallAudioDeviceListener.INSTANCE);

                peerConnectionClient = PeerConnectionClient.getInstance();
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                // The ignore mask is set only when on Wi-Fi and must be in place before the
                // factory is created on the next lines.
                options.networkIgnoreMask = Utils.isWifiConnected(DirectCallActivity.this) ? 4 : 0;
                peerConnectionClient.setPeerConnectionFactoryOptions(options);
                peerConnectionClient.createPeerConnectionFactory(DirectCallActivity.this, null, peerConnectionParameters, DirectCallActivity.this);
                // Local video goes to the local proxy and the single remote stream to the remote
                // proxy; the capturer made in startCall feeds it.
                peerConnectionClient.createPeerConnection(eglBase, localProxyRenderer,
                        Collections.singletonList(remoteProxyRenderer), videoCapturer, params);
                // Only the initiator makes the offer; the other side waits for it in
                // onRemoteDescription.
                if (params.initiator) {
                    peerConnectionClient.createOffer();
                }
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Descriptions that arrive before the peer connection exists, or after release,
                // are dropped.
                if (peerConnectionClient == null) return;
                peerConnectionClient.setRemoteDescription(sdp);
                // The non-initiator is the side that receives an offer; here that marks the call
                // answered, which stops onReject, hangUp and onMatchingTimeout from treating it as
                // still ringing.
                if (!signalingParameters.initiator) {
                    // The called side's offer: the call is answered and stops ringing.
                    isAnswered = true;
                    if (appRtcClient != null) appRtcClient.stopWaitingTimer();
                    // The answer is made after the remote offer is set; it is sent in
                    // onLocalDescription.
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Candidates are dropped when no peer connection exists yet or any longer.
                if (peerConnectionClient != null) peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient != null) peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    /** The other side left the room. */
    @Override
    public void onChannelClose() {
        // The other side leaving ends the call without an error toast; the result depends on
        // whether video ever arrived.
        endCallOnUiThread(false);
    }

    @Override
    public void onChannelError(String description) {
        CustomLog.e(TAG, "onChannelError : " + description);
        endCallOnUiThread(true);
    }

    /** Nobody answered in time. */
    @Override
    public void onMatchingTimeout() {
        // Runs on the UI thread, where isEnding and isAnswered are changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a caller still ringing gives up; a connected or answered call and the
                // called side ignore the timeout.
                if (!isEnding && isCaller && !isAnswered) cancelCall();
            }
        });
    }

    @Override
    public void onUserFind(boolean initiator, String partnerCallNumber, String room) {
        // Random matching does not apply here, so the event is only logged.
        CustomLog.w(TAG, "onUserFind in a direct call : " + room);
    }

    /**
     * Treated like the other side leaving.
     */
    @Override
    public void onPassUser() {
        endCallOnUiThread(false);
    }

    @Override
    public void invalideRoom() {
        // A room the server rejects ends the call with an error toast.
        endCallOnUiThread(true);
    }

    @Override
    public void onRecommendVideoList(String recommendVideoJson) {
    }

    /**
     * The shared way signalling and peer errors end the call from any thread.
     */
    private void endCallOnUiThread(final boolean isError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A late error after the call ended does nothing, not even the toast.
                if (isEnding) return;
                if (isError) Utils.showSimpleToast(DirectCallActivity.this, R.string.LN_RETRY);
                // RESULT_DIRECT_END only when the first remote frame had arrived, otherwise
                // RESULT_DIRECT_NOTHING.
                endCall(isConnected ? RESULT_DIRECT_END : RESULT_DIRECT_NOTHING);
            }
        });
    }

    // ---------------------------------------------------------------- PeerConnectionEvents

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With the client gone or no room joined, the description has nowhere to go.
                if (appRtcClient == null || signalingParameters == null) return;
                // The initiator's description is the offer and the other side's the answer,
                // matching who called createOffer or createAnswer.
                if (signalingParameters.initiator) {
                    appRtcClient.sendOfferSdp(sdp);
                } else {
                    appRtcClient.sendAnswerSdp(sdp);
                }
                // A bitrate cap is applied only when a positive one is configured, after the
                // description is sent.
                if (peerConnectionParameters.videoMaxBitrate > 0 && peerConnectionClient != null) {
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Local candidates are sent as they are found, after a release they are dropped.
                if (appRtcClient != null) appRtcClient.sendLocalIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) appRtcClient.sendLocalIceCandidateRemovals(candidates);
            }
        });
    }

    /**
     * Connection state is only logged; the call counts as connected at the first rendered remote
     * frame instead.
     */
    @Override
    public void onIceConnected() {
        CustomLog.d(TAG, "onIceConnected");
    }

    @Override
    public void onIceDisconnected() {
        CustomLog.d(TAG, "onIceDisconnected");
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description, boolean isFatalError) {
        // Every peer-connection error ends the call, whether or not it is fatal.
        CustomLog.e(TAG, "onPeerConnectionError : " + description);
        endCallOnUiThread(true);
    }

    @Override
    public void onPeerConnectionCreated() {
    }

    @Override
    public void onShowChat(final String originMessage, final String translatedMessage) {
        // Received chat is shown on the UI thread; the translated text wins unless it is empty.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.call_recv_chat_up)).setText(StringUtils.isEmpty(translatedMessage) ? originMessage : translatedMessage);
                findViewById(R.id.call_recv_chat_container).setVisibility(View.VISIBLE);
            }
        });
    }

    /** The other side's app can't take chat over the data channel. */
    private void dataChannelNotAvailable() {
        // Closing the dialog does nothing else; its button handler is a static bridge.
        new AlertDialog.Builder(this).setMessage(getString(R.string.LN_CALL_NOT_SUPPORT))
                .setPositiveButton(getString(R.string.LN_CONFIRM), DirectCallDataChannelClickListener.INSTANCE).show();
    }

    @Override
    public void onShowIcon(int type, String content, String itemId) {
    }

    @Override
    public void onPrivateChat(int type, String message) {
    }

    @Override
    public void onRecieveGift(String whereUseCode, int value) {
    }
}
