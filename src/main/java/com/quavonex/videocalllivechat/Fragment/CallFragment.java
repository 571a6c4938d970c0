/*
 * Runs one page of a paged random video-call screen. It builds the call UI once per fragment and
 * receives call events from the parent pager: preparing a match, the peer's info and profile
 * bytes, room connected, rematch, disconnect, timeout, chat, icons and private-chat requests. Most
 * UI work is funnelled through the main-looper handler mHandler, whose steps check the
 * isDisconnecting, isRematch and currentCallNumber flags before touching the call UI. On room
 * connect it lazily creates the WebRTC renderers and capturer, builds the peer connection, then
 * MATCHING_SUCCESS shows the call UI. Chat, like, icon and private-chat messages use the peer data
 * channel when its level allows; friend requests, likes, translation and host reports go through
 * the HTTP API, local database and XMPP; disconnect() releases the renderers and capturer and
 * drops every pending handler message.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Adapter.MatchingChatListAdapter;
import com.quavonex.videocalllivechat.Adapter.WizardTabAdapter;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.LoadingDialog;
import com.quavonex.videocalllivechat.Interface.AppRTCClient;
import com.quavonex.videocalllivechat.Interface.FragmentLifeCycle;
import com.quavonex.videocalllivechat.Interface.ProxyRenderer;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FilterItemElement;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.LikeItModel;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.FlagData;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.Others.ItemContentManager;
import com.quavonex.videocalllivechat.Others.ItemContentManager.FilterType;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.Others.WizardContentData;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.FrescoUtil;
import com.quavonex.videocalllivechat.Utils.GoogleVision.GoogleVisionFace;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.KeyboardHeightObserver;
import com.quavonex.videocalllivechat.Utils.KeyboardHeightProvider;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.quavonex.videocalllivechat.WebRTC.PeerConnectionClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

/**
 * Registered as the parent pager's CallFragmentListener, so the on* callbacks below can arrive
 * from threads other than the main one; that is why they hop onto mHandler or runOnUiThread before
 * touching views. KeyboardHeightObserver is used only while a match is shown: setMatchingScreenUI
 * starts the provider, and onPause and disconnect close it.
 */
public class CallFragment extends BaseFragment implements KeyboardHeightObserver, FragmentLifeCycle, CallPagerFragment.CallFragmentListener {
    private static final String TAG = "CallFragment";

    public static final float[] BAD_OBJECT_DETECT_CONFIDENCE = {0.8f,0.8f,0.8f};
    /**
     * Works with BAD_OBJECT_DETECT_PERIOD in startObjectDetect. The timer fires at 0 s, 1 s, … 10
     * s and captures on ticks 1 to 11. On tick 12, at 11 s, the count exceeds 11 and the timer is
     * cancelled, so one call is checked about 11 times.
     */
    private static final int BAD_OBJECT_DETECT_MAX_COUNT = 11;
    private static final int BAD_OBJECT_DETECT_PERIOD = 1000;   // 1 sec
    /**
     * Passed unchanged to the parent's showWarningDialog together with true when a capture is
     * flagged.
     */
    public static final int BAD_OBJECT_WARNING_TIME = 60;

    public static final String TAG_ARMATCH = "     ARMATCH ";
    public static final String TAG_ARMATCHDETAIL = "     ARMATCHDETAIL ";

    /**
     * What-codes for mHandler. removeMessages and hasMessages match on these values alone, so
     * every code must stay distinct from the others. Nothing enforces that but the numbers
     * themselves.
     */
    private static final int START_LOADING = 1005;
    private static final int STOP_LOADING = 1006;
    private static final int SHOW_PROGRESS = 1007;
    private static final int MATCHING_SUCCESS = 1008;
    private static final int HIDE_CHAT_LAYOUT = 1009;
    private static final int WIZARD_ANIMATION_START = 1012;
    private static final int LIKE_ANIMATION_START = 1013;
    private static final int ANIMATION_STOP = 1014;
    private static final int LIKE_CHANGED = 1015;
    private static final int TIME_OUT = 1016;
    private static final int PREPARE_CONNECT = 1017;
    private static final int SHOW_LIKE_BTN = 1018;
    private static final int START_RECV_FRAME = 1019;
    private static final int HIDE_UI = 1020;
    private static final int PROCESS_DETECT_FACE = 1021;
    private static final int FACE_DETECTED = 1022;
    private static final int FACE_NOT_DETECTED = 1023;
    private static final int SET_PROFILE = 1001;
    private static final int UPDATE_PROFILE = 1002;
    private static final int STOP_CONNECT = 1004;

    /**
     * Delay in ms between face-detection rounds. detectFace reschedules PROCESS_DETECT_FACE with
     * this delay while isBlurEnabled stays true.
     */
    private static final int DELAY_DETECT_FACE = 1000;

    /**
     * Interval in ms passed to peerConnectionClient.enableStatsEvents once the call is connected.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;   // 1 sec
    /**
     * Static, so it is shared by every CallFragment page. initRTCComponent creates it on first
     * use. Both renderers and createPeerConnection take their EGL context from it.
     */
    public static EglBase rootEglBase;
    private ProgressBar progressBarHided;
    /**
     * Cancelled on disconnect, pass, pause and disconnect press. Set back to null on
     * MATCHING_SUCCESS and in prepareConnect. Every use checks it for null first.
     */
    public ObjectAnimator mProgressAnimation;

    private ImageView mDisconnectBtn;

    /**
     * Stays null until initRTCComponent binds it to local_video_view. disconnect() releases it and
     * sets it back to null, which is why each use here tests it first. Its first rendered frame
     * triggers setLastFilter and startObjectDetect.
     */
    public SurfaceViewRenderer localRender;
    /**
     * Decides in checkTranslate whether an outgoing text goes through translateMessage.
     * setMatchingScreenUI sets it from the peer's language, the translate switch toggles it, and
     * prepareConnect clears it.
     */
    private boolean isTranslateChecked;
    /**
     * Set by showUI and cleared by hideUI. SET_PROFILE and UPDATE_PROFILE only draw the profile
     * preview while it is true; they still write the history records when it is false.
     */
    public boolean isShowUI = false;

    private KeyboardHeightProvider keyboardHeightProvider;
    public SimpleDraweeView wizardDraweeView;
    public RecyclerView wizardRecyclerView;
    /**
     * Mirrors the shared-preference key "lastFilterType". It is compared in the filter tab so that
     * tapping the active filter again does nothing.
     */
    public ItemContentManager.FilterType lastFilterType;
    private MatchingChatListAdapter mChatListAdapter;
    /**
     * Both equal a quarter of the display width and are used as the wizard grid cell size. For
     * example, a 1080 px wide screen gives 270 px cells.
     */
    private int screenWidth, screenHeight;
    /**
     * Static start stamp of the current call, set when the first remote frame arrives.
     * sendHostMatchingResult reads it and then clears it, so each start is reported at most once.
     */
    private static String currentCallStartTime;
    public CallPagerFragment mParent;
    public LoadingDialog mLoadingDialog;
    public ViewGroup mAdvertiseView;
    public ViewGroup mProgressView;
    /**
     * Non-null only while a peer is assigned. setUserInfo and onShowUserInfo set it, and
     * disconnect() nulls it. SET_PROFILE, UPDATE_PROFILE, MATCHING_SUCCESS and SHOW_LIKE_BTN do
     * nothing while it is null.
     */
    public String currentCallNumber;
    private UserInfo mUserInfo;
    /**
     * Raw profile image bytes of the current peer from onUpdateUserProfile. Glide decodes them for
     * the preview, and they are stored in UserImgTable. When it is null, setProfileImage falls
     * back to a gender default.
     */
    public byte[] currentProfile;
    /**
     * Once true, startObjectDetect captures and tryHostProcess stop acting. It is set by either
     * path that accepts a private chat and cleared in onDisconnect.
     */
    public boolean isPrivateChat;

    /**
     * When true, the remote renderer's first frame does not post START_RECV_FRAME.
     * onPressDisconnect and the pass button set it, and prepareConnect clears it for the next
     * match.
     */
    public boolean isAnimationCancel;
    /**
     * The local proxy is the capture sink given to createPeerConnection, and the remote proxy is
     * put in remoteRenderers. setSwappedFeeds points each proxy at a real renderer, so feeds can
     * be retargeted without rebuilding the connection.
     */
    private ProxyRenderer localProxyRenderer = new ProxyRenderer();
    private ProxyRenderer remoteProxyRenderer = new ProxyRenderer();

    private final List<VideoSink> remoteRenderers = new ArrayList<>();
    /**
     * Handed in by onConnectedToRoom. Chat, like, icon and private-chat paths call it without a
     * null check, so they rely on a room having been connected first.
     */
    public PeerConnectionClient peerConnectionClient = null;
    /**
     * Created once by initRTCComponent and reused across matches until disconnect() stops,
     * disposes and nulls it. The camera-switch button shows a retry toast while it is null.
     */
    private VideoCapturer videoCapturer = null;

    /**
     * Set by onReMatch before STOP_CONNECT is queued, so handler steps that run in between skip
     * the old peer. disconnect() clears it as its last step.
     */
    public boolean isRematch;
    private Timer objectDetectTimer;
    /**
     * Read from preferences with true as the default. When false, the wizard panel is never built
     * and showUI skips the data channel buttons.
     */
    private boolean dataChannelEnabled;
    /**
     * onDisconnect sets it and onStartCall clears it. onDisconnect's own guard turns a second
     * disconnect into a no-op.
     */
    public boolean isDisconnecting;
    /**
     * True after a successful face detection. FACE_NOT_DETECTED is only sent after a prior
     * success, and FACE_DETECTED stops the detection loop when it is false, as happens after the
     * blur-off button.
     */
    public boolean isFaceAutoDetected;
    /**
     * Loaded from preferences on each onStartCall. While true, the local preview and data channel
     * buttons stay hidden until a face is found on the remote video.
     */
    public boolean isBlurEnabled;
    /**
     * Set on the remote renderer's first frame and cleared when that renderer is released. Until
     * it is set, showUI keeps the report button hidden and the remote spinner visible.
     */
    public boolean isRecvFrame;
    public SurfaceViewRenderer remoteRender;
    public ViewGroup mAdvertiseSub;
    /**
     * Kept across onCreateView calls, so the layout is inflated once per fragment and re-attached
     * when the pager recreates the view.
     */
    public View mView;

    /**
     * Within this class it only appears in log lines.
     */
    public int index;

    /**
     * The index is written to the field rather than to an arguments Bundle, so an instance the
     * framework recreates on its own starts with 0.
     */
    public static final CallFragment newInstance(int index) {
        CallFragment pageFragment = new CallFragment();
        pageFragment.index = index;
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CustomLog.d(TAG+hashCode(),"ARPAGER onCreateView : "+index);
        // Refreshed on every view creation because the pager can re-attach this fragment.
        mParent = (CallPagerFragment) getParentFragment();
        // Listeners, FLAG_SECURE and the wizard panel are set up only on first inflation. Later
        // calls return the cached view unchanged.
        if(null == mView){
            mView = inflater.inflate(R.layout.fragment_call, container, false);
            mView.setOnTouchListener(null);
            mView.setOnClickListener(null);

            // FLAG_SECURE makes Android exclude the whole activity window from screenshots and
            // from non-secure displays while calls are shown.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
            initComponent();

            dataChannelEnabled = Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true);
            if (dataChannelEnabled) {
                // Without the data channel pref the wizard RecyclerView is never given a layout
                // manager or adapter, and its buttons get no listeners.
                initWizardView();
            }
        }
        return mView;
    }

    /**
     * Wires every call control. Order matters: initAdvertiseView must run before hideUI, because
     * hideUI changes mAdvertiseView and mProgressView, and wizardDraweeView must be looked up
     * before hideUI hides it. PRIVATE_CHAT_STATUS is reset last.
     */
    private void initComponent() {
        CustomLog.e(TAG+hashCode(),hashCode()+" , "+"initComponent");

        initAdvertiseView();
        initBlurOptionView();

        // A tap on empty space closes the canned-chat list, the text input with its keyboard and
        // the wizard panel. It also re-enables paging and brings back the local preview.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                View listContainer = mView.findViewById(R.id.chatting_list_container);
                if(listContainer.getVisibility() == View.VISIBLE) {
                    listContainer.setVisibility(View.GONE);
                }

                View chatContainer = mView.findViewById(R.id.call_chat_text_container);
                if(chatContainer.getVisibility() == View.VISIBLE) {
                    chatContainer.setVisibility(View.GONE);

                    EditText editText = (EditText) mView.findViewById(R.id.call_chat_edit_text);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }

                View wizardContainer = mView.findViewById(R.id.include_wizard_view);
                if(wizardContainer.getVisibility() == View.VISIBLE){
                    wizardContainer.setVisibility(View.GONE);
                    ((CallPagerFragment) getParentFragment()).setSwipeable(true);
                    if(localRender != null) localRender.setVisibility(View.VISIBLE);
                }

                ((CallPagerFragment) getParentFragment()).setSwipeable(true);

                if(localRender != null) localRender.setVisibility(View.VISIBLE);

                changeSendChatHeight(0);
            }
        });

        wizardDraweeView = (SimpleDraweeView) mView.findViewById(R.id.call_content_view);

        // Created here, so START_LOADING and STOP_LOADING can use it without null checks once the
        // view exists.
        mLoadingDialog = new LoadingDialog(getContext());
        mLoadingDialog.setProgressVisibility(false);

        mDisconnectBtn = (ImageView) mView.findViewById(R.id.btn_disconnect);
        mDisconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomLog.v(TAG+CallFragment.this.hashCode(), "disconnect btn pressed");
                onPressDisconnect();
            }
        });

        // The activity switches the camera choice with code 2 first. Its done callback then flips
        // the live capturer. When the switch completes, the local preview is mirrored only if
        // CURRENT_CAMERA_FACING is now the front camera, and the saved filter is re-read.
        mView.findViewById(R.id.btn_camera_direction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onClickCameraChange(2, new BaseActivity.DoneListener() {
                    @Override
                    public final void done() {

                        // There is no capturer before the room connects or after disconnect(), so
                        // the switch is refused with a retry toast.
                        if(videoCapturer == null){
                            Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                            return;
                        }

                        Utils.switchCameraDirection(videoCapturer, new CameraVideoCapturer.CameraSwitchHandler() {
                            @Override
                            public void onCameraSwitchDone(boolean b) {
                                if(localRender != null) {
                                    localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
                                    setLastFilter();
                                }
                            }

                            @Override
                            public void onCameraSwitchError(String s) {

                            }
                        });
                    }
                }, CallFragment::noOp);
            }
        });

        // The page starts with the disconnect button dimmed and the UI in its idle state, showing
        // only the swipe guide text.
        disableDisconnectBtn();
        hideUI();
        mView.findViewById(R.id.swipe_text).setVisibility(View.VISIBLE);

        ((TextView) mView.findViewById(R.id.swipe_text)).setText(getString(R.string.LN_GUIDE_STEP1));

        progressBarHided = (ProgressBar) mView.findViewById(R.id.progress_bar_hided);

        Animation animRotate = AnimationUtils.loadAnimation(getContext(), R.anim.anim_circular);
        animRotate.setInterpolator(new LinearInterpolator());
        ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.progress_bar_circular_loop_always);
        progressBar.startAnimation(animRotate);

        // Canned phrases come from the matchingChatList string array. The adapter maps each row to
        // a string resource through getChatId.
        mChatListAdapter = new MatchingChatListAdapter(getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.matchingChatList));
        ListView chatListView = (ListView) mView.findViewById(R.id.chatting_list);
        chatListView.setAdapter(mChatListAdapter);
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView parent, View view, int position, long id) {
                mView.findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
                // The list is closed first, so it disappears even when the peer's data channel
                // cannot carry chat and the not-supported dialog is shown.
                if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.CHAT)) {
                    dataChannelNotAvailable();
                    return;
                }

                // Row 0 opens free-text input and raises the keyboard. The other rows send a
                // canned phrase at once.
                if (position == 0) {
                    View editContainer = mView.findViewById(R.id.call_chat_text_container);
                    CustomLog.e(TAG+CallFragment.this.hashCode(), "call_chat_text_container visible");
                    editContainer.setVisibility(View.VISIBLE);
                    EditText editText = (EditText) mView.findViewById(R.id.call_chat_edit_text);
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // A -1 from getChatId, or a missing adapter, skips sending entirely, including
                    // the margin reset.
                    int stringId = mChatListAdapter != null ? mChatListAdapter.getChatId(position) : -1;
                    if (stringId != -1) {
                        if (!isDisconnecting && !isRematch && mUserInfo != null) {
                            String chatText = getString(stringId);
                            String translatedText = "";
                            // When the peer's language differs, the phrase is sent twice over. The
                            // translated part is the same string resource resolved in the peer's
                            // locale, and the original part is the adapter's own row text. For the
                            // same language, translatedText stays "".
                            if (ArgoConstants.LANGUAGE_CODE.equals(mUserInfo.getLanguageCode()) == false) {
                                Resources resources = Utils.getLocalizedResources(getContext(), new Locale(mUserInfo.getLanguageCode()));
                                translatedText = resources.getString(stringId);
                                chatText = mChatListAdapter.getItem(position);
                            }
                            if (chatText.trim().equals("") == false) {
                                peerConnectionClient.sendChat(chatText, translatedText);
                                showSenderChatLayout(chatText, translatedText);
                            }
                        }
                        changeSendChatHeight(0);
                    }
                }

            }
        });

        mView.findViewById(R.id.translate_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                view.setSelected(!view.isSelected());
                isTranslateChecked = view.isSelected();
            }
        });

        mView.findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                mView.findViewById(R.id.chatting_list_container).setVisibility(View.VISIBLE);
                // The send bubble is lifted by the list's measured height. That height can still
                // be 0 right after it is made visible, because no layout pass has run yet.
                changeSendChatHeight(mView.findViewById(R.id.chatting_list_container).getMeasuredHeight());
            }
        });

        mView.findViewById(R.id.btn_send_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String msg = ((EditText) mView.findViewById(R.id.call_chat_edit_text)).getText().toString();
                // Ignored while disconnecting, rematching or without a peer. checkTranslate
                // applies its own empty-text check.
                if (isDisconnecting || isRematch || mUserInfo == null) return;
                checkTranslate(msg);
            }
        });

        mView.findViewById(R.id.btn_add_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (isDisconnecting || isRematch || mUserInfo == null) return;

                // The stored relation picks the action. RECV approves their pending request.
                // IGNORE sends a request through addUser(true) with the acceptance wording. The
                // -25535 result calls addUser(false) as a fresh request. Any other status only
                // shows the LN_FRIEND_EXIT_FRIEND toast.
                int friendStatus = DBHelper.getInstance().getFriendRelation(currentCallNumber);
                if (friendStatus == ArgoConstants.FriendRequestSubType.RECV.ordinal()) {
                    addRequestApproval(mUserInfo);
                } else if (friendStatus == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                    addUser(true, mUserInfo);
                } else if (friendStatus == -25535) {
                    addUser(false, mUserInfo);
                } else {
                    Utils.showSimpleToast(getContext(), R.string.LN_FRIEND_EXIT_FRIEND);
                }
            }
        });

        mView.findViewById(R.id.btn_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDisconnecting || isRematch || mUserInfo == null) return;
                // The button is hidden before the request so it cannot be pressed twice. It only
                // comes back through a later SHOW_LIKE_BTN from setMatchingScreenUI.
                mView.findViewById(R.id.btn_like).setVisibility(View.GONE);
                likeItUser(mUserInfo);
            }
        });

        mView.findViewById(R.id.btn_private_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (isDisconnecting || isRematch || mUserInfo == null) return;
                showRequestPrivateChatDialog();
            }
        });

        mView.findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomLog.d(TAG+CallFragment.this.hashCode(), "pressed report_btn currentCallNumber : "+currentCallNumber);

                if(StringUtils.isNotEmpty(currentCallNumber)) {
                    // Disabled until onReportDone or START_RECV_FRAME enables it again, so a
                    // second report cannot start while one is in progress.
                    v.setEnabled(false);
                    report_user(currentCallNumber);
                }
            }
        });

        mView.findViewById(R.id.speaker_mute_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                view.setSelected(!view.isSelected());
                ((CallPagerFragment) getParentFragment()).setSpeakerMute(view.isSelected());
            }
        });

        // Alpha 102 out of 255 gives the chat bubble backgrounds about 40% opacity.
        Drawable upDrawable = getResources().getDrawable(R.drawable.chat_black_64_up);
        upDrawable.setAlpha(102);
        mView.findViewById(R.id.call_recv_chat_container).setBackground(upDrawable);

        Drawable downDrawable = getResources().getDrawable(R.drawable.chat_black_64_down);
        downDrawable.setAlpha(102);
        mView.findViewById(R.id.call_send_chat_container).setBackground(downDrawable);

        // Cleared so that a private-chat status left from an earlier session is not acted on by
        // onMessage.
        ArgoConstants.PRIVATE_CHAT_STATUS = -1;
    }

    /**
     * Cancels the pending first-frame and like-button steps. Setting isAnimationCancel stops a
     * late first remote frame from re-showing the call UI. The loading dialog goes up here and is
     * dismissed when STOP_CONNECT later posts STOP_LOADING. The parent then performs the actual
     * disconnect.
     */
    public void onPressDisconnect() {

        mHandler.removeMessages(START_RECV_FRAME);
        mHandler.removeMessages(SHOW_LIKE_BTN);
        isAnimationCancel = true;
        if (mProgressAnimation != null) mProgressAnimation.cancel();
        if (mLoadingDialog != null) mHandler.sendEmptyMessage(START_LOADING);
        hideUI();
        ((CallPagerFragment) getParentFragment()).disconnectBtnPressed();
    }

    /**
     * The report dialog gets a still of the remote video when a renderer exists, or null
     * otherwise. With a renderer, showReportDialog is called from captureScreen's worker thread.
     */
    private void report_user(final String currentCallNumber){
        CustomLog.i(TAG+hashCode(), "report renderer check : "+remoteRender);

        // Capture the remote screen and attach it to the report.
        if(remoteRender != null) {
            captureScreen(getActivity(), remoteRender, new CaptureData() {
                @Override
                public final void onCapture(final Bitmap bitmap) {
                    ((CallPagerFragment) getParentFragment()).showReportDialog(currentCallNumber, bitmap);
                }
            });
        }else{
            ((CallPagerFragment) getParentFragment()).showReportDialog(currentCallNumber, null);
        }
    }

    /**
     * Bound to the main looper, so every case runs on the UI thread no matter which thread sent
     * the message. It drops every message while the fragment is not added.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isAdded() == false) return;
            switch (msg.what) {
                // Runs after onShowUserInfo. It fills the match preview only while the call UI is
                // shown, but records the peer in history whenever a live match is still assigned.
                case SET_PROFILE:
                    Log.d("pooooooo","yes");
                    CustomLog.d(TAG, TAG_ARMATCHDETAIL+"SET_PROFILE : isDisconnecting="+isDisconnecting+" , isRematch="+isRematch+" , currentCallNumber="+currentCallNumber+" , isShowUI="+isShowUI);

                    if (isDisconnecting) {
                        // do nothing.
                    } else if (isRematch) {
                        //isRematch 가 true라면 난 매치가 안달린 상태이다. do nothing.
                    } else if (currentCallNumber == null) {
                        // disconnect 시 currentCallNumber는 null =? do nothing.
                    } else {
                        if (isShowUI) setMatchingScreenUI();
                        insertMatchingHistory();
                    }
                    break;
                // Runs after onUpdateUserProfile. The profile is drawn only with the UI shown. The
                // image bytes are stored only when some were received.
                case UPDATE_PROFILE:
                    if (isDisconnecting) {
                        // do nothing.
                    } else if (isRematch) {
                        //isRematch 가 true라면 난 매치가 안달린 상태이다. do nothing.
                    } else if (currentCallNumber == null) {
                        // disconnect 시 currentCallNumber는 null =? do nothing.
                    } else {
                        if (isShowUI) {
                            setProfileImage();
                            setProfileImage();
                        }
                        if (currentProfile != null) updateMatchingHistory();
                    }
                    break;
                case STOP_LOADING:
                    if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
                    break;
                case SHOW_PROGRESS:
                    CustomLog.d(TAG, TAG_ARMATCHDETAIL+"SHOW_PROGRESS");
                    showProgressUI();
                    break;

                // Posted 100 ms after the peer connection is set up in onConnectedToRoom. The flag
                // checks keep a match that was torn down in the meantime from being shown.
                case MATCHING_SUCCESS:
                    CustomLog.d(TAG, TAG_ARMATCHDETAIL+"MATCHING_SUCCESS");
                    mProgressAnimation = null;

                    if (isDisconnecting) {
                        // do nothing.
                    } else if (isRematch) {
                        //isRematch 가 true라면 난 매치가 안달린 상태이다. do nothing.
                    } else if (currentCallNumber == null) {
                        // disconnect 시 currentCallNumber는 null =? do nothing.
                    } else {
                        callConnected();
                    }
                    break;
                case HIDE_CHAT_LAYOUT:
                    if (mView != null) {
                        mView.findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
                        mView.findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);
                    }
                    break;
                case WIZARD_ANIMATION_START:
                    CustomLog.v(TAG, "WIZARD_ANIMATION_START");
                    // obj holds the content, and arg1 selects its kind. With 1 it is a
                    // WizardContents enum name resolved to a bundled drawable; with 0 it is a file
                    // path.
                    String path = msg.obj.toString();
                    boolean isResource = msg.arg1 == 0 ? false : true;
                    showAnimation(path, isResource);
                    break;
                case LIKE_ANIMATION_START:
                    showLike();
                    break;
                // Stops a running wizard or like animation and hides the drawee. It does nothing
                // when the drawee is already hidden.
                case ANIMATION_STOP:
                    if (wizardDraweeView != null && wizardDraweeView.getVisibility() == View.VISIBLE) {
                        CustomLog.v(TAG, "ANIMATION_STOP");
                        if (wizardDraweeView.getController().getAnimatable() != null)
                            wizardDraweeView.getController().getAnimatable().stop();

                        wizardDraweeView.setVisibility(View.GONE);
                    }
                    break;
                case LIKE_CHANGED:
                    ((TextView) mView.findViewById(R.id.like_count_tv)).setText("" + msg.arg1);
                    break;
                // No match was found: the idle UI is restored, the advertise view is shown with
                // the not-matched text and the disconnect button is dimmed.
                case TIME_OUT:
                    if (getActivity() != null && isAdded()) {
                        hideUI();
                        mProgressView.setVisibility(View.GONE);
                        mAdvertiseView.setVisibility(View.VISIBLE);
                        mAdvertiseSub.setVisibility(View.VISIBLE);
                        disableDisconnectBtn();

                        setLoadingText(true);
                    }
                    break;
                // disconnect() clears every queued message, including a PREPARE_CONNECT that
                // onReMatch queued right behind this one. So its presence is recorded first and it
                // is re-sent afterwards. Trace: the queue holds STOP_CONNECT, PREPARE_CONNECT;
                // disconnect empties it; then STOP_LOADING and PREPARE_CONNECT are queued again in
                // that order.
                case STOP_CONNECT:
                    boolean hadPrepareConnect = mHandler.hasMessages(PREPARE_CONNECT);
                    disconnect();
                    mHandler.sendEmptyMessage(STOP_LOADING);   // after disconnect(), which drops pending messages
                    if (hadPrepareConnect) mHandler.sendEmptyMessage(PREPARE_CONNECT);
                    break;
                case START_LOADING:
                    if (!mLoadingDialog.isShowing()) mLoadingDialog.show();
                    break;
                case PREPARE_CONNECT:
                    prepareConnect();
                    break;
                case SHOW_LIKE_BTN:
                    // Returning here has the same effect as break; the like button just stays
                    // hidden for a call that has ended.
                    if (isDisconnecting || isRematch || currentCallNumber == null) return;

                    mView.findViewById(R.id.btn_like).setVisibility(View.VISIBLE);
                    break;
                // Runs on the first remote frame. It enables reporting, removes the remote
                // spinner, notifies the parent, stamps the call start for the host report and, if
                // blur is on, starts the face-detection loop.
                case START_RECV_FRAME: {
                    CustomLog.d(TAG, TAG_ARMATCH+"START_RECV_FRAME ==============================");
                    mView.findViewById(R.id.report_btn).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.report_btn).setEnabled(true);
                    mView.findViewById(R.id.remote_video_progress).setVisibility(View.GONE);

                    CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();

                    if (parentFragment != null) {
                        parentFragment.startRecvFrame();
                    }

                    saveStartTimeForHost();
                    checkBlur();
                }
                break;
                case HIDE_UI:
                    hideUI();
                    break;

                case PROCESS_DETECT_FACE:
                    detectFace();
                    break;

                // A face was found, or blur was switched off. The remote video is uncovered and
                // the local preview and chat buttons come back. When the detection was not
                // automatic, as after the blur-off button, the pending detection round is
                // cancelled, which ends the loop.
                case FACE_DETECTED:
                    CustomLog.v(TAG, "FACE_DETECTED");
                    if(isDisconnecting || isRematch) break;

                    mView.findViewById(R.id.blurry_container).setVisibility(View.GONE);
                    if(localRender != null) localRender.setVisibility(View.VISIBLE);

                    SurfaceViewRenderer pipRenderer = remoteRender;

                    showDataChannelUi();

                    if (!isFaceAutoDetected) {
                        mHandler.removeMessages(PROCESS_DETECT_FACE);
                    }
                    break;

                // The remote video is covered again. A host keeps its local preview while other
                // users lose it, and the data channel buttons are hidden until the next detection
                // succeeds.
                case FACE_NOT_DETECTED:
                    CustomLog.v(TAG, "FACE_NOT_DETECTED");

                    if(isDisconnecting || isRematch) break;

                    mView.findViewById(R.id.blurry_container).setVisibility(View.VISIBLE);

                    if (ArgoConstants.amIHost()) {
                        if(localRender != null) localRender.setVisibility(View.VISIBLE);
                    } else {
                        if(localRender != null) localRender.setVisibility(View.GONE);
                    }

                    SurfaceViewRenderer pipRenderer1 = remoteRender;

                    hideDataChannelBtn();
                    break;
            }
        }
    };

    /**
     * Starts with the advertise container hidden but its sub-view visible, so showAdvertiseView
     * only has to reveal the container. The loading text starts as the searching message.
     */
    private void initAdvertiseView() {
        mAdvertiseView = (ViewGroup) mView.findViewById(R.id.include_advertise_view);

        mAdvertiseSub = mView.findViewById(R.id.ad_sub);

        mProgressView = (ViewGroup) mView.findViewById(R.id.include_progress_view);
        mAdvertiseView.setVisibility(View.GONE);
        mAdvertiseSub.setVisibility(View.VISIBLE);

        mProgressView.setVisibility(View.GONE);

        ViewGroup adContainer = (ViewGroup) mView.findViewById(R.id.ad_view_parent);

        setLoadingText(false);
    }

    /**
     * Turning blur off clears both flags before FACE_DETECTED is handled. With isFaceAutoDetected
     * false, that handler removes the pending detection round, ending the loop.
     */
    private void initBlurOptionView() {
        mView.findViewById(R.id.btn_blur_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBlurEnabled = false;
                isFaceAutoDetected = false;
                mHandler.sendEmptyMessage(FACE_DETECTED);
            }
        });
    }

    /**
     * Orientation 1 in StaggeredGridLayoutManager is vertical, so the panel is a four-column grid
     * of square cells two rows tall. With a 1080 px screen the cells are 270 px and the list is
     * 540 px high.
     */
    private void initWizardView() {
        CustomLog.v(TAG, "initWizardView");

        screenWidth = screenHeight = getContext().getResources().getDisplayMetrics().widthPixels / 4;

        wizardRecyclerView = mView.findViewById(R.id.test_wizard_view);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(4, 1);
        wizardRecyclerView.setLayoutManager(gridLayoutManager);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) wizardRecyclerView.getLayoutParams();
        // The params object is changed in place without setLayoutParams. The new height applies on
        // the next layout pass.
        lp.height = screenHeight * 2;

        mView.findViewById(R.id.btn_wizard).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Reopening the panel restores the saved filter selection, with NONE when the pref
                // key is absent, and the adapter's highlight is redrawn. The adapter is built
                // first if no tab has content yet.
                lastFilterType = ItemContentManager.FilterType.NONE;
                if (Utils.containSharedPrefKey("lastFilterType")) {
                    lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.FilterType.NONE.name()));
                }
                WizardTabAdapter wizardTabAdapter = (WizardTabAdapter) wizardRecyclerView.getAdapter();
                if (wizardTabAdapter == null) {
                    Log.d("CallFragment", "wizardRecyclerView.getAdapter() is null");
                    setTabDefault();
                } else {
                    Log.d("CallFragment", "wizardRecyclerView.getAdapter() is exist");
                    wizardTabAdapter.setSelectedPositionByFilterType(lastFilterType);
                    wizardTabAdapter.notifyDataSetChanged();
                    // In the isGuroja mode only filters are offered, so the filter tab is rebuilt
                    // every time.
                    if (ArgoConstants.isGuroja) {
                        setTabSelected(R.id.filter_tab);
                        onClickFilterTab();
                    }
                }
                showWizardView();
            }
        });

        mView.findViewById(R.id.btn_emoticon).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setTabSelected(R.id.emotion_tab);
                onClickEmotionTab();
                showWizardView();
            }
        });

        mView.findViewById(R.id.filter_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onClickFilterTab();
            }
        });

        mView.findViewById(R.id.emotion_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onClickEmotionTab();
            }
        });
        // Builds the first tab's adapter up front, so the panel has content before it is first
        // opened.
        setTabDefault();
    }

    // Swaps which renderer shows the local and the remote stream.
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        Logging.d(TAG, "setSwappedFeeds: " + isSwappedFeeds);

        // With isSwappedFeeds false, the local proxy draws into localRender, which is mirrored
        // only for the front camera, and the remote proxy draws unmirrored into remoteRender. With
        // true, the targets swap and the mirror flag follows the local feed.
        if(localRender != null && remoteRender != null) {
            localProxyRenderer.setTarget(isSwappedFeeds ? remoteRender : localRender);
            remoteProxyRenderer.setTarget(isSwappedFeeds ? localRender : remoteRender);
            this.remoteRender.setMirror(isSwappedFeeds && ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
            this.localRender.setMirror(!isSwappedFeeds && ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    /**
     * Paging is locked while the panel is open so swipes scroll the grid instead of changing
     * calls, and the local preview is hidden. Every path that closes the panel restores both.
     */
    private void showWizardView() {
        mView.findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
        ((CallPagerFragment) getParentFragment()).setSwipeable(false);
        if(localRender != null) localRender.setVisibility(View.GONE);
    }

    /**
     * In isGuroja mode the tab bar is hidden and only the filter grid is shown. Otherwise the
     * emoticon tab is the default.
     */
    private void setTabDefault() {
        if (ArgoConstants.isGuroja) {
            mView.findViewById(R.id.wizard_tab_view).setVisibility(View.GONE);
            setTabSelected(R.id.filter_tab);
            onClickFilterTab();
        } else {
            setTabSelected(R.id.emotion_tab);
            onClickEmotionTab();
        }
    }

    /**
     * All five tabs are cleared before one is selected, so exactly one stays highlighted even when
     * id is already selected.
     */
    private void setTabSelected(int id) {
        mView.findViewById(R.id.filter_tab).setSelected(false);
        mView.findViewById(R.id.emotion_tab).setSelected(false);
        mView.findViewById(R.id.overlay_tab).setSelected(false);
        mView.findViewById(R.id.loop_sticker_tab).setSelected(false);
        mView.findViewById(R.id.once_sticker_tab).setSelected(false);
        mView.findViewById(id).setSelected(true);
    }

    /**
     * The old adapter is detached first. If createFilterTab returns null because no filters exist,
     * the grid is left empty. A new layout manager is set each time the adapter changes.
     */
    private void onClickFilterTab() {
        setTabSelected(R.id.filter_tab);
        wizardRecyclerView.setAdapter(null);
        WizardTabAdapter adapter = createFilterTab();
        if (adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, 1));
        }
    }

    private void onClickEmotionTab() {
        setTabSelected(R.id.emotion_tab);
        wizardRecyclerView.setAdapter(null);
        WizardTabAdapter adapter = createEmoticonTab();
        if (adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, 1));
        }
    }

    /**
     * Text is sent as is when both sides use the same language or translation is off; the empty
     * check applies only on this path. Otherwise the original and its translation are sent
     * together once translateMessage's response arrives.
     */
    private void checkTranslate(String msg) {
        if (mUserInfo == null) return;
        CustomLog.d(TAG+hashCode(), "checkTranslate "+msg);
        String userLanguage = ArgoConstants.MY_USER_INFO.getLanguageCode();
        String hostLanguage = mUserInfo.getLanguageCode();
        if (userLanguage.equals(hostLanguage) || isTranslateChecked == false) {
            if (msg.trim().equals("")) return;
            peerConnectionClient.sendChat(msg, "");
            showSenderChatLayout(msg, "");
        } else {
            translateMessage(msg, hostLanguage);
        }
    }

    /**
     * Expects a JSON body shaped like data.translations[0].translatedText and sends the original
     * with that translation. Any parse failure is only logged, so nothing is sent. The thread
     * check runs before the try, so an IllegalStateException from it leaves onSuccess before
     * parsing.
     */
    private void translateMessage(final String msg, String targetLanguage) {
        ApiHelper.getInstance().translateMessage(msg, targetLanguage, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = new String(responseBody);
                checkIfCalledOnValidThread();
                try {
                    JSONObject messageObject = new JSONObject(responseString);
                    JSONObject json_obj = messageObject.getJSONObject("data");
                    JSONArray array = json_obj.getJSONArray("translations");
                    json_obj = array.getJSONObject(0);

                    String translatedText = json_obj.getString("translatedText");
                    String chatText = msg;

                    CustomLog.d(TAG+CallFragment.this.hashCode(), "Translate CALL : "+translatedText);
                    if (chatText.trim().equals("") == false) {
                        peerConnectionClient.sendChat(chatText, translatedText);
                        showSenderChatLayout(chatText, translatedText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                checkIfCalledOnValidThread();
            }
        });
    }

    /**
     * The send bubble's bottom margin is 20 dp at rest. While a panel of the given height is open,
     * it becomes 20 dp + height - the local video height. Example at density 3 with height 600 px
     * and video 400 px: 60 + 600 - 400 = 260 px. getActivity() must be non-null when this is
     * called.
     */
    private void changeSendChatHeight(final int height) {
        CustomLog.d(TAG+hashCode(), "changeSendChatHeight "+height);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams sendLayoutParams = (RelativeLayout.LayoutParams) mView.findViewById(R.id.call_send_chat_container).getLayoutParams();
                final int defaultBottomMargin = Utils.getDp(20, getResources().getDisplayMetrics().density);
                int videoHeight = mView.findViewById(R.id.local_video_view).getLayoutParams().height;

                if (height == 0) {
                    sendLayoutParams.bottomMargin = defaultBottomMargin;
                } else {
                    // The params are edited in place. The margin shows on the bubble's next
                    // layout.
                    sendLayoutParams.bottomMargin = defaultBottomMargin + height - videoHeight;
                }
            }
        });
    }

    /**
     * true shows the not-matched text and false the searching text. setTextSize(float) takes sp,
     * so both variants use 20 sp.
     */
    public void setLoadingText(boolean bTextType) {
        TextView textView = (TextView) mView.findViewById(R.id.loading_text);

        if (bTextType) {
            textView.setText(getContext().getString(R.string.LN_CALL_NOT_MATCH));
            textView.setTextSize(20.0f);
        } else {
            textView.setText(getContext().getString(R.string.LN_CALL_FIND));
            textView.setTextSize(20.0f);
        }
    }

    /**
     * Returns the page to its idle state. It cancels a pending like-button reveal, hides every
     * call control and both video views, resets the send bubble margin and clears the preview
     * photo. It needs initComponent to have run, since it uses mAdvertiseView, mProgressView and
     * wizardDraweeView without null checks.
     */
    public void hideUI() {
        CustomLog.d(TAG+hashCode(), "hideUI s");
        isShowUI = false;
        mHandler.removeMessages(SHOW_LIKE_BTN);
        mAdvertiseView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
        wizardDraweeView.setVisibility(View.GONE);
        mView.findViewById(R.id.swipe_text).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.progress_country_image_border).setVisibility(View.GONE);
        mView.findViewById(R.id.user_profile_container).setVisibility(View.GONE);
        mView.findViewById(R.id.speaker_mute_switch).setVisibility(View.GONE);
        mView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
        mView.findViewById(R.id.gift_recycler_view).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_add_user).setVisibility(View.GONE);
        mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_like).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
        mView.findViewById(R.id.local_video_view).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_camera_direction).setVisibility(View.GONE);
        mView.findViewById(R.id.remote_video_view).setVisibility(View.GONE);
        mView.findViewById(R.id.remote_video_progress).setVisibility(View.GONE);
        mView.findViewById(R.id.blurry_container).setVisibility(View.GONE);
        mView.findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
        changeSendChatHeight(0);
        mView.findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
        mView.findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
        mView.findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);
        hideDataChannelBtn();

        RadiusImageView radiusImageView = (RadiusImageView) mView.findViewById(R.id.preview_profile_img);
        radiusImageView.setBackground(null);
        radiusImageView.setImageDrawable(null);
        radiusImageView.invalidate();

        CustomLog.d(TAG+hashCode(), "hideUI e");
    }

    /**
     * The profile card stays hidden here; the camera, mute, private-chat and video controls are
     * shown. Until the first remote frame, a spinner replaces the report button. With blur on, the
     * chat buttons wait for FACE_DETECTED instead.
     */
    private void showUI() {
        CustomLog.e(TAG+hashCode(),hashCode()+" , "+"showUI");
        isShowUI = true;

        mView.findViewById(R.id.swipe_text).setVisibility(View.GONE);

        mView.findViewById(R.id.user_profile_container).setVisibility(View.GONE);
        mView.findViewById(R.id.speaker_mute_switch).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.btn_private_chat).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.local_video_view).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.btn_camera_direction).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.remote_video_view).setVisibility(View.VISIBLE);

        if (!isRecvFrame) {
            mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
            mView.findViewById(R.id.remote_video_progress).setVisibility(View.VISIBLE);
        }
        // The mute toggle is re-synced from the parent because the mute state outlives each call
        // page.
        mView.findViewById(R.id.speaker_mute_switch).setSelected(((CallPagerFragment) getParentFragment()).isSpeakerMute());

        if (dataChannelEnabled && !isBlurEnabled) {
            showDataChannelUi();
        }
    }

    /**
     * The chat button is shown and the wizard button stays hidden. The emoticon button appears
     * only in isGuroja mode.
     */
    public void showDataChannelUi() {
        mView.findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);

        mView.findViewById(R.id.btn_wizard).setVisibility(View.GONE);

        if (ArgoConstants.isGuroja) {
            mView.findViewById(R.id.btn_emoticon).setVisibility(View.VISIBLE);
        }
    }

    public void hideDataChannelBtn() {
        mView.findViewById(R.id.btn_chat).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_wizard).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_emoticon).setVisibility(View.GONE);
    }

    public void showAnimation(String pathOrAnimName, boolean isResource) {
        showWizard(pathOrAnimName, isResource);
    }

    /**
     * A pending ANIMATION_STOP from an earlier animation is removed first, so it cannot cut the
     * new one short. For resources, valueOf throws IllegalArgumentException on a name outside
     * WizardContents; onShowIcon only sends names taken from values().
     */
    private void showWizard(String pathOrAnimName, boolean isResource) {
        mHandler.removeMessages(ANIMATION_STOP);

        Uri frescoResource;

        if (isResource) {
            frescoResource = FrescoUtil.getFrescoUriFromResource(WizardContentData.WizardContents.valueOf(pathOrAnimName).getDrawableId());
        } else {
            frescoResource = FrescoUtil.getFrescoUriFromFile(pathOrAnimName);
        }

        CustomLog.d(TAG+hashCode(), "showWizard : "+pathOrAnimName+" , "+frescoResource.getPath());

        ControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                CustomLog.d(TAG+CallFragment.this.hashCode(), "showWizard onFinalImageSet");
                // Playback is forced to 2 loops, and the stop is scheduled for duration × 2.
                // Example: a 1500 ms animation is hidden after 3000 ms. If the fields cannot be
                // reached, the exception is logged and no stop is scheduled.
                if (anim != null) {
                    try {
                        int repeatCount = 2;
                        // Both fields are declared by the animated drawable's parent class, not by the
                        // Animatable interface.
                        Field countField = anim.getClass().getSuperclass().getDeclaredField("mLoopCount");
                        countField.setAccessible(true);
                        countField.set(anim, repeatCount);

                        Field durationField = anim.getClass().getSuperclass().getDeclaredField("mDurationMs");
                        durationField.setAccessible(true);
                        int durationTime = durationField.getInt(anim);
                        CustomLog.d(TAG+CallFragment.this.hashCode(), "webp duration : "+durationField.getName()+" , "+durationTime);
                        wizardDraweeView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_down_to_up));
                        anim.start();
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, durationTime*repeatCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomLog.d(TAG+CallFragment.this.hashCode(), "ani e : "+e.toString());
                    }
                }
            }

            @Override
            public void onRelease(String id) {
                super.onRelease(id);
                CustomLog.d(TAG+CallFragment.this.hashCode(), "showWizard onRelease");
            }
        };

        // The animation's container sits 100 dp below the top, while showLike uses a 50 dp bottom
        // margin. Each call sets its own margins, so the last one to run wins.
        int margin = Utils.getDp(100, getResources().getDisplayMetrics().density);
        RelativeLayout rl = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        rlp.setMargins(0, margin, 0, 0);
        rl.setLayoutParams(rlp);

        ViewGroup.LayoutParams lp = wizardDraweeView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wizardDraweeView.setLayoutParams(lp);

        // Passing the old controller lets the drawee reuse it instead of building a fresh
        // hierarchy for each icon.
        wizardDraweeView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(frescoResource)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController())
                .setControllerListener(listener)
                .build());
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the bundled like animation with its own loop count left as is. The stop is scheduled
     * after duration × loop count. If that count is 0, ANIMATION_STOP is queued with no delay.
     */
    public void showLike() {
        mHandler.removeMessages(ANIMATION_STOP);

        Uri frescoResource = null;

        frescoResource = FrescoUtil.getFrescoUriFromResource(R.drawable.wizard_like);

        ControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                CustomLog.d(TAG+CallFragment.this.hashCode(), "showWizard onFinalImageSet");
                if (anim != null) {
                    try {
                        // Both fields are declared by the animated drawable's parent class, not by the
                        // Animatable interface.
                        Field countField = anim.getClass().getSuperclass().getDeclaredField("mLoopCount");
                        countField.setAccessible(true);
                        int repeatCount = (Integer) countField.get(anim);

                        Field durationField = anim.getClass().getSuperclass().getDeclaredField("mDurationMs");
                        durationField.setAccessible(true);
                        int durationTime = (Integer) durationField.get(anim);
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, durationTime * repeatCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomLog.d(TAG+CallFragment.this.hashCode(), "ani e : "+e.toString());
                    }
                }
            }
        };

        int margin = Utils.getDp(50, getResources().getDisplayMetrics().density);
        RelativeLayout rl = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        rlp.setMargins(0, 0, 0, margin);
        rl.setLayoutParams(rlp);

        ViewGroup.LayoutParams lp = wizardDraweeView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wizardDraweeView.setLayoutParams(lp);

        wizardDraweeView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(frescoResource)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController())
                .setControllerListener(listener)
                .build());
        CustomLog.d(TAG+hashCode(), "showLike visible");
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPauseFragment() {
        CustomLog.e(TAG+hashCode(),hashCode()+" , "+"onPauseFragment");
    }

    @Override
    public void onResumeFragment() {
        CustomLog.e(TAG+hashCode(),hashCode()+" , "+"onResumeFragment");
    }

    @Override
    public void onMessage(FragmentMessage message, final HashMap<String, Object> hashMap) {
        CustomLog.e(TAG+hashCode(),hashCode()+" , "+"CallPage OnMessage : " + message.name());

        // Messages can reach a page whose view is detached. Nothing is shown then, because the
        // dialogs need a live context.
        if (isAdded() == false) return;

        // A call switch or an incoming phone call clears the advertise and progress overlays.
        if (message == FragmentMessage.CHANGE_CALL) {
            if (mAdvertiseView.getVisibility() == View.VISIBLE)
                mAdvertiseView.setVisibility(View.GONE);
            if (mProgressView.getVisibility() == View.VISIBLE) mProgressView.setVisibility(View.GONE);
        } else if (message == FragmentMessage.TELEPHONY_CALL) {
            if (mAdvertiseView.getVisibility() == View.VISIBLE)
                mAdvertiseView.setVisibility(View.GONE);
            if (mProgressView.getVisibility() == View.VISIBLE) mProgressView.setVisibility(View.GONE);
        } else if (message == FragmentMessage.RECEIVE_FRIEND_REQUEST) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.LN_ACCEPT), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    addRequestApproval((UserInfo) hashMap.get("userInfo"));
                }
            });
            builder.setNegativeButton(getString(R.string.LN_DENY), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    addRequestDisapproval((UserInfo)hashMap.get("userInfo"));
                }
            });
            builder.setNeutralButton(getString(R.string.LN_CANCEL), CallFragment::cancelFriendRequestDialog);
            builder.setMessage((String) hashMap.get("msg") + "\n" + getString(R.string.LN_FRIEND_ACCEPT));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (message == FragmentMessage.RECEIVE_PRIVAE_CHAT_REQUEST) {

            // Only handle requests coming from the user in the current call.
            if (mUserInfo == null || mUserInfo.getUserCallNumber().equals(((UserInfo) hashMap.get("userInfo")).getUserCallNumber()) == false) return;

            // The global PRIVATE_CHAT_STATUS picks the dialog: REQ asks to accept or deny, ACCEPT
            // confirms the private chat has started, IGNORE reports the refusal.
            if (ArgoConstants.PRIVATE_CHAT_STATUS == ArgoConstants.PrivateChatRequestSubType.REQ.ordinal()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_ACCEPT), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        acceptPrivateChat((UserInfo) hashMap.get("userInfo"));
                    }
                });
                builder.setNegativeButton(getString(R.string.LN_DENY), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        denyPrivateChat((UserInfo) hashMap.get("userInfo"));
                    }
                });
                builder.setNeutralButton(getString(R.string.LN_CANCEL), CallFragment::cancelPrivateChatRequestDialog);
                builder.setMessage((String) hashMap.get("msg") + "\n\n" + getString(R.string.LN_FRIEND_ACCEPT));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else if (ArgoConstants.PRIVATE_CHAT_STATUS == ArgoConstants.PrivateChatRequestSubType.ACCEPT.ordinal()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
                        mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
                    }
                });
                builder.setMessage((String) hashMap.get("msg") + "\n\n" + getString(R.string.LN_START_PRIVATE_CHAT));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else if (ArgoConstants.PRIVATE_CHAT_STATUS == ArgoConstants.PrivateChatRequestSubType.IGNORE.ordinal()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), CallFragment::confirmPrivateChatRejected);
                builder.setMessage((String) hashMap.get("msg") + "\n\n" + getString(R.string.LN_CANCEL_PRIVATE_CHAT));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            // Reset after every handled request, so a stale status cannot trigger a second dialog
            // for the same peer.
            ArgoConstants.PRIVATE_CHAT_STATUS = -1;
        }
    }

    /**
     * Answers a pending friend request with IGNORE. Only after the server accepts it are the local
     * relation and the XMPP notice updated. A 403 or 404 shows a toast; other failures are silent
     * beyond the base handler.
     */
    private void addRequestDisapproval(final UserInfo userInfo) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.IGNORE.name());
        ApiHelper.getInstance().responseAddFriend(userInfo.getUserCallNumber(), requestParams, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");
                DBHelper.getInstance().updateFriendRelation(userInfo.getUserCallNumber(), ArgoConstants.FriendRequestSubType.IGNORE.ordinal());
                sendFriendRelationMessage(userInfo, "", ArgoConstants.FriendRequestSubType.IGNORE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 403) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_STOP_USER);
                } else if(statusCode == 404) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * Sends a friend request to the server. The add button is hidden at once, whatever the
     * outcome. Thread-check failures in the callbacks are caught and logged, so they do not stop
     * the rest of the handling.
     */
    private void addUser(final boolean isApprove, final UserInfo userInfo) {
        ApiHelper.getInstance().userAddFriend(userInfo.getUserCallNumber(), null, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    try {
                        checkIfCalledOnValidThread();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // Data is saved only while the same peer is still on this page. A response
                    // arriving after a rematch or disconnect leaves the local records alone.
                    if (currentCallNumber != null && userInfo.getUserCallNumber().equals(currentCallNumber)) {
                        saveUserData(isApprove, userInfo);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                try {
                    checkIfCalledOnValidThread();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (statusCode == 403) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_STOP_USER);
                } else if(statusCode == 404) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
        mView.findViewById(R.id.btn_add_user).setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread through mHandler. It builds a NORMAL FriendItem with REQ, or ACCEPT
     * when approving. It sends the XMPP notice worded in the peer's locale, stores a local chat
     * line worded in ours, upserts the user, friend and profile image rows, then tells the user
     * list and chat fragments to refresh.
     */
    public void saveUserData(final boolean isApprove, final UserInfo userInfo) {
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (userInfo == null) {
                    Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                    return;
                }
                String userCallNumber = userInfo.getUserCallNumber();

                FriendItem friend = new FriendItem();
                friend.setModDateGMT(userInfo.getModDateGMT());
                friend.setFriendStatusCode("NORMAL");
                friend.setFriendUserCallNumber(userCallNumber);
                friend.setFriendUser(userInfo);
                friend.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());

                Resources localizedResources = Utils.getLocalizedResources(getContext(), new Locale(userInfo.getLanguageCode()));

                String sendChatMsg = String.format(localizedResources.getString(R.string.LN_FRIEND_RECV_FRIEND), ArgoConstants.MY_USER_INFO.getUserName());
                if (isApprove) {
                    friend.setRelationStatus(ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
                    sendChatMsg = String.format(localizedResources.getString(R.string.LN_FRIEND_RECV_ACCEPT), ArgoConstants.MY_USER_INFO.getUserName());
                }
                // The same flag selects the XMPP subtype and which local line is archived:
                // receivedMsg when approving, sendMsg otherwise.
                boolean isActive = isApprove;
                sendAddFriendMessage(userCallNumber, sendChatMsg, isActive);
                String userName = userInfo.getUserName();
                String receivedMsg =String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userName);
                String sendMsg = String.format(getString(R.string.LN_FRIEND_SEND_FRIEND), userName);

                saveChatMessage(userInfo, isActive ? receivedMsg : sendMsg);

                // For each of the three tables, a -25535 result from isInserted inserts a new row;
                // any other result updates the existing one.
                if (DBHelper.getInstance().isInserted("UserTable", userCallNumber) == -25535) {
                    DBHelper.getInstance().insertUser(userInfo);
                } else {
                    DBHelper.getInstance().updateUser(userInfo.getUserCallNumber(), userInfo);
                }

                if (DBHelper.getInstance().isInserted("FriendTable", userCallNumber) == -25535) {
                    DBHelper.getInstance().insertFriend(friend);
                } else {
                    DBHelper.getInstance().updateFriendUser(friend);
                }

                if (DBHelper.getInstance().isInserted("UserImgTable", userCallNumber) == -25535) {
                    DBHelper.getInstance().insertProfileImg(userInfo.getUserCallNumber(), currentProfile);
                } else {
                    DBHelper.getInstance().updateUserProfileImg(userInfo.getUserCallNumber(), currentProfile);
                }

                HashMap<String, Object> msg = new HashMap<>();
                msg.put("userCallNumber", userCallNumber);

                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, msg);
                    activity.sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, msg);
                }

                String toastMsg = String.format(getString(R.string.LN_FRIEND_SEND_ADD), userInfo.getUserName());
                Utils.showSimpleToast(getContext(), toastMsg);
            }
        });
    }

    /**
     * The XMPP notice is sent only when the BeCutoutTable lookup returns -25535. The subtype is
     * ACCEPT for an approval and REQ for a new request.
     */
    private void sendAddFriendMessage(String userCallNumber, String sendMsg, boolean isActive) {
        if (DBHelper.getInstance().isInserted("BeCutoutTable", userCallNumber) == -25535) {
            int subType = isActive ? ArgoConstants.FriendRequestSubType.ACCEPT.ordinal() : ArgoConstants.FriendRequestSubType.REQ.ordinal();
            ChatXMPP.getInstance().sendFriendRelationMsg(userCallNumber, sendMsg, subType);
        }
    }

    /**
     * Posts to the UI thread because it is called from onPrepareMatching and onReMatch. When
     * bTextChange is true, the not-matched text is shown and the progress animation restarts.
     */
    private void showAdvertiseView( final boolean bTextChange ) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                CustomLog.d(TAG, "showAdvertiseView");
                setLoadingText( bTextChange );

                if(bTextChange) {
                    resetAdvertProgress();
                }

                mAdvertiseView.setVisibility(View.VISIBLE);
                mAdvertiseSub.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.swipe_text).setVisibility(View.GONE);
            }
        });
    }

    /**
     * isAZAview selects a plain progress wheel; otherwise the animated searching drawable plays in
     * the advertise view.
     */
    private void resetAdvertProgress() {
        if(ArgoConstants.isAZAview) {
            showAdProgressLoading();
        } else {
            showAdProgressAnim(R.drawable.searching);
        }
    }

    private void showAdProgressLoading(){
        ((SimpleDraweeView) mView.findViewById(R.id.advertise_progress)).setVisibility(View.GONE);
        mView.findViewById(R.id.advertise_progress_wheel).setVisibility(View.VISIBLE);

        // A zero-delay ANIMATION_STOP also hides any wizard or like animation still on screen.
        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, 0);
    }

    private void showAdProgressAnim(int resource) {

        SimpleDraweeView draweeView = (SimpleDraweeView) mView.findViewById(R.id.advertise_progress);

        Uri uri = FrescoUtil.getFrescoUriFromResource(resource);

        ControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                CustomLog.d(TAG+CallFragment.this.hashCode(), "showWizard onFinalImageSet");
                if (anim != null) {
                    try {
                        Field countField = Animatable.class.getDeclaredField("mLoopCount");
                        countField.setAccessible(true);
                        int repeatCount = (Integer) countField.get(anim);
                        countField.setInt(anim, 0);

                        Field durationField = Animatable.class.getDeclaredField("mDurationMs");
                        durationField.setAccessible(true);
                        int durationTime = (Integer) durationField.get(anim);
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, durationTime*repeatCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomLog.d(TAG+CallFragment.this.hashCode(), "ani e : "+e.toString());
                    }
                }
            }
        };

        // The searching animation autoplays. The listener reads the loop count and duration to
        // queue ANIMATION_STOP and logs any reflection failure instead of scheduling it.
        draweeView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(draweeView.getController())
                .setControllerListener(listener)
                .build());
    }

    @Override
    public void onRecieveGift(String msg, int giftId) {
    }

    /**
     * Accepts the peer's pending request on the server. On success it marks the stored friend
     * NORMAL and ACCEPT, sends the XMPP notice and refreshes the user list. A FriendTable row for
     * the peer must already exist, because getFriendUser's result is used without a null check.
     */
    private void addRequestApproval(final UserInfo userInfo) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.ACCEPT.name());
        ApiHelper.getInstance().responseAddFriend(userInfo.getUserCallNumber(), requestParams, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");
                try {
                    checkIfCalledOnValidThread();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                FriendItem friend = DBHelper.getInstance().getFriendUser(userInfo.getUserCallNumber());
                friend.setFriendStatusCode("NORMAL");
                DBHelper.getInstance().updateFriendUser(friend);
                DBHelper.getInstance().updateFriendRelation(userInfo.getUserCallNumber(), ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());

                // Both the notice and the toast are resolved with resources in the peer's locale.
                Resources localizedResources = Utils.getLocalizedResources(CallFragment.this.getActivity(), new Locale(userInfo.getLanguageCode()));
                String sendMsg = String.format(localizedResources.getString(R.string.LN_FRIEND_RECV_ACCEPT), ArgoConstants.MY_USER_INFO.getUserName());
                sendFriendRelationMessage(userInfo, sendMsg, ArgoConstants.FriendRequestSubType.ACCEPT);

                HashMap<String, Object> msg = new HashMap<>();
                msg.put("userCallNumber", userInfo.getUserCallNumber());
                MainActivity activity = (MainActivity) CallFragment.this.getActivity();
                if (activity != null) activity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, msg);

                String toastMsg = String.format(localizedResources.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName());
                Utils.showSimpleToast(CallFragment.this.getContext(), toastMsg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                try {
                    checkIfCalledOnValidThread();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (statusCode == 403) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_STOP_USER);
                } else if(statusCode == 404) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * The XMPP notice is sent for every subtype, but a local chat line is archived only for ACCEPT
     * and IGNORE. Without MainActivity.getThis() the archive step is skipped, because the strings
     * come from it.
     */
    public void sendFriendRelationMessage(UserInfo userInfo, String sendMsg, ArgoConstants.FriendRequestSubType requestSubType) {
        ChatXMPP.getInstance().sendFriendRelationMsg(userInfo.getUserCallNumber(), sendMsg, requestSubType.ordinal());
        if (MainActivity.getThis() == null) return;

        if (requestSubType == ArgoConstants.FriendRequestSubType.ACCEPT) {
            saveChatMessage(userInfo, String.format(MainActivity.getThis().getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName()));
        } else if (requestSubType == ArgoConstants.FriendRequestSubType.IGNORE) {
            saveChatMessage(userInfo, String.format(MainActivity.getThis().getString(R.string.LN_FRIEND_REJECT_FRIEND), userInfo.getUserName()));
        }
    }

    /**
     * Appends the line to the peer's archive and then upserts the last-chat row. -25535 from
     * isInserted inserts it; any other result updates it.
     */
    private void saveChatMessage(UserInfo userInfo, String message) {
        ChatContent chatContent = new ChatContent(false, 10, message);
        DBHelper.getInstance().saveChatArchive(userInfo.getUserCallNumber(), chatContent);

        if (DBHelper.getInstance().isInserted("LastChatHistory", userInfo.getUserCallNumber()) == -25535) {
            DBHelper.getInstance().insertLastChat(userInfo.getUserCallNumber(), chatContent);
        } else {
            DBHelper.getInstance().updateLastChat(userInfo.getUserCallNumber(), chatContent);
        }
    }

    /**
     * Confirmation before a request goes over the data channel; cancel sends nothing.
     */
    private void showRequestPrivateChatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                requestPrivateChat();
            }
        });
        builder.setNegativeButton(getString(R.string.LN_CANCEL), CallFragment::cancelPrivateRequestDialog);
        builder.setMessage(getString(R.string.LN_REQUEST_PRIVATE_CHAT));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Type codes on the data channel: 0 requests, 1 accepts (acceptDataPrivateChat), 2 refuses
     * (denyDataPrivateChat). onPrivateChat handles the same three values on the receiving side.
     */
    private void requestPrivateChat() {
        if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.PRIVATE_CHAT)) {
            dataChannelNotAvailable();
            return;
        }
        peerConnectionClient.sendPrivateChat(0, "");
    }

    /**
     * Accepts through XMPP for a request that arrived via onMessage, worded in the peer's
     * language. Report and private-chat buttons are hidden, and isPrivateChat then stops the
     * frame-capture checks for this call.
     */
    private void acceptPrivateChat(UserInfo userInfo) {
        int subType = ArgoConstants.PrivateChatRequestSubType.ACCEPT.ordinal();
        Resources resources = Utils.getLocalizedResources(getContext(), new Locale(userInfo.getLanguageCode()));
        String msg = String.format(resources.getString(R.string.LN_RECV_ACCEPT_PRIVATE_CHAT), ArgoConstants.MY_USER_INFO.getUserName());
        ChatXMPP.getInstance().sendRequestPrivateChatMsg(userInfo.getUserCallNumber(), msg, subType);
        mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
        Utils.showSimpleToast(getContext(), R.string.LN_START_PRIVATE_CHAT);
        isPrivateChat = true;
    }

    private void denyPrivateChat(UserInfo userInfo) {
        int subType = ArgoConstants.PrivateChatRequestSubType.IGNORE.ordinal();
        Resources resources = Utils.getLocalizedResources(getContext(), new Locale(userInfo.getLanguageCode()));
        String msg = String.format(resources.getString(R.string.LN_RECV_REJECT_PRIVATE_CHAT), ArgoConstants.MY_USER_INFO.getUserName());
        ChatXMPP.getInstance().sendRequestPrivateChatMsg(userInfo.getUserCallNumber(), msg, subType);
    }

    /**
     * Same acceptance for a request that came over the data channel, answered with type 1 on that
     * channel.
     */
    private void acceptDataPrivateChat() {
        mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
        peerConnectionClient.sendPrivateChat(1, "");
        Utils.showSimpleToast(getContext(), R.string.LN_START_PRIVATE_CHAT);
        isPrivateChat = true;
    }

    private void denyDataPrivateChat() {
        peerConnectionClient.sendPrivateChat(2, "");
        Utils.showSimpleToast(getContext(), R.string.LN_CANCEL_PRIVATE_CHAT);
    }

    /**
     * Empty dialog listeners passed as method references. AlertDialog buttons dismiss their dialog
     * by themselves, so no body is needed.
     */
    static void dataChannelNotAvailableNoOp(final DialogInterface dialog, final int which) {}

    static void confirmPrivateChatDialog(final DialogInterface dialog, final int which) {}

    static void confirmPrivateChatRejected(final DialogInterface dialog, final int which) {}

    static void cancelPrivateChatNeutral(final DialogInterface dialog, final int which) {}

    static void cancelFriendRequestDialog(final DialogInterface dialog, final int which) {}

    static void cancelPrivateChatRequestDialog(final DialogInterface dialog, final int which) {}

    static void noOp() {}

    static void cancelPrivateRequestDialog(final DialogInterface dialog, final int which) {
    }

    /**
     * The keyboard provider is closed and dropped, and setMatchingScreenUI creates a new one for
     * the next match. The call UI is hidden unless the parent paused for its purchase dialog,
     * where the call view should survive.
     */
    @Override
    public void onPause() {
        CustomLog.e(TAG+hashCode(),hashCode()+" , "+"onPause");
        super.onPause();
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardHeightObserver(null);
            keyboardHeightProvider.close();
            keyboardHeightProvider = null;
        }
        if (mProgressAnimation != null) mProgressAnimation.cancel();

        CallPagerFragment parent = (CallPagerFragment) getParentFragment();
        if (parent != null && parent.bPauseWithPurchaseDialog == false) {
            CustomLog.e(TAG+hashCode(), "onPause hide ui s");
            hideUI();
        }
    }

    @Override
    public void onResume() {
        CustomLog.e(TAG+hashCode(),hashCode()+" , "+"onResume");
        super.onResume();

    }

    /**
     * Clears every queued message and posted runnable. handleMessage checks isAdded, but runnables
     * posted through mHandler.post do not, so this keeps them from touching a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        CustomLog.d(TAG+hashCode(),"ARPAGER onDestroy : "+index);
        super.onDestroy();

        mHandler.removeCallbacksAndMessages(null);
    }

    private final TestFrameListener testFrameListener = new TestFrameListener();

    /**
     * Re-lays out both renderers after they become visible and re-reads the saved filter.
     */
    private void updateVideoView() {
        if (localRender != null) localRender.requestLayout();
        if (remoteRender != null) remoteRender.requestLayout();

        setLastFilter();
    }

    /**
     * Loads the saved filter. If the pref is absent, DefaultFilterType is stored so later reads
     * find a value. valueOf throws IllegalArgumentException if the stored name no longer matches a
     * FilterType.
     */
    public void setLastFilter() {
        lastFilterType = ItemContentManager.FilterType.NONE;
        if (Utils.containSharedPrefKey("lastFilterType")) {
            lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name()));
        } else {
            CustomLog.d(TAG+hashCode(),"setLastFilter Default : "+ItemContentManager.DefaultFilterType.name());
            lastFilterType = ItemContentManager.DefaultFilterType;
            Utils.putSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name());
        }
    }

    /**
     * With blur on, the local preview is hidden and the remote video covered before the first
     * detection round is queued.
     */
    public void checkBlur() {
        if (isBlurEnabled) {
            if(localRender != null) localRender.setVisibility(View.GONE);
            mView.findViewById(R.id.blurry_container).setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessage(PROCESS_DETECT_FACE);
        }
    }

    /**
     * One detection round. The frame is grabbed on a worker thread, detection runs on a second new
     * thread, and the outcome is posted back through mHandler. Success posts FACE_DETECTED and,
     * while blur is on, queues the next round 1 s later. Failure posts FACE_NOT_DETECTED only
     * after an earlier success, then retries. If no frame arrives, the loop stops.
     */
    public void detectFace() {
        if(remoteRender == null) return;
        if(isDisconnecting || isRematch) return;

        CustomLog.d(TAG, "CallFragment detectFace: captureScreen");
        captureScreen(getActivity(), remoteRender, new CaptureData() {
            @Override
            public final void onCapture(final Bitmap bitmap) {
                if (bitmap != null) {
                    CustomLog.d(TAG, "CallFragment detectFace: bitmap is not null, detect Start");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            GoogleVisionFace.detectFace(getContext(), bitmap, new Utils.ActionCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    Log.d(TAG, "CallFragment detectFace: onSuccess");

                                    isFaceAutoDetected = true;
                                    mHandler.sendEmptyMessage(FACE_DETECTED);
                                    if (isBlurEnabled) {
                                        mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
                                    }
                                }

                                @Override
                                public void onFailure(Error error) {
                                    Log.d(TAG, "CallFragment detectFace: onFailure");

                                    if (isBlurEnabled) {
                                        if (isFaceAutoDetected) {
                                            mHandler.sendEmptyMessage(FACE_NOT_DETECTED);
                                        }
                                        mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * The one-element array is a mutable counter the anonymous TimerTask can change. Each tick
     * starts an asynchronous capture of the local preview, so results can still arrive after the
     * timer is cancelled; the guards inside the callback handle that case.
     */
    public void startObjectDetect() {
        final int[] tickCount = {0};
        if(localRender == null) return;
        if(isDisconnecting || isRematch) return;

        try {
            CustomLog.d(TAG, "objectDetect START");

            TimerTask detectTask = new TimerTask() {
                @Override
                public void run() {
                    tickCount[0]++;
                    if(tickCount[0] > BAD_OBJECT_DETECT_MAX_COUNT){
                        Log.d(TAG, "objectDetect max count cancel");
                        stopObjectDetect();
                    } else if (localRender != null) {
                        captureScreen(getActivity(), localRender, new CaptureData() {
                            @Override
                            public final void onCapture(Bitmap bitmap) {
                                // Captures are ignored once the call is ending, during a private
                                // chat, without a frame, without the parent's detector or without
                                // an assigned peer.
                                if(isDisconnecting) return;

                                if(isPrivateChat) return;

                                if(bitmap == null) return;
                                if(mParent == null) return;
                                if(mParent.detector == null) return;
                                if(currentCallNumber == null) return;

                                // A flagged frame shows the parent's warning and ends the call.
                                // The disconnect is posted to mHandler because this callback runs
                                // on captureScreen's worker thread.
                                if(mParent.detector.isBadObject(bitmap)) {
                                    if(mParent != null) { mParent.showWarningDialog(BAD_OBJECT_WARNING_TIME, true); }
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPressDisconnect();
                                        }
                                    });
                                    stopObjectDetect();
                                }
                            }
                        });
                    } else {
                        Log.d(TAG, "objectDetect cancel");
                        stopObjectDetect();
                    }
                }
            };

            // Timer threads are not the UI thread; all UI work from the task goes through
            // mHandler.
            objectDetectTimer = new Timer();
            objectDetectTimer.schedule(detectTask, 0, BAD_OBJECT_DETECT_PERIOD);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the timer thread itself and from the capture callback; the null check makes a
     * second call do nothing.
     */
    public void stopObjectDetect() {
        if(objectDetectTimer != null) {
            objectDetectTimer.cancel();
            objectDetectTimer = null;
        }
    }

    /**
     * captureScreen invokes it on its worker thread, with null when no frame came in time.
     */
    private interface CaptureData {
        void onCapture(final Bitmap bitmap);
    }

    /**
     * Synchronized with disconnect() on this instance, so a connect and a teardown cannot
     * interleave. It marks the parent connected, enables the disconnect button, swaps the overlays
     * for the call UI, starts the host screenshot flow when this device is host and turns on 1 s
     * stats.
     */
    public synchronized void callConnected() {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "callConnected : isDisconnecting=" + isDisconnecting);

        if(isDisconnecting) return;

        ((CallPagerFragment) getParentFragment()).setConnected(currentCallNumber);

        enableDisconnectBtn();
        mAdvertiseSub.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
        showUI();
        updateVideoView();

        if (ArgoConstants.amIHost()) {
            tryHostProcess(0);
        }
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        CustomLog.d(TAG, TAG_ARMATCH + "callConnected Done. ==============================");
    }

    /**
     * Jumps to the next page without the smooth-scroll animation.
     */
    private void moveToNextPage() {
        if (mParent != null)
            mParent.mViewPager.setCurrentItem(mParent.mViewPager.getCurrentItem() + 1, false);
    }

    /**
     * Uploads one host screenshot after a delay. The first attempt happens only if the parent asks
     * for it, at max(random(low, high), 5) seconds; for example a random 3 becomes 5 s. Retries
     * come every 1 s. Each missing frame with count below 3 queues one more try, so counts 0 to 3
     * give at most four attempts.
     */
    private void tryHostProcess(final Integer count) {
        final CallPagerFragment callPagerFragment = (CallPagerFragment) getParentFragment();

        if(localRender != null) localRender.setVisibility(View.VISIBLE);

        if (count == 0 && callPagerFragment.checkUploadWithHostScreenShot() == false) return;

        long started = callPagerFragment.getCallStartedTimeMs();
        long nowMs = System.currentTimeMillis();
        int checkTimeLow = callPagerFragment.getCheckTimeLow();
        int checkTimeHigh = callPagerFragment.getCheckTimeHigh();
        int randomPeriod = Utils.getRandomNumber(checkTimeLow, checkTimeHigh);  // sec
        int period = count == 0 ? Math.max(randomPeriod, 5) : 1;    // first check at least 5 sec late
        // new Handler() binds to the calling thread's looper; callConnected and the retries
        // through mHandler.post both run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                CustomLog.i(TAG+CallFragment.this.hashCode(), "tryHostProcess : "+localRender);

                if(isPrivateChat) return;

                if (localRender != null)  {
                    captureScreen(getActivity(), localRender, new CaptureData() {
                        @Override
                        public final void onCapture(final Bitmap bitmap) {
                            if(bitmap == null) {
                                if (count < 3) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tryHostProcess(count + 1);
                                        }
                                    });
                                }
                                CustomLog.d(TAG+CallFragment.this.hashCode(), "callConnected : frameInfo is null");
                            } else {
                                callPagerFragment.uploadHostScreenShot(Utils.bitmapToByteArray(bitmap));
                            }
                        }
                    });
                } else {
                    CustomLog.d(TAG+CallFragment.this.hashCode(), "callConnected : localRender is null");
                }
            }
        }, period * 1000);
    }

    /**
     * Tears down one match. It clears the peer identity and every handler message.
     * removeCallbacksAndMessages(null) also drops the ANIMATION_STOP just queued, which is why the
     * wizard panel is hidden directly below. It then closes the keyboard provider, releases both
     * renderers and the capturer, and finally clears isRematch.
     */
    public synchronized void disconnect() {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "disconnect : isRematch=" + isRematch);

        currentCallNumber = null;
        mUserInfo = null;
        if (mProgressAnimation != null) mProgressAnimation.cancel();
        mHandler.removeMessages(MATCHING_SUCCESS);
        mHandler.removeMessages(WIZARD_ANIMATION_START);
        mHandler.sendEmptyMessage(ANIMATION_STOP);
        mHandler.removeCallbacksAndMessages(null);

        if (mView != null) {
            View wizardContainer = mView.findViewById(R.id.include_wizard_view);
            if(wizardContainer != null && wizardContainer.getVisibility() == View.VISIBLE){
                wizardContainer.setVisibility(View.GONE);

            }
        }

        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardHeightObserver(null);
            keyboardHeightProvider.close();
            keyboardHeightProvider = null;
        }

        if(mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
            mProgressView.setVisibility(View.GONE);
        }

        // Released renderers are nulled so initRTCComponent binds and initialises fresh ones for
        // the next match.
        if (localRender != null) {
            localRender.setVisibility(View.GONE);
            localRender.release();
            localRender = null;
        }

        if (remoteRender != null) {
            CustomLog.e(TAG+hashCode(), "remoteRender release");
            isRecvFrame = false;
            remoteRender.setVisibility(View.GONE);
            remoteRender.release();
            remoteRender = null;
        }

        // stopCapture can be interrupted; the capturer is disposed and dropped either way, and the
        // next match creates a new one.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        isRematch = false;
    }

    /**
     * Resets per-match state before the next peer: the animation and translate flags, the
     * placeholder photo, an enabled disconnect button and blank progress labels. Glide.with throws
     * IllegalArgumentException when the activity is already destroyed; the load is then skipped.
     */
    public void prepareConnect() {
        isAnimationCancel = false;
        isTranslateChecked = false;
        mProgressAnimation = null;
        try {
            Glide.with(getContext())
                    .load(R.drawable.img_photo)
                    .dontAnimate()
                    .into((RadiusImageView) mView.findViewById(R.id.progress_profile_img));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        enableDisconnectBtn();

        initProgressUI();
    }

    /**
     * Creates the capture and render objects lazily, so a second call on the same match reuses
     * them. The local first frame restores the filter and starts object detection. The remote
     * first frame marks isRecvFrame and, unless the match was abandoned, posts START_RECV_FRAME.
     * These callbacks run on the render thread, hence the handler.
     */
    private void initRTCComponent() {
        remoteRenderers.add(remoteProxyRenderer);

        if (videoCapturer == null) {
            videoCapturer = createVideoCapturer();
        }

        if (CallFragment.rootEglBase == null) {
            rootEglBase = EglBase.create();
        }

        if (localRender == null) {
            localRender = (SurfaceViewRenderer) mView.findViewById(R.id.local_video_view);
            localRender.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    CustomLog.e(TAG+CallFragment.this.hashCode(), "onStartRecvFrame localRender");
                    setLastFilter();

                    startObjectDetect();
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                }
            });
            // The local preview fits its whole frame inside the view. The remote video fills the
            // screen and is cropped where the aspect ratios differ.
            localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
            // Puts the local surface above the remote SurfaceView so the small preview stays
            // visible over the full-screen feed.
            localRender.setZOrderMediaOverlay(true);
            localRender.setEnableHardwareScaler(true);
        }

        if (remoteRender == null) {
            CustomLog.e(TAG+hashCode(), "init remoteRender");
            remoteRender = (SurfaceViewRenderer) mView.findViewById(R.id.remote_video_view);
            remoteRender.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    CustomLog.e(TAG+CallFragment.this.hashCode(), "onStartRecvFrame remoteRender");
                    isRecvFrame = true;

                    if (!isAnimationCancel) {
                        mHandler.sendEmptyMessage(START_RECV_FRAME);
                    }
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                }
            });
            remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            remoteRender.setMirror(false);
            remoteRender.setEnableHardwareScaler(false /* enabled */);
        }

        setSwappedFeeds(false /* isSwappedFeeds */);
    }

    /**
     * Stores the start as a 14-digit yyyyMMddHHmmss string in the default locale;
     * sendHostMatchingResult parses it with the same pattern.
     */
    public void saveStartTimeForHost() {
        currentCallStartTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        CustomLog.d("CallFragment", "sendHostMatchingResult : " + currentCallStartTime + " -");
    }

    /**
     * Upserts the peer in UserTable and adds a timestamped history row. -25535 inserts and 25535
     * updates; any other return value leaves the user row as it is. It then tells the history
     * fragment and stores the peer's like count.
     */
    public void insertMatchingHistory() {
        String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        String nowDate = sdf.format(new Date());

        if (mUserInfo != null) {
            int hasUser = DBHelper.getInstance().isInserted("UserTable", currentCallNumber);
            if (hasUser == -25535) {
                DBHelper.getInstance().insertUser(mUserInfo);
            } else if (hasUser == 25535) {
                DBHelper.getInstance().updateUser(currentCallNumber, mUserInfo);
            }
            DBHelper.getInstance().insertHistoryUser(mUserInfo, nowDate);

            HashMap<String, Object> msg = new HashMap<>();
            msg.put("userCallNumber", currentCallNumber);
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) activity.sendMessageToFragment(MainActivity.HISTORY_FRAGMENT, FragmentMessage.HISTORY_INSERTED, msg);

            int likeCount = 0;
            // parseInt throws NumberFormatException if the server's like count is not a plain
            // integer string.
            if (mUserInfo.getLikeItCount() != null) likeCount = Integer.parseInt(mUserInfo.getLikeItCount());
            LikeItModel likeItModel = new LikeItModel();
            likeItModel.setReceiver(currentCallNumber);
            likeItModel.setSender(ArgoConstants.MY_CALL_NUMBER);
            likeItModel.setLikeItCount(likeCount);
            DBHelper.getInstance().insertUserLikeIt(likeItModel);
        }
    }

    /**
     * Upserts the peer's profile bytes with the same -25535 and 25535 rule, then asks the history
     * fragment to refresh that entry.
     */
    public void updateMatchingHistory() {
        if (mUserInfo != null) {
            int hasUserImg = DBHelper.getInstance().isInserted("UserImgTable", currentCallNumber);
            if (hasUserImg == -25535) {
                DBHelper.getInstance().insertProfileImg(currentCallNumber, currentProfile);
            } else if (hasUserImg == 25535) {
                DBHelper.getInstance().updateUserProfileImg(currentCallNumber, currentProfile);
            }

            HashMap<String, Object> msg = new HashMap<>();
            msg.put("userCallNumber", currentCallNumber);
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) activity.sendMessageToFragment(MainActivity.HISTORY_FRAGMENT, FragmentMessage.HISTORY_PROFILE_UPDATE, msg);
        }
    }

    private VideoCapturer createVideoCapturer() {
        Logging.d(TAG, "Creating capturer using camera1 API.");
        // Camera1 with captureToTexture false hands frames over as byte buffers rather than GL
        // textures. A camera error only shows a memory-retry toast, and the other events are
        // ignored.
        VideoCapturer videoCapturer = Utils.createCameraCapturer(new Camera1Enumerator(false /* captureToTexture */), new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                Logging.d(TAG, "videoCapturer onCameraError : " + s);
                Utils.showSimpleToast(getContext(), CallFragment.this.getString(R.string.LN_RETRY_MEMORY));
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
        if (videoCapturer == null) {
            return null;
        }
        return videoCapturer;
    }

    private boolean useCamera2() {
        return false;
    }

    /**
     * A non-zero height means the keyboard is open: the input bar is shown and lifted by that many
     * pixels, on the main thread. A zero height closes the input bar and resets the send bubble,
     * but only if the bar was visible.
     */
    @Override
    public void onKeyboardHeightChanged(final int heightPx, int orientation) {
        Log.i(TAG+hashCode(), "onKeyboardHeightChanged in pixels: " + heightPx);
        // apply margin, resize View
        if(heightPx != 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mView == null || getActivity() == null || isAdded() == false) return;
                    mView.findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);
                    LinearLayout linearLayout = (LinearLayout) mView.findViewById(R.id.call_chat_text_container);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                    layoutParams.bottomMargin = heightPx;
                    linearLayout.setLayoutParams(layoutParams);
                }
            });
        } else {
            if(mView.findViewById(R.id.call_chat_text_container).getVisibility() == View.VISIBLE) {
                mView.findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
                changeSendChatHeight(0);
            }
        }
    }

    /**
     * Runs on the UI thread. It sets up the renderers and builds the peer connection for the
     * current peer. The initiator sends an offer. The other side applies the received offer,
     * answers it and adds any ICE candidates that came with the signaling parameters. Any failure,
     * including missing renderers or parameters, shows a retry toast and makes the parent
     * disconnect.
     */
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onConnectedToRoomInternal : " + isDisconnecting);
        if (isDisconnecting) return;

        if(currentCallNumber != null) {
            initRTCComponent();
            try {
                if (rootEglBase == null || localRender == null || remoteRender == null || params == null) {
                    throw new IllegalStateException();
                }

                CustomLog.d(TAG, TAG_ARMATCH + "onConnectedToRoomInternal createPeerConnection\n=====");
                peerConnectionClient.createPeerConnection(rootEglBase, this.localProxyRenderer, remoteRenderers, videoCapturer, params);

                if (params.initiator) {
                    peerConnectionClient.createOffer();
                } else {
                    if (params.offerSdp != null) {
                        peerConnectionClient.setRemoteDescription(params.offerSdp);
                        peerConnectionClient.createAnswer();
                    }
                    if (params.iceCandidates != null) {
                        for (IceCandidate iceCandidate : params.iceCandidates) {
                            peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                ((CallPagerFragment) getParentFragment()).disconnectBtnPressed();
            }
        }
    }

    /**
     * Throws IllegalStateException unless called on the thread of mHandler's looper, the main
     * thread.
     */
    public void checkIfCalledOnValidThread() {
        CustomLog.e(TAG+hashCode(), "checkIfCalledOnValidThread : "+Thread.currentThread().hashCode()+" , "+mHandler.getLooper().getThread().hashCode());
        if (Thread.currentThread() != mHandler.getLooper().getThread()) {
            CustomLog.e(TAG+hashCode(), "checkIfCalledOnValidThread false");
            throw new IllegalStateException("CallFragment method is not called on valid thread");
        }
        CustomLog.e(TAG+hashCode(), "checkIfCalledOnValidThread true");
    }

    /**
     * The like animation plays at once, and the peer is told over the data channel when the ICON
     * level is available. The server call then bumps the stored count. Example: a stored "7"
     * becomes "8" and LIKE_CHANGED shows 8. With no stored count, the label shows 1 and no
     * database row is touched.
     */
    private void likeItUser(final UserInfo userInfo) {

        Message message = new Message();
        message.what = LIKE_ANIMATION_START;
        mHandler.sendMessage(message);

        if (peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.ICON)) {
            peerConnectionClient.sendLike();
        }

        ApiHelper.getInstance().likeItUser(userInfo.getUserCallNumber(), new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.v(TAG+CallFragment.this.hashCode(), "likeItUser onSuccess");

                int likeCount = 0;
                if (userInfo.getLikeItCount() != null) {
                    likeCount = Integer.parseInt(userInfo.getLikeItCount());
                    int newLikeCount = likeCount + 1;
                    userInfo.setLikeItCount(Integer.toString(newLikeCount));
                    // The user row is updated only when isInserted returns 25535.
                    if (DBHelper.getInstance().isInserted("UserTable", userInfo.getUserCallNumber()) == 25535) {
                        DBHelper.getInstance().updateUser(userInfo.getUserCallNumber(), userInfo);
                    }

                    LikeItModel likeItModel = new LikeItModel();
                    likeItModel.setSender(ArgoConstants.MY_CALL_NUMBER);
                    likeItModel.setReceiver(userInfo.getUserCallNumber());
                    likeItModel.setLikeItCount(newLikeCount);
                    DBHelper.getInstance().updateUserLikeCount(likeItModel);
                }

                ChatXMPP.getInstance().sendLikeItMsg(userInfo.getUserCallNumber());

                Message message = new Message();
                message.what = LIKE_CHANGED;
                message.arg1 = likeCount + 1;
                mHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Only emoticons whose thumbnail is already on disk are listed; the others are sorted out and
     * not offered. It returns null when none are present, and the tab then stays empty.
     */
    private WizardTabAdapter createEmoticonTab() {
        ArrayList<FilterItemElement> emoticonList = DBHelper.getInstance().getFilterItemElementList("EMOTICON");
        ArrayList<FilterItemElement> alreadyDownloadedList = new ArrayList<>();
        ArrayList<FilterItemElement> originalItemNeedDownloadList = new ArrayList<>();
        for (FilterItemElement item : emoticonList) {
            if (ItemContentManager.getInstance().findThumbnail("EMOTICON", item.getItemId())) {
                alreadyDownloadedList.add(item);
            } else {
                originalItemNeedDownloadList.add(item);
            }
        }

        if (alreadyDownloadedList.isEmpty()) return null;

        String baseDir = ItemContentManager.EMOTICON_DIR;

        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());
        builder.setContentList(alreadyDownloadedList)
                .setBaseDir(baseDir)
                .setContentType("EMOTICON")
                .setWidth(screenWidth)
                .setHeight(screenHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view, int position, String itemDir) {
                        String path = itemDir + ".webp";
                        CustomLog.v(TAG, "content : "+path);

                        if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.ICON)) {
                            dataChannelNotAvailable();
                            return;
                        }

                        // The item id is the last path segment of itemDir, so a dir ending in
                        // /EMOTICON/123 gives "123". The peer is sent the 1-based grid position
                        // with that id.
                        String itemId = itemDir.substring(itemDir.lastIndexOf(File.separator)+1);
                        peerConnectionClient.sendIcon(position+1, itemId);

                        // A local animation plays at once; otherwise the full item is downloaded,
                        // and downloadEmoticonItem plays it afterwards. In both cases the panel
                        // closes and paging comes back.
                        if(new File(path).exists()) {
                            Message message = new Message();
                            message.what = WIZARD_ANIMATION_START;
                            message.obj = path;
                            message.arg1 = 0;
                            mHandler.sendMessage(message);
                            ((CallPagerFragment) getParentFragment()).setSwipeable(true);
                        } else {
                            downloadEmoticonItem(itemId);
                            ((CallPagerFragment) getParentFragment()).setSwipeable(true);
                        }
                        mView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
                        if(localRender != null) localRender.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDownloadeRequest(View view, int position, String id) {
                        CustomLog.v("WIZARD_TEST", position + " , " + id);
                    }
                });
        return builder.create();
    }

    /**
     * Lists the filters known to ItemContentManager, or returns null when there are none.
     */
    private WizardTabAdapter createFilterTab() {
        ArrayList<FilterItemElement> filterList = ItemContentManager.getInstance().getFilterList();
        if (filterList.size() == 0) return null;

        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());
        WizardTabAdapter filterAdapter = builder.setContentList(filterList)
                .setBaseDir(ItemContentManager.FILTER_DIR)
                .setContentType("FILTER")
                .setWidth(screenWidth)
                .setHeight(screenHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view, int position, String itemDir) {
                        String dirName = itemDir.substring(itemDir.lastIndexOf(File.separator)+1);
                        FilterType filterType = ItemContentManager.getInstance().getFilterTitle(dirName);
                        // Selecting the active filter again does nothing. A new choice is
                        // highlighted, saved under "lastFilterType" and applied through
                        // switchFilter.
                        if (lastFilterType != filterType) {
                            CustomLog.v("CallFragment", "filter : "+filterType.name());
                            wizardRecyclerView.getAdapter().notifyDataSetChanged();
                            lastFilterType = filterType;
                            Utils.putSharedPrefString("lastFilterType", filterType.name());

                            switchFilter(filterType);
                        }
                    }

                    @Override
                    public void onDownloadeRequest(View view, int position, String id) {
                    }
                })
                .create();
        return filterAdapter;
    }

    private void setVideoFilter(FilterType filterNone, ArrayList<Bitmap> bitmaps) {
    }

    /**
     * The old match's UI is cleared and the advertise view is shown for the next search.
     * setLoadingText chooses between the not-matched and the searching text.
     */
    @Override
    public void onPrepareMatching(final boolean setLoadingText) {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onPrepareMatching : setRematchText=" + setLoadingText);
        mHandler.removeMessages(SHOW_LIKE_BTN);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    mView.findViewById(R.id.btn_like).setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                    hideUI();
                    resetAdvertProgress();
                    showAdvertiseView(setLoadingText);
                }
            });
        }
    }

    static void onGiftSent(String url) {
    }

    /**
     * Starts a new match attempt. It clears isDisconnecting, reloads the blur preference and
     * queues PREPARE_CONNECT. If the parent's warning dialog is still open, the attempt is ended
     * immediately.
     */
    @Override
    public void onStartCall() {
        if (isAdded() == false) return;

        CustomLog.d(TAG, TAG_ARMATCHDETAIL+"onStartCall");
        isDisconnecting = false;
        isBlurEnabled = Utils.getSharedPrefBoolean(getString(R.string.pref_blurry_option_enable), false);
        mHandler.sendEmptyMessage(PREPARE_CONNECT);
        if (mParent != null && mParent.mWarningDialog != null && mParent.mWarningDialog.isShowing()) {
            onPressDisconnect();
        }
    }

    @Override
    public void onShowChat(String originMessage, String translatedMessage) {
        // Incoming data channel text is shown in the receive bubble.
        showRecieverChatLayout(originMessage, translatedMessage);
    }

    /**
     * Dispatches an icon received over the data channel. With no content, type indexes
     * WizardContents, and out-of-range values are ignored. Content starting with "like" plays the
     * like animation. Other content names a file under EMOTICON_DIR/CONTENT, which is played if
     * present and otherwise downloaded first.
     */
    @Override
    public void onShowIcon(int type, String content, String itemId) {
        if (type >= 0) {
            CustomLog.d(TAG + hashCode(), "onShowIcon, " + type + " , " + content + " , " + itemId);

            if (content == null) {
                WizardContentData.WizardContents[] contents = WizardContentData.WizardContents.values();
                if (type >= 0) {
                    CustomLog.d(TAG + hashCode(), "onShowIcon, " + contents.length + " , " + type + " , " + (type > contents.length - 1));
                    if (type <= contents.length - 1) {
                        Message message = new Message();
                        message.what = WIZARD_ANIMATION_START;
                        message.arg1 = 1;
                        message.obj = contents[type].name();
                        mHandler.sendMessage(message);
                    }
                }
            } else if (content.startsWith("like")) {
                try {
                    CustomLog.d(TAG + hashCode(), "onShowLike");
                    Message message = new Message();
                    message.what = LIKE_ANIMATION_START;
                    mHandler.sendMessage(message);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    String path = ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT" + File.separator + content + ".webp";
                    CustomLog.d(TAG + hashCode(), "onShowIcon, " + path);
                    // The canonical-path check rejects names that leave CONTENT. For example,
                    // content "../x" resolves outside that directory, so nothing is played or
                    // downloaded.
                    if (!isInsideDir(new File(ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT"), new File(path))) {
                        return;
                    }
                    if (new File(path).exists()) {
                        CustomLog.d(TAG + hashCode(), "onShowIcon, path : " + path);
                        Message message = new Message();
                        message.what = WIZARD_ANIMATION_START;
                        message.obj = path;
                        message.arg1 = 0;
                        mHandler.sendMessage(message);
                        return;
                    }
                    downloadEmoticonItem(content);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the data channel private-chat codes: 0 asks to accept or deny, 1 means the peer
     * accepted and private mode starts, 2 means the peer refused. Other values are ignored.
     * Nothing is shown without an activity or peer info.
     */
    @Override
    public void onPrivateChat(final int type, String originMessage) {
        if (getActivity() == null || mUserInfo == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                String userName = mUserInfo.getUserName();
                if (type == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.LN_ACCEPT), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            acceptDataPrivateChat();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.LN_DENY), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            denyDataPrivateChat();
                        }
                    });
                    builder.setNeutralButton(getString(R.string.LN_CANCEL), CallFragment::cancelPrivateChatNeutral);
                    builder.setMessage(String.format(getString(R.string.LN_RECV_PRIVATE_CHAT), userName) + "\n\n"  + getString(R.string.LN_FRIEND_ACCEPT));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else if (type == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
                            mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
                        }
                    });
                    builder.setMessage(String.format(getString(R.string.LN_RECV_ACCEPT_PRIVATE_CHAT), userName) + "\n\n" + getString(R.string.LN_START_PRIVATE_CHAT));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // Set when the dialog is built, not when it is confirmed, so the frame-capture
                    // checks stop at once.
                    isPrivateChat = true;
                } else if (type == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.LN_CONFIRM), CallFragment::confirmPrivateChatDialog);
                    builder.setMessage(String.format(getString(R.string.LN_RECV_REJECT_PRIVATE_CHAT), userName) + "\n\n" + getString(R.string.LN_CANCEL_PRIVATE_CHAT));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Moves on to a new peer without leaving the page. The face-detection chain is cut first. On
     * the UI thread, isRematch is set before STOP_CONNECT and PREPARE_CONNECT are queued in that
     * order; STOP_CONNECT keeps that order across its disconnect(). A host also reports the
     * finished call.
     */
    @Override
    public void onReMatch(final boolean setLoadingText) {
        CustomLog.d(TAG, TAG_ARMATCH + "onReMatch : setRematchText=" + setLoadingText + " ==============================");

        mHandler.removeMessages(PROCESS_DETECT_FACE);
        mHandler.removeMessages(FACE_DETECTED);
        mHandler.removeMessages(FACE_NOT_DETECTED);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mView.findViewById(R.id.blurry_container).setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                    hideUI();

                    isRematch = true;
                    mHandler.sendEmptyMessage(STOP_CONNECT);
                    mHandler.sendEmptyMessage(PREPARE_CONNECT);
                    showAdvertiseView( setLoadingText );
                }
            });
        }
        if (ArgoConstants.amIHost()) sendHostMatchingResult();
    }

    /**
     * Can run more than once per call; only the first run acts. It blocks further UI updates, cuts
     * pending like and face steps, and queues hiding, loading and STOP_CONNECT, in that order, on
     * the main thread. A host also reports the call.
     */
    @Override
    public void onDisconnect() {
        CustomLog.d(TAG+hashCode(),"onDisconnect, " + isDisconnecting);

        if(isDisconnecting) return;

        isDisconnecting = true;
        isPrivateChat = false;
        mHandler.removeMessages(SHOW_LIKE_BTN);
        mHandler.removeMessages(PROCESS_DETECT_FACE);
        mHandler.removeMessages(FACE_DETECTED);
        mHandler.removeMessages(FACE_NOT_DETECTED);

        mHandler.sendEmptyMessage(HIDE_UI);
        if (mLoadingDialog != null) mHandler.sendEmptyMessage(START_LOADING);

        disableDisconnectBtn();

        mHandler.sendEmptyMessage(STOP_CONNECT);

        if (ArgoConstants.amIHost()) sendHostMatchingResult();
    }

    /**
     * Assigns the peer without queueing SET_PROFILE, unlike onShowUserInfo. userInfo must be
     * non-null.
     */
    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
        currentCallNumber = userInfo.getUserCallNumber();
    }

    @Override
    public void onShowUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
        currentCallNumber = userInfo.getUserCallNumber();
        mHandler.sendEmptyMessage(SET_PROFILE);
    }

    /**
     * Stores the bytes before queueing UPDATE_PROFILE, which reads them on the main thread.
     */
    @Override
    public void onUpdateUserProfile(byte[] profile) {
        currentProfile = profile;
        mHandler.sendEmptyMessage(UPDATE_PROFILE);
    }

    @Override
    public void onTimeout() {
        mHandler.sendEmptyMessage(TIME_OUT);
    }

    @Override
    public void onReportDone() {
        mView.findViewById(R.id.report_btn).setEnabled(true);
    }

    /**
     * The client is stored right away on the calling thread, and the room setup then runs on the
     * UI thread. MATCHING_SUCCESS follows 100 ms later to show the call.
     */
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters signalingParameters, final PeerConnectionClient peerClient) {
        if (getActivity() == null) return;

        peerConnectionClient = peerClient;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectedToRoomInternal(signalingParameters);
                mHandler.sendEmptyMessageDelayed(MATCHING_SUCCESS, 100);
            }
        });
    }

    /**
     * Sends the host's call window (start and end stamps) to the server, once per start stamp. The
     * seconds difference is computed only for logging; for example, a start at 12:00:00 and an end
     * at 12:01:30 log 90 s. The stamp is cleared before the request is queued, so a second
     * disconnect or rematch sends nothing.
     */
    private void sendHostMatchingResult() {
        if (currentCallStartTime == null) {
            CustomLog.e(TAG, "sendHostMatchingResult : null - ");
            return;
        }
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String curTime = sdf.format(date);

        try {
            Date calDate = sdf.parse(currentCallStartTime);
            long calDateDays = calDate.getTime();

            long diff = (date.getTime() - calDateDays) / 1000;
            CustomLog.e(TAG, "sendHostMatchingResult : " + currentCallStartTime + " - " + curTime + " : " + diff + "s");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        params.put("startDate", currentCallStartTime);
        params.put("endDate", curTime);

        currentCallStartTime = null;

        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ApiHelper.getInstance().postHostMatchingResult(params, new CallbackHandler(getContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseString = new String(responseBody);
                        CustomLog.e(TAG, "sendHostMatchingResult success --- " + responseString);
                    }

                    @Override
                    public boolean getUseSynchronousMode() {
                        return false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                    }
                });
            }
        });
    }

    /**
     * Falls back to NONE when loading the filter bitmaps runs out of memory. setVideoFilter
     * receives the type and bitmaps.
     */
    public void switchFilter(FilterType filterType) {
        ArrayList<Bitmap> bitmaps = null;
        try {
            bitmaps = getBitmap(filterType);
        } catch (OutOfMemoryError e) {
            Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY_MEMORY));
            e.printStackTrace();
        }

        if(bitmaps == null) {
            filterType = FilterType.NONE;
        }

        Log.d("pooooo","yess" + FilterType.NONE);
        setVideoFilter(filterType, bitmaps);
    }

    /**
     * Returns an empty list without a remote renderer, since its resources are used to decode.
     * LOMO loads two map images, and every other type gets an empty list.
     */
    private ArrayList<Bitmap> getBitmap(FilterType filterType) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        if(remoteRender == null) return bitmaps;

        switch (filterType) {
            case NONE:
                break;
            case LOMO:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.lomo_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.vignette_map));
                break;
        }
        return bitmaps;
    }

    /**
     * Takes the file name from the Content-Disposition header: the text after the last "filename="
     * with quotes and semicolons removed. For example, attachment; filename="abc.webp" gives
     * abc.webp. The containment check applies only when a name was found. The file is saved under
     * EMOTICON_DIR/CONTENT and then played.
     */
    public void downloadEmoticonItem(final String itemId) {
        ApiHelper.getInstance().downloadOriginalItemFile("EMOTICON", itemId, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] allHeaders, byte[] responseBody) {
                String fileName = null;
                for(Header header : allHeaders) {
                    if(header.getName().equals("Content-Disposition")){
                        String val = header.getValue();
                        fileName = val.substring(val.lastIndexOf("filename=")+9).replace("\"","").replace(";","");
                        CustomLog.v(TAG, "val : "+val+" file Name : "+fileName);
                    }
                }

                String path = ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT";
                if (fileName != null && !isInsideDir(new File(path), new File(path, fileName))) {
                    CustomLog.v(TAG, "invalid file name : " + fileName);
                    return;
                }
                Utils.createDirectoryAndSaveFile(
                        responseBody,
                        path,
                        fileName
                );

                Message message = new Message();
                message.what = WIZARD_ANIMATION_START;
                message.obj = path + File.separator + fileName;
                message.arg1 = 0;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * The trailing separator stops a sibling like /a/CONTENT2/x from passing for /a/CONTENT. An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shown when the peer's data channel lacks the level a feature needs.
     */
    public void dataChannelNotAvailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), CallFragment::dataChannelNotAvailableNoOp);
        builder.setMessage(getString(R.string.LN_CALL_NOT_SUPPORT));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A translated message is shown on top with the original below it. Removing any pending
     * HIDE_CHAT_LAYOUT before queueing a new one restarts the 3 s auto-hide for each message; that
     * hide covers both bubbles.
     */
    private void showRecieverChatLayout(final String originMessage, final String translatedMessage) {
        mHandler.removeMessages(HIDE_CHAT_LAYOUT);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mView != null && getActivity() != null && isAdded()) {
                    if (translatedMessage == null || translatedMessage.equals("")) {
                        ((TextView) mView.findViewById(R.id.call_recv_chat_up)).setText(originMessage);
                        mView.findViewById(R.id.call_recv_chat_down).setVisibility(View.GONE);
                    } else {
                        mView.findViewById(R.id.call_recv_chat_down).setVisibility(View.VISIBLE);
                        ((TextView) mView.findViewById(R.id.call_recv_chat_up)).setText(translatedMessage);
                        ((TextView) mView.findViewById(R.id.call_recv_chat_down)).setText(originMessage);
                    }
                    mView.findViewById(R.id.call_recv_chat_container).setVisibility(View.VISIBLE);
                }
            }
        });
        mHandler.sendEmptyMessageDelayed(HIDE_CHAT_LAYOUT, 3000);
    }

    /**
     * Does nothing unless the channel supports chat. The user's own text is shown on top with its
     * translation below, and the input box is cleared. It shares the 3 s hide timer with the
     * receive bubble.
     */
    public void showSenderChatLayout(final String originMessage, final String translatedMessage) {
        if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.CHAT)) return;

        mHandler.removeMessages(HIDE_CHAT_LAYOUT);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mView != null && getActivity() != null && isAdded()) {
                    ((TextView) mView.findViewById(R.id.call_send_chata_up)).setText(originMessage);
                    if (translatedMessage == null || translatedMessage.equals("")) {
                        mView.findViewById(R.id.call_send_chat_down).setVisibility(View.GONE);
                    } else {
                        mView.findViewById(R.id.call_send_chat_down).setVisibility(View.VISIBLE);
                        ((TextView) mView.findViewById(R.id.call_send_chat_down)).setText(translatedMessage);
                    }
                    mView.findViewById(R.id.call_send_chat_container).setVisibility(View.VISIBLE);
                    ((EditText) mView.findViewById(R.id.call_chat_edit_text)).setText("");
                }
            }
        });
        mHandler.sendEmptyMessageDelayed(HIDE_CHAT_LAYOUT, 3000);
    }

    /**
     * Posted through mHandler so it can be called from any thread. Full opacity with clicks
     * enabled, against 0.5 alpha and disabled in disableDisconnectBtn.
     */
    private void enableDisconnectBtn() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisconnectBtn != null) {
                    mDisconnectBtn.setAlpha(1.0f);
                    mDisconnectBtn.setEnabled(true);
                }
            }
        });
    }

    public void disableDisconnectBtn() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisconnectBtn != null) {
                    mDisconnectBtn.setAlpha(0.5f);
                    mDisconnectBtn.setEnabled(false);
                }
            }
        });
    }

    /**
     * Clears the progress card's name, region and flag so the previous peer's details do not flash
     * before the next showProgressUI.
     */
    private void initProgressUI() {
        ((TextView) mView.findViewById(R.id.progress_name)).setText("");
        ((TextView) mView.findViewById(R.id.progress_region_name)).setText("");
        ((ImageView) mView.findViewById(R.id.progress_flag)).setImageDrawable(null);
    }

    /**
     * Fills the match progress card from mUserInfo, which must be set. FlagData.valueOf throws
     * IllegalArgumentException for a country code it does not know. The pass button abandons this
     * peer: it cancels the first-frame step, hides the card and asks the parent to move on. The
     * parent is then told the card is ready.
     */
    public void showProgressUI() {
        Log.d("PRAJJJ","PD");
        mAdvertiseSub.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);
        ((TextView) mView.findViewById(R.id.progress_name)).setText(mUserInfo.getUserName());
        if (mUserInfo.getCountryCode() != null) {
            ((TextView) mView.findViewById(R.id.progress_region_name)).setText(UserInfo.getDisplayCountryCode(mUserInfo.getCountryCode()));
            mView.findViewById(R.id.progress_country_image_border).setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(FlagData.valueOf(mUserInfo.getCountryCode()).getDrawableId())
                    .fitCenter()
                    .into((ImageView) mView.findViewById(R.id.progress_flag));
        }

        TextView like_count = mView.findViewById(R.id.progress_like_count);

        if (mUserInfo.getLikeItCount() != null) {
            like_count.setText(mUserInfo.getLikeItCount());
        } else {
            like_count.setText("0");
        }
        mView.findViewById(R.id.progress_like_container).setVisibility(View.VISIBLE);

        mView.findViewById(R.id.progress_pass).setEnabled(true);
        mView.findViewById(R.id.progress_pass).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.progress_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomLog.e(TAG+CallFragment.this.hashCode(), "progress_pass onClick");
                isAnimationCancel = true;
                mView.findViewById(R.id.progress_pass).setEnabled(false);
                mView.findViewById(R.id.progress_pass).setVisibility(View.GONE);

                mProgressView.setVisibility(View.GONE);

                if (mProgressAnimation != null) mProgressAnimation.cancel();

                ((CallPagerFragment) getParentFragment()).passBtnPressed();
            }
        });

        CallPagerFragment parent = (CallPagerFragment) getParentFragment();
        if (parent != null) parent.onProgressDone();
    }

    /**
     * Draws the same image into the progress and preview photos. Stored bytes are decoded by
     * Glide, with img_photo on error; without bytes, a gender default is used.
     */
    public void setProfileImage() {
        RadiusImageView progressProfileImg = (RadiusImageView) mView.findViewById(R.id.progress_profile_img);
        RadiusImageView previewProfileImg = (RadiusImageView) mView.findViewById(R.id.preview_profile_img);
        if (currentProfile == null) {
            int profileResource = GlobalApplication.getDefaultProfileResId(mUserInfo.getGenderCode());
            Glide.with(getContext())
                    .load(profileResource)
                    .dontAnimate()
                    .into(progressProfileImg);
            Glide.with(getContext())
                    .load(profileResource)
                    .dontAnimate()
                    .into(previewProfileImg);
        }  else {
            Glide.with(getContext())
                    .load(currentProfile)
                    .dontAnimate()
                    .error(R.drawable.img_photo)
                    .into(progressProfileImg);
            Glide.with(getContext())
                    .load(currentProfile)
                    .dontAnimate()
                    .error(R.drawable.img_photo)
                    .into(previewProfileImg);
        }
    }

    /**
     * Fills the match preview card for mUserInfo. The add button appears when there is no friend
     * row or its status is NONE. The like button is queued to appear 5 s later. Translation
     * defaults to on only when the peer's language differs from ours. The keyboard provider starts
     * here.
     */
    public void setMatchingScreenUI() {
        if (mUserInfo == null) return;

        ((TextView) mView.findViewById(R.id.preview_profile_name)).setText(mUserInfo.getLimitedLengthUserName());
        if (mUserInfo.getCountryCode() != null) {
            ((TextView) mView.findViewById(R.id.preview_profile_region_name)).setText(UserInfo.getDisplayCountryCode(mUserInfo.getCountryCode()));
            Glide.with(getContext())
                    .load(FlagData.valueOf(mUserInfo.getCountryCode()).getDrawableId())
                    .fitCenter()
                    .into((ImageView) mView.findViewById(R.id.preview_profile_region_flag));
        }

        FriendItem friendItem = DBHelper.getInstance().getFriendUser(mUserInfo.getUserCallNumber());
        if (friendItem == null || friendItem.getFriendStatusCode().equals("NONE")) {
            mView.findViewById(R.id.btn_add_user).setVisibility(View.VISIBLE);
        }
        mHandler.sendEmptyMessageDelayed(SHOW_LIKE_BTN, 5000);

        TextView like_count = mView.findViewById(R.id.like_count_tv);
        if (mUserInfo.getLikeItCount() != null) {
            like_count.setText(mUserInfo.getLikeItCount());
        } else {
            like_count.setText("0");
        }

        if (mUserInfo.getLanguageCode() != null) {
            if (ArgoConstants.LANGUAGE_CODE.equals(mUserInfo.getLanguageCode())) {
                mView.findViewById(R.id.translate_switch).setEnabled(false);
                isTranslateChecked = false;
            } else {
                mView.findViewById(R.id.translate_switch).setEnabled(true);
                mView.findViewById(R.id.translate_switch).setSelected(true);
                isTranslateChecked = true;
            }
        }

        keyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        keyboardHeightProvider.setKeyboardHeightObserver(this);
        keyboardHeightProvider.start();

        mView.findViewById(R.id.user_profile_container).setVisibility(View.VISIBLE);
    }

    /**
     * Wait/notify handshake between the renderer thread, which calls onFrame, and a capture thread
     * blocked in waitForBitmap. All three methods lock on the listener.
     */
    private static class TestFrameListener implements EglRenderer.FrameListener {
        private final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        boolean bitmapReceived;
        Bitmap storedBitmap;

        @Override
        public synchronized void onFrame(Bitmap bitmap) {
            this.bitmapReceived = true;
            this.storedBitmap = bitmap;
            this.notify();
        }

        /**
         * Returns true once a frame was stored, or false when timeoutMs passes first. Each loop
         * re-checks the deadline, so spurious wakeups and late notifies end on time.
         */
        public synchronized boolean waitForBitmap(int timeoutMs) throws InterruptedException {
            long endTimeMs = System.currentTimeMillis() + timeoutMs;
            while(!bitmapReceived) {
                if (endTimeMs - System.currentTimeMillis() < 0) {
                    return false;
                }
                this.wait(timeoutMs);
            }
            return true;
        }

        /**
         * Clears the flag so the listener could wait again, and returns the last stored frame.
         */
        public synchronized Bitmap resetAndGetBitmap() {
            bitmapReceived = false;
            return this.storedBitmap;
        }
    }

    /**
     * Grabs the renderer's next frame on a new thread and hands it to the callback there, or null
     * when none comes within a second.
     */
    public void captureScreen(final Activity activity, final SurfaceViewRenderer surfaceViewRenderer, final CaptureData callback) {
        // WebRTC frame listeners fire for one frame and are then dropped; removeFrameListener
        // covers the case where none came within the 1000 ms wait. Scale 1f asks for the frame at
        // full resolution.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TestFrameListener listener = new TestFrameListener();
                surfaceViewRenderer.addFrameListener(listener, 1f);
                Bitmap bitmap = null;
                try {
                    if (listener.waitForBitmap(1000)) bitmap = listener.resetAndGetBitmap();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                surfaceViewRenderer.removeFrameListener(listener);
                callback.onCapture(bitmap);
            }
        }).start();
    }
}
