/*
 * Runs the random video-match screen as a ViewPager whose page 0 is a preview and whose later
 * pages are call pages, and it drives WebSocket signaling and a WebRTC peer connection for the
 * page on screen. Selecting a call page calls startMatch, which checks token cost, permissions and
 * an optional promotion, then posts START_CALL to mHandler; startCall joins a room and
 * onConnectedToRoom builds the peer connection, with SDP and ICE relayed between the signaling
 * client and the peer client. prepareRematch and prepareDisconnect end a call by posting
 * START_DISCONNECT; disconnect and disconnectInternal then either return to the preview or post
 * REMATCH to match again. The flags isStartMatching, isRematching, isDisconnecting and isSwipe
 * pick which path is taken, so they must be set before the handler messages run. Reports, token
 * spending, profile lookups and host screenshots go out through ApiHelper callbacks, which first
 * check that the peer they concern is still the current one.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Async.NatHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Dialog.LoadingDialog;
import com.quavonex.videocalllivechat.Dialog.PromotionDialog;
import com.quavonex.videocalllivechat.Dialog.ReportDialog;
import com.quavonex.videocalllivechat.Dialog.WarningDialog;
import com.quavonex.videocalllivechat.Interface.AppRTCClient;
import com.quavonex.videocalllivechat.Interface.FragmentLifeCycle;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.Others.RightHoldViewPager;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.quavonex.videocalllivechat.WebRTC.AppRTCAudioManager;
import com.quavonex.videocalllivechat.WebRTC.PeerConnectionClient;
import com.quavonex.videocalllivechat.WebRTC.WebSocketRTCClient;
import com.quavonex.videocalllivechat.tflite.ObjectDetection;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class CallPagerFragment extends BaseFragment
        implements FragmentLifeCycle, AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {

    public static final String TAG = "CallPagerFragment";
    private static final String TAG_ARMATCH = "ARMATCH ";
    private static final String TAG_ARMATCHDETAIL = "ARMATCHDETAIL ";
    public static final String TAG_ARPAGER = "ARPAGER ";

    /**
     * Keys of the map carried by a USER_REPORT_VIDEO message: showReportDialog puts entries under
     * them and mHandler reads them back.
     */
    private static final String KEY_REASON = "REASON";

    private static final String KEY_CAPTURE_DATA = "CAPTURE_DATA";
    private static final String KEY_USER_CALL_NUMBER = "USER_CALL_NUMBER";

    /**
     * Shared-preference key whose value is an epoch time in milliseconds, stored as a string;
     * onCreateView turns it into the seconds left for the warning dialog.
     */
    public static final String KEY_WARNING_TIME = "WARNING_TIME";

    /**
     * Message codes for mHandler.handleMessage. Every step of the match flow runs through this
     * handler on the main looper, so the steps keep their order and pending ones can be cancelled
     * with removeMessages.
     */
    private static final int CHANGE_SWIPEABLE = 1001;
    private static final int REMATCH = 1002;
    private static final int START_CALL = 1004;
    private static final int START_DISCONNECT = 1005;
    private static final int START_LOADING = 1006;
    private static final int STOP_LOADING = 1007;
    private static final int START_LOOKUP_USER = 1008;
    private static final int CREATE_NEXT_PAGE = 1009;

    private static final int USER_REPORT_VIDEO = 2000;

    /**
     * disconnectInternal only tells REMATCH_REASON_NORMAL apart from the other values, passing
     * onReMatch(true) for any reason that is not NORMAL.
     */
    private static final int REMATCH_REASON_NORMAL = 10;
    private static final int REMATCH_REASON_PASS = 11;
    private static final int REMATCH_REASON_TIMEOUT = 12;
    public int rematchReason;

    private static final int REQUEST_PERMISSION = 901;
    /**
     * 1000 ms. The same delay is used for the user report message, for re-enabling swipe after
     * setConnected, and before a scheduled REMATCH.
     */
    private static final int DELAY_USER_REPORT_VIDEO = 1000;

    private View mView;

    public RightHoldViewPager mViewPager;
    public CallPagerAdapter mPagerAdapter;

    public ReportDialog mReportDialog;
    public LoadingDialog mLoadingDialog;
    public WarningDialog mWarningDialog;

    private Context mContext;

    /**
     * Filter values that arrive with the SET_FILTER message. They feed the signaling client, the
     * token-cost codes, the promotion check and the matching-result upload.
     */
    private String mFilterRegion;
    private String mFilterGender;
    private String mFilterAge;
    private String roomId;
    /**
     * Call number of the peer on screen. prepareRematch and prepareDisconnect set it to null, and
     * async callbacks compare it with the number they were started for so that late responses are
     * dropped.
     */
    public String currentCallNumber;
    /**
     * Unlike currentCallNumber, this keeps the last matched peer after a disconnect, so
     * checkPromotionPopup can still look at it; that method clears it once it shows the popup.
     */
    private String lastMatchedCallNumber;

    /**
     * Pager index captured in startCall. disconnectInternal uses it to notify the page that held
     * the call, even after the pager has moved on.
     */
    private int currentCallPage;
    /**
     * True while a swipe to a new page has ended a running match; disconnectInternal then starts
     * matching on the new page instead of going back to the preview.
     */
    public boolean isSwipe;
    /**
     * These two flags guard prepareRematch and prepareDisconnect so that only one teardown is
     * queued at a time. startMatch clears isDisconnecting and disconnectInternal clears
     * isRematching.
     */
    private boolean isRematching;
    private boolean isDisconnecting;

    private boolean isError;
    /**
     * Set by startMatch once the token check passes. It is cleared by prepareDisconnect and
     * checkPermissionRationale. onPageSelected uses it to choose between starting a match and
     * ending the current one.
     */
    public boolean isStartMatching;
    private boolean isAlreadyPurchased;
    public boolean isPaused;

    /**
     * Counts startMatch calls for firebaseTrace.
     */
    private int MATCH_COUNT = 0;

    /**
     * Set in startCall; onLocalDescription and onIceConnected log the time elapsed since then.
     */
    private long callStartedTimeMs = 0;
    /**
     * Lower and upper bounds handed to Utils.getRandomNumber when resetHostScreenShot picks how
     * many matches pass before the next host screenshot.
     */
    private int checkCycleHigh = 0;
    private int checkCycleLow = 0;
    private int checkTimeHigh = 0;
    private int checkTimeLow = 0;

    /**
     * Backing map for CallPagerAdapter, keyed by page position. destroyItem sets call-page entries
     * to null without removing them, so the size, and with it getCount, does not shrink until
     * clear drops the null entries.
     */
    public Map<Integer, Fragment> mFragmentsList = new HashMap<>();

    private PeerConnectionClient peerConnectionClient = null;
    /**
     * peerSyncKey guards the creation of the peer connection factory and the close of the client.
     * startMatchKey keeps startMatch from interleaving with disconnect.
     */
    private final Object peerSyncKey = new Object();
    public final Object startMatchKey = new Object();

    public long getCallStartedTimeMs() {
        return callStartedTimeMs;
    }

    public int getCheckCycleHigh() {
        return checkCycleHigh;
    }

    public int getCheckCycleLow() {
        return checkCycleLow;
    }

    public int getCheckTimeLow() {
        return checkTimeLow;
    }

    public int getCheckTimeHigh() {
        return checkTimeHigh;
    }

    public void setCheckCycleLow(int low) {
        this.checkCycleLow = low;
    }

    public void setCheckCycleHigh(int high) {
        this.checkCycleHigh = high;
    }

    public void setCheckTimeLow(int low) {
        this.checkTimeLow = low;
    }

    public void setCheckTimeHigh(int high) {
        this.checkTimeHigh = high;
    }

    /**
     * These are parsed once from string resources in initComponent and packed into
     * peerConnectionParameters.
     */
    private int videoWidth;
    private int videoHeight;
    private boolean useCamera2;
    private int cameraFps;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

    private WebSocketRTCClient appRtcClient;
    private AppRTCClient.SignalingParameters signalingParameters;
    public ObjectDetection detector;

    /**
     * Created lazily on the main thread in onConnectedToRoom, and stopped and set to null when the
     * pager returns to page 0.
     */
    public AppRTCAudioManager audioManager = null;
    /**
     * When true, onPause leaves the call running instead of pausing the page and disconnecting.
     */
    public boolean bPauseWithPurchaseDialog = false;
    /**
     * Set by onChannelClose while the report dialog is showing, so the rematch waits until the
     * dialog is cancelled.
     */
    boolean bUserExitsDuringReport = false;

    /**
     * Match count at which checkUploadWithHostScreenShot next returns true; resetHostScreenShot
     * sets it.
     */
    private int hostScreenShotIndex = 0;

    /**
     * Kept apart from the peer client so that startRecvFrame can apply the mute state to each new
     * connection.
     */
    public boolean isMute = false;

    /**
     * Builds the view and pager only when mView is null. A cached view keeps the adapter, the
     * parameters and the detector when the framework asks for the view again. If the model fails
     * to load, the IOException is printed and detector stays null.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        CustomLog.e(TAG + hashCode(), "CALLPAGER onCreateView");

        if (mView == null) {
            CustomLog.e(TAG + hashCode(), "CALLPAGER mView is Null");
            mView = inflater.inflate(R.layout.fragment_call_pager, container, false);
            initComponent();

            try {
                detector = ObjectDetection.create(
                        getActivity().getAssets(),
                        "argo_yolov4-tiny-320_v3.tflite",
                        "labelmap.txt",
                        false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The stored time minus now, divided by 1000, gives the whole seconds left. For example, a
        // value 90000 ms ahead gives 90. A time already past gives a negative count, which is
        // passed on as it is.
        String warningTime = Utils.getSharedPrefString(KEY_WARNING_TIME);

        if (warningTime != null) {

            long width;
            try {
                width = (Long.parseLong(warningTime) - System.currentTimeMillis()) / 1000;
                showWarningDialog((int) width, false);

            } catch (NumberFormatException e) {
                // A value that does not parse as a long is cleared, so the next start does not try
                // it again.
                Utils.putSharedPrefString(KEY_WARNING_TIME, null);
            }
        }

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CustomLog.e(TAG + hashCode(), "CALLPAGER onCreate : MainActivity=" + MainActivity.getThis());
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    /**
     * Resets the rematch reason, creates the loading dialog and the pager with a preview page at 0
     * and a first call page at 1, and then builds peerConnectionParameters from the
     * string-resource defaults.
     */
    private void initComponent() {
        rematchReason = REMATCH_REASON_NORMAL;

        mLoadingDialog = new LoadingDialog(getContext());
        mLoadingDialog.setProgressVisibility(true);

        mPagerAdapter = new CallPagerAdapter(getChildFragmentManager());

        mViewPager = mView.findViewById(R.id.call_view_pager);
        // With a limit of 1 the pager keeps only the pages next to the current one alive; pages
        // further away reach destroyItem, which removes call fragments.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        // The listener returns false and so consumes nothing; the pager still handles every touch
        // itself.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mPagerAdapter.addFragment(0, new PreviewFragment());
        mPagerAdapter.addFragment(1, CallFragment.newInstance(1));
        if (MainActivity.getThis() != null) MainActivity.getThis().checkRegionExpireTime();
        setSwipeable(true);

        Boolean videoCallEnabled = Boolean.valueOf(getString(R.string.pref_videocall_default));
        boolean captureToTexture = Boolean.valueOf(getString(R.string.pref_capturetotexture_default));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Check Camera2 API flag.
            useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && Boolean.valueOf(getString(R.string.pref_camera2_default));
        }

        // Get default codecs.
        String videoCodec = getString(R.string.pref_videocodec_default);
        String audioCodec = getString(R.string.pref_audiocodec_default);
        String value = getString(R.string.pref_codec_hw_acceleration_default);
        boolean hwCodecAcceleration = Boolean.valueOf(value);
        boolean noAudioProcessing = Boolean.valueOf(getString(R.string.pref_noaudioprocessing_default));
        boolean aecDump = Boolean.valueOf(getString(R.string.pref_aecdump_default));
        boolean useOpenSLES = Boolean.valueOf(getString(R.string.pref_opensles_default));
        boolean disableBuiltInAEC = Boolean.valueOf(getString(R.string.pref_disable_built_in_aec_default));
        boolean disableBuiltInAGC = Boolean.valueOf(getString(R.string.pref_disable_built_in_agc_default));
        boolean disableBuiltInNS = Boolean.valueOf(getString(R.string.pref_disable_built_in_ns_default));

        // Set video resolution and frame rate.
        String resolution = getActivity().getResources().getString(R.string.pref_resolution_default);
        // Splits on any run of spaces or the letter x. For example, "1280 x 720" gives ["1280",
        // "720"]. With any other number of parts, width, height and fps are not parsed and keep
        // their current values.
        String[] dimensions = resolution.split("[ x]+");

        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
                CustomLog.e(TAG + hashCode(), "Wrong video resolution setting: " + resolution);
            }

            String fps = getString(R.string.pref_fps_default);
            // Only the first part is used. For example, "30 fps" splits into ["30", "fps"] and
            // gives 30.
            String[] fpsValues = fps.split("[ x]+");
            if (fpsValues.length == 2) {
                try {
                    cameraFps = Integer.parseInt(fpsValues[0]);
                } catch (NumberFormatException e) {
                    cameraFps = 0;
                    CustomLog.e(TAG + hashCode(), "Wrong camera fps setting: " + fps);
                }

                // Check capture quality slider flag.
                boolean useValue = Boolean.valueOf(getString(R.string.pref_capturequalityslider_default));
            }
        }

        //enable datachannel for chat
        boolean dataChannelEnabled =
                Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true);
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        if (dataChannelEnabled) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(true, -1,
                    -1, "", false, 25);
        }

        Boolean tracing = Boolean.valueOf(getString(R.string.pref_tracing_default));
        boolean useLevelControl = Boolean.valueOf(getString(R.string.pref_enable_level_control_default));

        // The start bitrates are parsed with Integer.parseInt, so a resource string that is not a
        // number throws here, during onCreateView.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled, false, tracing,
                        videoWidth, videoHeight, cameraFps,
                        Integer.parseInt(getString(R.string.pref_startvideobitratevalue_default)), videoCodec,
                        hwCodecAcceleration, captureToTexture,
                        Integer.parseInt(mContext.getResources().getString(R.string.pref_startaudiobitratevalue_default)),
                        audioCodec, noAudioProcessing, aecDump, false, useOpenSLES, disableBuiltInAEC, disableBuiltInAGC,
                        disableBuiltInNS, false, false, dataChannelParameters);
    }

    /**
     * Swipes are allowed only toward the right and only when swipeable is true. When
     * ArgoConstants.isArgoTeam returns true for MY_CALL_NUMBER, the direction is always none.
     */
    public void setSwipeable(boolean swipeable) {
        CustomLog.i(TAG + hashCode(), "setSwipeable : " + swipeable);
        if (!ArgoConstants.isArgoTeam(ArgoConstants.MY_CALL_NUMBER) && swipeable) {
            mViewPager.setAllowedSwipeDirection(RightHoldViewPager.SwipeDirection.right);
        } else {
            mViewPager.setAllowedSwipeDirection(RightHoldViewPager.SwipeDirection.none);
        }
    }

    /**
     * Locks swiping and marks the pager connected, records the peer, and posts a user lookup.
     * CHANGE_SWIPEABLE then fires 1000 ms later and re-enables swiping only if matching is still
     * on by then.
     */
    public void setConnected(String callNumber) {
        CustomLog.e(TAG + hashCode(), "setConnected");
        setSwipeable(false);
        mViewPager.setConnected();

        currentCallNumber = callNumber;
        lastMatchedCallNumber = callNumber;
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "setConnected currentCallNumber : " + currentCallNumber);

        Message msg = new Message();
        msg.obj = callNumber;
        msg.what = START_LOOKUP_USER;

        mHandler.sendMessage(msg);
        mHandler.sendEmptyMessageDelayed(CHANGE_SWIPEABLE, DELAY_USER_REPORT_VIDEO);
    }

    private int matchedCount = 0;

    /**
     * Picks a new random threshold between the cycle bounds and restarts the count.
     */
    public void resetHostScreenShot() {
        this.hostScreenShotIndex = Utils.getRandomNumber(getCheckCycleLow(), getCheckCycleHigh());
        this.matchedCount = 0;
    }

    /**
     * Returns true on the call where the count reaches the threshold, then picks a new one. For
     * example, with a threshold of 3, calls 1 and 2 return false and call 3 returns true. With a
     * threshold of 1 or less, every call returns true.
     */
    public boolean checkUploadWithHostScreenShot() {
        this.matchedCount++;

        if (this.matchedCount < this.hostScreenShotIndex) {
            return false;
        }
        resetHostScreenShot();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        CustomLog.e(TAG + hashCode(), "onResume");
        if (mPagerAdapter != null) {
            isPaused = false;
            FragmentLifeCycle item = (FragmentLifeCycle) mPagerAdapter.getItem(mViewPager.getCurrentItem());

            if (item != null) {
                item.onResumeFragment();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        CustomLog.e(TAG + hashCode(), "onPause");
        isPaused = true;
        mHandler.removeMessages(REMATCH);
        mHandler.removeMessages(START_CALL);

        if (!bPauseWithPurchaseDialog) {
            if (mPagerAdapter != null) {
                FragmentLifeCycle fragmentToShow = (FragmentLifeCycle) mPagerAdapter.getItem(mViewPager.getCurrentItem());
                if (fragmentToShow != null) {
                    fragmentToShow.onPauseFragment();
                }

                if (peerConnectionClient != null) peerConnectionClient.stopVideoSource();
                isSwipe = false;
                isRematching = false;
                isDisconnecting = false;

                CustomLog.v(TAG, "prepareDisconnect exception5");
                prepareDisconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        CustomLog.d(TAG, "ARLAUNCH CallPagerFragment onDestroy ======================================");
        super.onDestroy();

        mHandler.removeCallbacksAndMessages(null);

        if (CallFragment.rootEglBase != null) {
            if (CallFragment.rootEglBase.hasSurface()) {
                CallFragment.rootEglBase.release();
            }

            CallFragment.rootEglBase = null;
        }
    }

    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> args) {
        CustomLog.e(TAG + hashCode(), "cmd : " + msg + " , " + isAdded());

        if (!isAdded()) return;

        switch (msg) {
            case SET_FILTER:
                mFilterGender = (String) args.get("filterGender");
                mFilterRegion = (String) args.get("filterRegion");
                mFilterAge = (String) args.get("filterAge");
                CustomLog.e(TAG + hashCode(), "filter : " + mFilterRegion + " , " + mFilterGender + " , " + mFilterAge);
                break;

            default:
                messageToCurrent(msg, args, false);
                break;
        }
    }

    /**
     * Always targets page 0. When bDisconnect is set, the disconnect happens only if a call page
     * is showing.
     */
    private void messageToPreview(FragmentMessage msg, HashMap<String, Object> args, boolean bDisconnect) {
        ((FragmentLifeCycle) mPagerAdapter.getItem(0)).onMessage(msg, args);
        if (bDisconnect && mViewPager.getCurrentItem() > 0) {
            prepareDisconnect();
        }
    }

    private void messageToCurrent(FragmentMessage msg, HashMap<String, Object> args, boolean bDisconnect) {
        ((FragmentLifeCycle) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onMessage(msg, args);
        if (bDisconnect && mViewPager.getCurrentItem() > 0) {
            prepareDisconnect();
        }
    }

    /**
     * Runs on the main looper. handleMessage drops every message once the fragment is detached, so
     * delayed START_CALL or REMATCH messages cannot touch a dead view.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) return;
            super.handleMessage(msg);

            switch (msg.what) {
                case CHANGE_SWIPEABLE:
                    if (isStartMatching) setSwipeable(true);
                    break;

                case REMATCH:
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "handler, Rematch, " + mViewPager.getCurrentItem());
                    // The reason goes back to NORMAL before matching, so a timeout reason does not
                    // carry over to the next round.
                    rematchReason = REMATCH_REASON_NORMAL;
                    // No match starts while paused. The lock keeps startMatch from running
                    // alongside disconnect, which holds the same key.
                    if (!isPaused) {
                        synchronized (startMatchKey) {
                            CustomLog.v(TAG + CallPagerFragment.this.hashCode(), "sync REMATCH s");
                            startMatch(true);
                            CustomLog.v(TAG + CallPagerFragment.this.hashCode(), "sync REMATCH e");
                        }
                    }
                    break;
                case START_CALL:
                    startCall();
                    break;

                case START_DISCONNECT:
                    disconnect();
                    break;

                case START_LOADING:
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                        CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "START_LOADING");
                        mLoadingDialog.show();
                    }
                    break;

                case STOP_LOADING:
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    break;

                case USER_REPORT_VIDEO:
                    // The map is the one built in showReportDialog's onReport, holding the call
                    // number, the reason code and the bitmap bytes.
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    String callNumber = (String) map.get(KEY_USER_CALL_NUMBER);
                    String reason = (String) map.get(KEY_REASON);
                    byte[] data = (byte[]) map.get(KEY_CAPTURE_DATA);
                    reportUser(callNumber, reason, data);
                    break;

                case START_LOOKUP_USER:
                    lookupUserInfo(msg.obj.toString());
                    break;

                case CREATE_NEXT_PAGE:
                    // msg.obj is the position just selected, and the page after it is created so
                    // there is always one to swipe to. For example, selecting page 1 adds page 2,
                    // and before that clear drops null entries left by destroyItem.
                    int nextPage = ((int) msg.obj) + 1;
                    if (nextPage == 2) {
                        mPagerAdapter.clear();
                    }
                    mPagerAdapter.addFragment(nextPage, CallFragment.newInstance(nextPage));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The dialog is built on the UI thread and only for a non-empty call number. A report is not
     * sent at once: it is queued as USER_REPORT_VIDEO after 1000 ms, and a newer report first
     * removes one still pending.
     */
    public void showReportDialog(String callNumber, Bitmap bitmap) {
        if (!StringUtils.isNullOrEmpty(callNumber)) {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mReportDialog = new ReportDialog(getActivity(), callNumber, ReportDialog.ReportType.matching,
                                    new ReportDialog.ReportDialogListener() {
                                        @Override
                                        public void onReport(String callNumber, String reportCode) {
                                            Utils.showSimpleToast(getActivity(), R.string.LN_CALL_REPORT_RESULT, 0);

                                            mHandler.removeMessages(USER_REPORT_VIDEO);
                                            Map<String, Object> map = new HashMap<>();
                                            map.put(KEY_USER_CALL_NUMBER, callNumber);
                                            map.put(KEY_REASON, reportCode);
                                            map.put(KEY_CAPTURE_DATA, Utils.bitmapToByteArray(bitmap));
                                            mHandler.sendMessageDelayed(mHandler.obtainMessage(USER_REPORT_VIDEO, map), DELAY_USER_REPORT_VIDEO);
                                            mReportDialog.dismiss();
                                        }
                                    });

                            // Cancelling after the channel closed during the report starts the
                            // deferred rematch; otherwise the call page is told that reporting is
                            // done.
                            mReportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    CustomLog.v(TAG, "showReportDialog, dismiss");
                                    if (bUserExitsDuringReport) {
                                        prepareRematch(false);
                                    } else {
                                        if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                            ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onReportDone();
                                        }
                                    }
                                }
                            });

                            // Reset before showing, so that a close from an earlier report does
                            // not trigger a rematch for this one.
                            bUserExitsDuringReport = false;
                            mReportDialog.show();

                            if (mReportDialog != null) {
                                mReportDialog.setReportBitmap(bitmap);
                                mReportDialog.ready();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A single WarningDialog is reused and dismissed first if already showing. Any open report
     * dialog is closed so the warning stands alone.
     */
    public void showWarningDialog(int remainSec, boolean bAlertForOverTime) {
        if (mWarningDialog == null) {
            mWarningDialog = new WarningDialog(getActivity());
        } else {
            if (mWarningDialog.isShowing()) {
                mWarningDialog.dismiss();
            }
        }

        if (mReportDialog != null && mReportDialog.isShowing()) mReportDialog.dismiss();

        mWarningDialog.setWarningTime(remainSec, bAlertForOverTime);
        mWarningDialog.show();
    }

    /**
     * The capture is resized to 144 by 96 and uploaded for MY_CALL_NUMBER. A failed resize is only
     * logged and sends nothing.
     */
    public void uploadHostScreenShot(byte[] hostScreenCaptureToServer) {
        Utils.resizeImageWithSize(hostScreenCaptureToServer, 144, 96, new Utils.ImageResizeListener() {
            @Override
            public void onComplete(InputStream is) {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "create host screen shot");
                ApiHelper.getInstance().uploadHostScreenShot(ArgoConstants.MY_CALL_NUMBER, new RequestParams(), new CallbackHandler(CallPagerFragment.this.getContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        CustomLog.e("Loopj", "onSuccess");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
                        super.onFailure(statusCode, headers, body, e);
                    }
                }, is);
            }

            @Override
            public void onFail() {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "Failed creating host screen shot");
            }
        });
    }

    /**
     * Pending rematches are cancelled first; the loading dialog and disconnect happen only when a
     * call page is showing.
     */
    public void disconnectBtnPressed() {
        mHandler.removeMessages(REMATCH);
        if (mViewPager.getCurrentItem() > 0) {
            mLoadingDialog.show();
            prepareDisconnect();
        }
    }

    public void passBtnPressed() {
        if (mViewPager.getCurrentItem() > 0) {
            prepareRematch(false);
        }
    }

    /**
     * Stops the signaling wait timer, spends tokens for paid filters at most once per call because
     * startCall resets isAlreadyPurchased, and reapplies the stored mute state to the current peer
     * client.
     */
    public void startRecvFrame() {
        if(appRtcClient != null)
            appRtcClient.stopWaitingTimer();

        ArrayList<String> whereUseCode = makeWhereUseCodeList();

        if (!whereUseCode.isEmpty()) {
            if (!isAlreadyPurchased) {
                CustomLog.i(TAG + hashCode(), "START_PURCHASE");
                isAlreadyPurchased = true;

                useToken(whereUseCode);
            }
        }
        setSpeakerMute(isMute);
    }

    /**
     * Each code is added as a repeated whereUseCode parameter. HTTP 402 on either the success or
     * the failure path ends the call through disconnectBtnPressed.
     */
    private void useToken(ArrayList<String> whereUseCodes) {

        RequestParams params = new RequestParams();
        if (whereUseCodes != null) {
            for (String whereUseCode : whereUseCodes) {
                CustomLog.i(TAG + hashCode(), "use Token : whereUseCode : " + whereUseCode);
                params.add("whereUseCode", whereUseCode);
            }
        }
        ApiHelper.getInstance().useToken(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                CustomLog.d(TAG + CallPagerFragment.this.hashCode(), "use Token SUCCESS : statusCode : " + statusCode);
                if (statusCode == 402) {
                    disconnectBtnPressed();
                    return;
                }

                String data = new String(body);
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    JSONObject jsonObject;

                    // Only the last element of the response array is read. For example, two
                    // elements give index 1, and an empty array gives -1 and is skipped. On
                    // SUCCESS the new balance is stored and the preview is told to refresh its
                    // token display.
                    int lastIndex = jsonArray.length() - 1;
                    if (lastIndex >= 0) {
                        jsonObject = jsonArray.getJSONObject(lastIndex);
                        String result = jsonObject.getString("result");
                        if (result.equals("SUCCESS")) {
                            CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "UseToken SUCCESS, " + data);
                            Utils.putSharedPrefInt(getString(R.string.pref_remain_token), jsonObject.getInt("tokenBalances"));
                            FragmentLifeCycle item = (FragmentLifeCycle) mPagerAdapter.getItem(0);
                            item.onMessage(FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
                        }
                    }
                } catch (Exception e) {
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "Exception : " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
                super.onFailure(statusCode, headers, body, e);
                CustomLog.d(TAG + CallPagerFragment.this.hashCode(), "use Token FAIL : statusCode : " + statusCode);
                if (statusCode == 402) {
                    disconnectBtnPressed();
                }
            }
        });

    }
    /**
     * The switch throws NullPointerException for a null reason. VERBAL_ABUSE rematches if the
     * reported user is the connected peer and records the report time locally without uploading
     * anything. IMPROPER_PHOTO uploads the stored profile image. IMPROPER_VIDEO uploads the
     * capture only when there is one. Other reasons do nothing.
     */
    public void reportUser(String currentCallNumber, String reason, byte[] reportCaptureData) {
        CustomLog.d(TAG + hashCode(), "reportUser currentCallNumber:" + currentCallNumber + " , reason: " + reason + " , capture: " + (reportCaptureData != null));

        switch (reason) {
            case "VERBAL_ABUSE":
                if (this.currentCallNumber != null && this.currentCallNumber.equals(currentCallNumber)
                        && mViewPager.isConnected()) {
                    prepareRematch(false);
                }
                String aCurrentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                // The cached map is read, updated and put back. The code expects the report list
                // to be present in DataCash already.
                HashMap<String, String> reportedUser = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                reportedUser.put(currentCallNumber, aCurrentTime);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportedUser);
                break;

            case "IMPROPER_PHOTO":
                try {
                    byte[] imgData = DBHelper.getInstance().getUserProfileImg(currentCallNumber);
                    resizeReportImage(currentCallNumber, "IMPROPER_PHOTO", imgData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "IMPROPER_VIDEO":
                if (reportCaptureData != null) {
                    try {
                        CustomLog.d("REPORT_TEST", "reportCaptureData is not null");
                        resizeReportImage(currentCallNumber, "IMPROPER_VIDEO", reportCaptureData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Resizes to 720 by 480 before uploading. A failed resize still sends the report, with a null
     * stream.
     */
    private void resizeReportImage(final String callNumber, final String reportCode, byte[] imageData) {
        Utils.resizeImageWithSize(imageData, 720, 480, new Utils.ImageResizeListener() {
            @Override
            public void onComplete(InputStream is) {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "create report image");
                uploadReportPicture(callNumber, reportCode, is);
            }

            @Override
            public void onFail() {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "Failed creating report image");
                uploadReportPicture(callNumber, reportCode, (InputStream) null);
            }
        });
    }

    /**
     * If the reported user is the connected peer, the rematch starts before the upload, so the
     * call ends whatever the server answers. Success records the report time in the cached list;
     * failure only shows a retry toast.
     */
    public void uploadReportPicture(final String callNumber, String reportCode, InputStream is) {
        if (currentCallNumber != null) {
            if (currentCallNumber.equals(callNumber)) {
                if (mViewPager.isConnected()) {
                    prepareRematch(false);
                }
            }
        }

        RequestParams params = new RequestParams();
        params.add("reportCode", reportCode);

        ApiHelper.getInstance().reportUser(callNumber, params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "reportUser success");

                String reportTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                HashMap<String, String> reportedUser = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                reportedUser.put(callNumber, reportTime);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportedUser);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                super.onFailure(statusCode, headers, body, error);
                Utils.showSimpleToast(CallPagerFragment.this.getContext(), R.string.LN_RETRY);
            }
        }, is);
    }


    /**
     * A new signaling client is created only when there is none or its socket is marked closed.
     * Filters are applied again on every call, so a SET_FILTER change takes effect on the next
     * match.
     */
    private void initWebRTC() {
        CustomLog.v(TAG + hashCode(), "initWebRTC");
        if (appRtcClient == null || appRtcClient.wsClient.isSocketClosed) {
            appRtcClient = new WebSocketRTCClient(this);
        }

        appRtcClient.setFilter(mFilterAge, mFilterGender, mFilterRegion);
    }

    /**
     * Records which page holds the call and resets the token flag, builds or reuses the signaling
     * client, tells the call page that the call starts, and timestamps the start before joining
     * the room.
     */
    public void startCall() {
        CustomLog.v(TAG, TAG_ARMATCHDETAIL + "startCall");
        currentCallPage = mViewPager.getCurrentItem();

        isAlreadyPurchased = false;
        initWebRTC();

        if (mViewPager.getCurrentItem() > 0) {
            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onStartCall();
            }
        }

        callStartedTimeMs = System.currentTimeMillis();
        appRtcClient.connectToRoom();
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onConnectedToRoom : mViewPager=" + mViewPager.getCurrentItem());
        if (mViewPager.getCurrentItem() > 0) {
            signalingParameters = params;
            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());

                // The audio manager is created on the handler thread and only once; later rooms
                // reuse it until the pager returns to page 0.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onConnectedToRoom : AppRTCAudioManager.create : " + getActivity() + " , " + isAdded());

                        if (getActivity() != null && isAdded() && audioManager == null) {
                            audioManager = AppRTCAudioManager.create(getActivity());
                            audioManager.start((audioDevice, availableAudioDevices) -> {
                            });
                        }
                    }
                });

                isPeerConnectionCreated = true;
                try {
                    peerConnectionClient = PeerConnectionClient.getInstance();

                    // Only the network ignore mask differs between Wi-Fi and other connections.
                    // These options are set on the client before the factory is created.
                    if (Utils.isWifiConnected(getContext())) {
                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                        options.networkIgnoreMask = 4;
                        peerConnectionClient.setPeerConnectionFactoryOptions(options);
                    } else {
                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                        options.networkIgnoreMask = 0;
                        peerConnectionClient.setPeerConnectionFactoryOptions(options);
                    }

                    // Creation holds peerSyncKey so it cannot overlap with close in disconnect. It
                    // is skipped when the fragment is detached, and a failure ends the call
                    // through prepareDisconnect.
                    synchronized (peerSyncKey) {
                        try {
                            CustomLog.v(TAG + hashCode(), "peerConnectionClient is " + (peerConnectionClient == null ? "null" : "not null"));

                            if (isAdded() && getContext() != null) {
                                peerConnectionClient.createPeerConnectionFactory(getContext(), null, peerConnectionParameters, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomLog.v(TAG, "prepareDisconnect exception10");

                            prepareDisconnect();
                        }
                    }
                    // The call page gets the signaling parameters and the peer client only after
                    // the factory step, including when that step failed and queued a disconnect.
                    item.onConnectedToRoom(params, peerConnectionClient);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    CustomLog.d(TAG, "prepareDisconnect peerConnectionClient is null");
                    prepareDisconnect();
                }
            }
        }
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }

                peerConnectionClient.setRemoteDescription(sdp);
                if (!signalingParameters.initiator) {
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }

                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }

                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    @Override
    public void onChannelClose() {
        CustomLog.v(TAG + hashCode(), "onChannelClose : " + mViewPager.isConnected());

        if (mReportDialog != null && mReportDialog.isShowing()) {
            bUserExitsDuringReport = true;
        } else {
            try {
                prepareRematch(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }

    @Override
    public void onMatchingTimeout() {
        CustomLog.v(TAG + hashCode(), "onMatchingTimeout, isDisconnecting : " + isDisconnecting);
        try {
            if (this.isDisconnecting) {
                return;
            }

            if (mViewPager.getCurrentItem() != 0) {
                rematchReason = REMATCH_REASON_TIMEOUT;
                if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                    ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onTimeout();
                }
                if (mViewPager.getCurrentItem() != 0) {
                    prepareRematch(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void invalideRoom() {
        CustomLog.v(TAG + hashCode(), "invalideRoom");
        try {
            prepareRematch(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPassUser() {
        CustomLog.v(TAG + hashCode(), "onPassUser");
        try {
            prepareRematch(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDirectRoomCallback(String maxUserType, String streamProtocol, String streamRoomId) {

    }

    @Override
    public void onRecommendVideoList(String recommendVideoJson) {

    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                if (appRtcClient != null) {
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "Sending " + sdp.type + ", delay=" + delta + "ms");
                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    CustomLog.d(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    if (peerConnectionClient != null)
                        peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        CustomLog.v(TAG + hashCode(), "onIceConnected");
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "ICE connected, delay=" + delta + "ms");
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        CustomLog.v(TAG + hashCode(), "onIceDisconnected");
    }

    @Override
    public void onPeerConnectionClosed() {
        CustomLog.d(TAG + hashCode(), "onPeerConnectionClosed disconnectInternal s");
        disconnectInternal();
        CustomLog.d(TAG + hashCode(), "onPeerConnectionClosed disconnectInternal e");
        isPeerConnectionCreated = false;
    }

    @Override
    public void onPeerConnectionError(String description, boolean isFatalError) {
        if (isFatalError) {
            appRtcClient.wsClient.isSocketClosed = true;
            prepareRematch(false);
        } else {
            reportError(description);
        }
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionCreated() {

    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onShowChat(String userName, String msg) {
        try {
            CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
            item.onShowChat(userName, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShowIcon(int iconID, String userName, String msg) {
        try {
            CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
            item.onShowIcon(iconID, userName, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrivateChat(int msgType, String msg) {
        try {
            CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
            item.onPrivateChat(msgType, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRecieveGift(final String msg, final int giftIconId) {
        try {
            CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
            item.onRecieveGift(msg, giftIconId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserFind(boolean initiator, String jid, String callNumber) {
        CustomLog.v(TAG + hashCode(), "onUserFind, " + initiator + " , " + jid + " , " + callNumber);

        roomId = callNumber;
        currentCallNumber = jid;
        lastMatchedCallNumber = jid;
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onUserFind currentCallNumber : " + currentCallNumber);

        if (initiator) {
            updateMatchingResult(ArgoConstants.MY_CALL_NUMBER, currentCallNumber, mFilterAge, mFilterGender, mFilterRegion);
        } else {
            updateMatchingResult(currentCallNumber, ArgoConstants.MY_CALL_NUMBER, mFilterAge, mFilterGender, mFilterRegion);
        }

        UserInfo info = new UserInfo();
        info.setUserCallNumber(jid);

        if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
            CallFragment item = (CallFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
            item.setUserInfo(info);
        }

        // Tells the signaling client that the match is done for this room and peer.
        onProgressDone();
    }

    /**
     * Reports the pair and the filters used. The response is ignored.
     */
    private void updateMatchingResult(String caller, String callee, String filterAge, String filterGender, String filterRegion) {
        CustomLog.v(TAG + hashCode(), "updateMatchingResult");

        RequestParams params = new RequestParams();
        params.put("offerUserCallNumber", caller);
        params.put("answerUserCallNumber", callee);
        params.put("ageFilter", filterAge);
        params.put("genderFilter", filterGender);
        params.put("countryFilter", filterRegion);
        params.put("appType", ArgoConstants.APP_TYPE);

        ApiHelper.getInstance().updateMatchingResult(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            }
        });
    }

    private void reportError(final String description) {
        // Runs on the UI thread and only while isError is false. It shows a retry toast and the
        // loading dialog, then ends the call.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "reportError : " + description);

                    if (!isError) {
                        try {
                            Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                            mLoadingDialog.show();
                            prepareDisconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private boolean isPeerConnectionCreated = false;

    /**
     * Holds startMatchKey so that it cannot run during startMatch. Without a peer connection
     * disconnectInternal runs here directly; otherwise the client is closed and set to null under
     * peerSyncKey, and disconnectInternal is left to onPeerConnectionClosed.
     */
    public void disconnect() {
        CustomLog.v(TAG + hashCode(), "disconnect");

        synchronized (startMatchKey) {
            CustomLog.v(TAG + hashCode(), "sync DISCONNECT s");
            if (appRtcClient != null) {
                appRtcClient.disconnectFromRoom();
            }

            CustomLog.d(TAG + hashCode(), "isPeerConnectionCreated ? " + isPeerConnectionCreated);
            if (!isPeerConnectionCreated) {
                CustomLog.d(TAG + hashCode(), "disconnect disconnectInternal s");
                disconnectInternal();
                CustomLog.d(TAG + hashCode(), "disconnect disconnectInternal e");
            }

            if (peerConnectionClient != null) {
                CustomLog.e(TAG + hashCode(), "disconnection, try peerConnectionClient.close");
                synchronized (peerSyncKey) {
                    peerConnectionClient.close();
                    peerConnectionClient = null;
                }
            }
            CustomLog.v(TAG + hashCode(), "sync DISCONNECT e");
        }
    }

    /**
     * A full disconnect either returns to the preview or, after a swipe, starts matching on the
     * new page. A rematch notifies the page and posts REMATCH after 1000 ms. With neither flag set
     * nothing happens.
     */
    private void disconnectInternal() {
        try {
            CustomLog.v(TAG, TAG_ARMATCHDETAIL + "disconnectInternal : current=" + mViewPager.getCurrentItem() + " , reason=" + rematchReason + " , isDisconnecting=" + isDisconnecting);
            if (isDisconnecting && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "disconnectInternal(), isSwipe : " + isSwipe + ", currentCallPage : " + currentCallPage);
                        // Without a swipe the preview resumes, the pager goes back to page 0 with
                        // swiping allowed, and the old call page is told it is disconnected. With
                        // a swipe the new page is already on screen, so only the old page is
                        // notified and matching restarts there.
                        if (!isSwipe) {
                            ((FragmentLifeCycle) mPagerAdapter.getItem(0)).onMessage(FragmentMessage.RESUME_PREVIEW, null);
                            mViewPager.setCurrentItem(0, true);
                            setSwipeable(true);

                            if (mPagerAdapter.getItem(currentCallPage) instanceof CallFragmentListener) {
                                CallFragmentListener fragment = (CallFragmentListener) mPagerAdapter.getItem(currentCallPage);
                                fragment.onDisconnect();
                            }
                            currentCallPage = 0;
                        } else {
                            if (mPagerAdapter.getItem(currentCallPage) instanceof CallFragmentListener) {
                                CallFragmentListener fragment = (CallFragmentListener) mPagerAdapter.getItem(currentCallPage);
                                fragment.onDisconnect();
                            }
                            startMatch(true);
                        }
                        mLoadingDialog.dismiss();
                        isRematching = false;
                    }
                });
            } else if (isRematching) {
                boolean bMatch = mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener;
                CustomLog.v(TAG + hashCode(), "is CallFragmentListener : " + bMatch);
                if (bMatch) {
                    CallFragmentListener fragment = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
                    // A reason other than NORMAL, such as a timeout, is passed as true.
                    if (rematchReason != REMATCH_REASON_NORMAL) {
                        fragment.onReMatch(true);
                    } else {
                        fragment.onReMatch(false);
                    }
                    // isRematching is cleared only when the page is a CallFragmentListener, but
                    // REMATCH is posted in either case.
                    isRematching = false;
                }
                mHandler.sendEmptyMessageDelayed(REMATCH, DELAY_USER_REPORT_VIDEO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onProgressDone() {
        CustomLog.v(TAG + hashCode(), "onProgressDone, isConnected : " + mViewPager.isConnected());
        if (appRtcClient != null) {
            appRtcClient.onProgressDone(roomId, currentCallNumber);
        }
    }

    /**
     * The state is stored even without a client; enabling remote audio is the inverse of mute.
     */
    public void setSpeakerMute(boolean on) {
        isMute = on;
        if (peerConnectionClient != null) {
            peerConnectionClient.setRemoteAudioEnabled(!on);
        }
    }

    public boolean isSpeakerMute() {
        return isMute;
    }

    public void prepareRematch(boolean reason) {
        // Runs only on a call page and only when no rematch or disconnect is already under way, so
        // repeated triggers queue a single teardown. START_DISCONNECT is queued before the
        // removeMessages calls, so it is not cancelled by them.
        CustomLog.v(TAG, TAG_ARMATCHDETAIL + "prepareRematch, " + mViewPager.getCurrentItem() + " , " + isDisconnecting + " , " + isRematching);
        if (mViewPager.getCurrentItem() != 0 && !isRematching && !isDisconnecting) {
            isRematching = true;
            currentCallNumber = null;
            CustomLog.d(TAG, TAG_ARMATCHDETAIL + "prepareRematch currentCallNumber : " + currentCallNumber);

            setSwipeable(false);
            if (peerConnectionClient != null) {
                peerConnectionClient.setRemoteAudioEnabled(false);
            }
            mHandler.sendEmptyMessage(START_DISCONNECT);
            mViewPager.setDisconnected();

            mHandler.removeMessages(START_CALL);
            mHandler.removeMessages(CHANGE_SWIPEABLE);
            mHandler.removeMessages(REMATCH);
        }
    }

    public void prepareDisconnect() {
        // A later call is a no-op until startMatch clears isDisconnecting. Clearing
        // isStartMatching means the next call-page selection starts a new match and a late
        // CHANGE_SWIPEABLE leaves swiping off.
        CustomLog.v(TAG + hashCode(), "prepareDisconnect, " + isRematching + " , " + isDisconnecting);
        if (mViewPager.getCurrentItem() != 0 && !isDisconnecting) {
            isDisconnecting = true;
            currentCallNumber = null;
            CustomLog.d(TAG, TAG_ARMATCHDETAIL + "prepareDisconnect currentCallNumber : " + currentCallNumber);

            mHandler.removeMessages(START_CALL);
            mHandler.removeMessages(CHANGE_SWIPEABLE);
            mHandler.removeMessages(REMATCH);

            if (peerConnectionClient != null) {
                peerConnectionClient.setRemoteAudioEnabled(false);
            }
            mHandler.sendEmptyMessage(START_DISCONNECT);
            mViewPager.setDisconnected();

            isStartMatching = false;
        }
    }

    /**
     * A null parse result, an exception or an HTTP failure ends the call when a call page is
     * showing. A result is applied only if currentCallNumber still matches both the requested
     * number and the returned user's number, so replies for a peer that already left are dropped.
     */
    public void lookupUserInfo(final String myCurrentCallNumber) {
        CustomLog.d(TAG, TAG_ARMATCH + "lookupUserInfo : " + myCurrentCallNumber + "\n=====");

        ApiHelper.getInstance().lookupUserInfo(myCurrentCallNumber, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                String data = new String(body);
                CustomLog.d(TAG, TAG_ARMATCHDETAIL + "lookupUserInfo onSuccess : " + myCurrentCallNumber);

                try {
                    UserInfo info = Utils.parseJsonData(new JSONObject(data), UserInfo.class);
                    Log.d("devtrace","yes12"+ info );
                    if(info == null) {
                        Utils.showSimpleToast(CallPagerFragment.this.getContext(), getString(R.string.LN_CALL_FIND));
                        if (mViewPager.getCurrentItem() > 0) {
                            mLoadingDialog.show();
                            prepareDisconnect();
                        }
                    } else {
                        if (currentCallNumber != null && currentCallNumber.equals(myCurrentCallNumber) && currentCallNumber.equals(info.getUserCallNumber())) {
                            if (mViewPager.getCurrentItem() > 0) {
                                Log.d("devtrace","yes1");
                                if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                    Log.d("devtrace","yes");
                                    CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());

                                    item.onShowUserInfo(info);
                                    // The profile image is first cleared to null and then filled
                                    // in by userProfileImgDownload.
                                    item.onUpdateUserProfile(null);
                                }
                                userProfileImgDownload(myCurrentCallNumber);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSimpleToast(CallPagerFragment.this.getContext(), R.string.LN_RETRY);
                    if (mViewPager.getCurrentItem() > 0) {
                        mLoadingDialog.show();
                        prepareDisconnect();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
                super.onFailure(statusCode, headers, body, e);
                CustomLog.w(TAG + CallPagerFragment.this.hashCode(), "lookupUserInfo onFailure");

                // Nothing is shown or changed while the activity is finishing. A 404 adds a
                // network toast before the disconnect.
                if( getActivity() != null && getActivity().isFinishing())
                    return;

                if(statusCode == 404)
                    Utils.showSimpleToast(CallPagerFragment.this.getContext(), getString(R.string.LN_LOGIN_NETWORK_BAD));

                if (mViewPager.getCurrentItem() > 0) {
                    mLoadingDialog.show();
                    prepareDisconnect();
                }
            }
        });
    }

    /**
     * A successful body goes to the call page if the peer is unchanged. If the pager is also
     * connected, the image from DBHelper then replaces it, or null. A failure uses the same
     * DBHelper fallback, and an exception in it ends the call.
     */
    public void userProfileImgDownload(final String myCurrentCallNumber) {
        CustomLog.v(TAG + hashCode(), "userProfileImgDownload");

        ApiHelper.getInstance().userProfileImgDownload(myCurrentCallNumber, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                if (body != null) {
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "userProfileImgDownload success");
                    if (currentCallNumber != null && currentCallNumber.equals(myCurrentCallNumber)) {
                        if (mViewPager.getCurrentItem() > 0) {
                            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
                                item.onUpdateUserProfile(body);
                            }
                        }
                    }

                    if (currentCallNumber != null && currentCallNumber.equals(myCurrentCallNumber)) {
                        if (mViewPager.isConnected()) {
                            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());

                                // Any isInserted result other than -25535 leads to reading the
                                // stored image; -25535 shows no image.
                                if (DBHelper.getInstance().isInserted("UserImgTable", myCurrentCallNumber) != -25535) {
                                    item.onUpdateUserProfile(DBHelper.getInstance().getUserProfileImg(myCurrentCallNumber));
                                } else {
                                    item.onUpdateUserProfile(null);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
                super.onFailure(statusCode, headers, body, e);

                try {
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "userProfileImgDownload fail");
                    if (currentCallNumber != null && currentCallNumber.equals(myCurrentCallNumber)) {
                        if (mViewPager.getCurrentItem() > 0) {
                            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                CallFragmentListener item = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
                                if (DBHelper.getInstance().isInserted("UserImgTable", myCurrentCallNumber) != -25535) {
                                    item.onUpdateUserProfile(DBHelper.getInstance().getUserProfileImg(myCurrentCallNumber));
                                } else {
                                    item.onUpdateUserProfile(null);
                                }
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Utils.showSimpleToast(CallPagerFragment.this.getContext(), R.string.LN_RETRY);
                    if (mViewPager.getCurrentItem() > 0) {
                        mLoadingDialog.show();
                        prepareDisconnect();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            boolean success = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        Utils.showSimpleToast(getContext(), R.string.LN_CALL_AUTH_CAM);
                    } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                        Utils.showSimpleToast(getContext(), R.string.LN_CALL_AUTH_MIC);
                    }
                    success = false;
                }
            }
            if (success) {
                int portSize = NatHelper.getInstance().getNatPortsSize();
                int delayTime = portSize * 1000;
                delayTime += 1500;
                CustomLog.i(TAG + hashCode(), "delayTime : " + delayTime + " , portSize : " + portSize);
                mHandler.sendEmptyMessageDelayed(START_CALL, delayTime);
            } else {
                checkPermissionRationale(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
            }
        }
    }

    /**
     * shouldShowRequestPermissionRationale returns false once the user has blocked further
     * prompts. In that case it shows a toast for the first such permission only. In every case it
     * returns to the preview.
     */
    private void checkPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                if (permission.equals(Manifest.permission.CAMERA)) {
                    Utils.showSimpleToast(getContext(), R.string.LN_CALL_AUTH_CAM);
                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    Utils.showSimpleToast(getContext(), R.string.LN_CALL_AUTH_MIC);
                }
                break;
            }
        }

        // Matching stops and the pager returns to the preview, which is resumed, whatever the
        // rationale check found.
        isStartMatching = false;
        mViewPager.setCurrentItem(0, true);
        FragmentLifeCycle item = (FragmentLifeCycle) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        item.onMessage(FragmentMessage.RESUME_PREVIEW, null);
        currentCallPage = 0;
    }

    /**
     * Returns only the denied permissions, so the array is empty when both camera and microphone
     * are granted.
     */
    private String[] checkPermission() {
        CustomLog.v(TAG + hashCode(), "checkPermission");

        int cameraPermissionCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int audioPermissionCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        ArrayList<String> permissionList = new ArrayList<>();
        if (cameraPermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (audioPermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }

        String[] permission = new String[permissionList.size()];
        permissionList.toArray(permission);
        return permission;
    }

    /**
     * Waits portSize times 1000 ms before START_CALL; for example, 2 ports give 2000 ms, with no
     * extra 1500 ms on this path. On API 23 and up missing permissions are requested and this
     * returns, and the flow continues in onRequestPermissionsResult. With bPromotion the promotion
     * check runs first and START_CALL is posted from its done callback.
     */
    private void waitingNatDelayAndStartCall(boolean bPromotion) {
        int portSize = NatHelper.getInstance().getNatPortsSize();
        int delayTime = portSize * 1000;
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "waitingNatDelayAndStartCall : isRematch=" + bPromotion + " , delayTime=" + delayTime);
        CustomLog.i(TAG + hashCode(), "delayTime : " + delayTime + " , portSize : " + portSize);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = checkPermission();
            if (permission.length != 0) {
                requestPermissions(permission, REQUEST_PERMISSION);
                return;
            }
        }

        if (bPromotion) {
            checkPromotionPopup(new BaseActivity.DoneListener() {
                @Override
                public void done() {
                    mHandler.sendEmptyMessageDelayed(START_CALL, delayTime);
                }
            });
        } else {
            mHandler.sendEmptyMessageDelayed(START_CALL, delayTime);
        }
    }

    /**
     * Logs on the 1st, 11th, 21st and later matches, since the check is for a remainder of 1 after
     * incrementing.
     */
    private void firebaseTrace() {
        if (++MATCH_COUNT % 10 == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("screen", CallFragment.class.getSimpleName());
            bundle.putInt("match_count", MATCH_COUNT);
            if (ArgoConstants.mFirebaseAnalytics != null) {
                ArgoConstants.mFirebaseAnalytics.logEvent("TRACE", bundle);
            }
            CustomLog.d(TAG, TAG_ARPAGER + "logEvent : MATCH_COUNT=" + MATCH_COUNT);
        }
    }

    /**
     * The popup shows only when the stored tokens do not cover the P001 cost, the gender filter is
     * "A" and ArgoConstants.isHost returns true for the last peer. lastMatchedCallNumber is then
     * cleared, so one such peer triggers the popup once. The listener goes to the dialog, which
     * decides when START_CALL is posted.
     */
    private void checkPromotionPopup(BaseActivity.DoneListener listener) {
        HashMap<String, Integer> tokenHashMap = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);
        if (!Utils.checkToken(getContext(), tokenHashMap.get("P001")) &&
                "A".equals(mFilterGender) && ArgoConstants.isHost(lastMatchedCallNumber)) {

            PromotionDialog dialog = new PromotionDialog(getActivity(), listener);
            dialog.show();

            lastMatchedCallNumber = null;

        } else {
            listener.done();
        }
    }

    /**
     * Subtracts each code's cost from the stored balance and returns true as soon as it goes below
     * zero. For example, a balance of 5 with costs 3 and 4 gives 2 and then -2, so true. An empty
     * list returns false.
     */
    private boolean isNeedPurchase(ArrayList<String> whereUseCodes) {
        HashMap<String, Integer> tokenHashMap = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);

        int remainToken = Utils.getSharedPrefInt(getString(R.string.pref_remain_token));
        for (int i = 0; i < whereUseCodes.size(); i++) {
            remainToken -= tokenHashMap.get(whereUseCodes.get(i));
            if (remainToken < 0) return true;
        }

        return false;
    }

    /**
     * P001 is added for a gender filter other than "A" and P002 for an age filter other than "00".
     * Null filters add nothing, so no token is spent.
     */
    private ArrayList<String> makeWhereUseCodeList() {
        ArrayList<String> whereUseCodes = new ArrayList<>();

        if (mFilterGender != null && !mFilterGender.equals("A")) {
            whereUseCodes.add("P001");
        }
        if (mFilterAge != null && !mFilterAge.equals("00")) {
            whereUseCodes.add("P002");
        }

        return whereUseCodes;
    }

    /**
     * When tokens fall short, a purchase alert appears whose two buttons both return to the
     * preview, and isStartMatching stays unchanged. Otherwise matching is marked on, swiping is
     * locked and the call page prepares before the delayed start.
     */
    public void startMatch(boolean bPromotion) {
        CustomLog.d(TAG, TAG_ARMATCH + "startMatch : isRematch=" + bPromotion + " ==============================");

        firebaseTrace();
        isSwipe = false;

        if (isNeedPurchase(makeWhereUseCodeList())) {
            CustomLog.d(TAG, TAG_ARMATCH + "startMatch : Need Purchase");

            Utils.createPurchaseAlert(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    mViewPager.setCurrentItem(0, true);
                    currentCallPage = 0;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    mViewPager.setCurrentItem(0, true);
                    currentCallPage = 0;
                }
            });
            return;
        }

        isStartMatching = true;
        isDisconnecting = false;

        setSwipeable(false);

        if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
            ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onPrepareMatching(false);
        }
        waitingNatDelayAndStartCall(bPromotion);
    }

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Selecting a call page locks swiping, hides the tabs, pauses the preview and cancels
        // pending rematches. A new match starts if none is running; otherwise the running one is
        // ended with isSwipe set, so disconnectInternal restarts matching on this page. The next
        // page is then created. Returning to page 0 allows swiping, shows the tabs and stops the
        // audio manager.
        public void onPageSelected(int position) {
            CustomLog.d(TAG + CallPagerFragment.this.hashCode(), TAG_ARPAGER + "onPageSelected : " + position);

            if (position != 0) {
                setSwipeable(false);
                MainActivity.getThis().setTabVisibility(false);
                FragmentLifeCycle item = (FragmentLifeCycle) mPagerAdapter.getItem(0);
                item.onMessage(FragmentMessage.PAUSE_PREVIEW, null);

                mHandler.removeMessages(REMATCH);
                if (!isStartMatching) {
                    synchronized (startMatchKey) {
                        CustomLog.v(TAG + CallPagerFragment.this.hashCode(), "sync previewPage -> callPage s");
                        startMatch(false);
                        CustomLog.v(TAG + CallPagerFragment.this.hashCode(), "sync previewPage -> callPage e");
                    }
                } else {
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "swiped");
                    isSwipe = true; // disconnection for matching
                    prepareDisconnect();
                    if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                        ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onPrepareMatching(false);
                    }
                }

                Message msg = new Message();
                msg.what = CREATE_NEXT_PAGE;
                msg.obj = position;
                mHandler.sendMessage(msg);

            } else {
                setSwipeable(true);

                if (MainActivity.getThis() != null) MainActivity.getThis().setTabVisibility(true);
                if (audioManager != null) {
                    try {
                        audioManager.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    audioManager = null;
                }
            }
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Serves pages from mFragmentsList and creates a CallFragment for any position that has no
     * entry. getCount is the map size, which includes entries set to null.
     */
    public class CallPagerAdapter extends FragmentPagerAdapter {

        final FragmentManager mFm;

        CallPagerAdapter(FragmentManager fm) {
            super(fm);
            this.mFm = fm;
        }

        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            if (mFragmentsList.get(position) != null) {
                return mFragmentsList.get(position);
            } else {
                CallFragment fragment = CallFragment.newInstance(position);
                addFragment(position, fragment);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return mFragmentsList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (MainActivity.getThis() != null && !MainActivity.getThis().isFinishing() && isAdded()) {
                try {
                    Fragment fragment = (Fragment) super.instantiateItem(container, position);
                    mFragmentsList.put(position, fragment);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return getItem(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            super.destroyItem(container, position, item);

            if (MainActivity.getThis() == null || MainActivity.getThis().isFinishing()) {
                return;
            }
            if (!isAdded()) {
                return;
            }

            if (position != 0) {
                try {
                    mFm.beginTransaction().remove((CallFragment) mFragmentsList.get(position)).commitAllowingStateLoss();
                    mFragmentsList.put(position, null);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void addFragment(int position, Fragment fragment) {
            mFragmentsList.put(position, fragment);
            notifyDataSetChanged();
        }

        /**
         * Drops only null entries, so getCount shrinks to the live pages; positions are not
         * renumbered.
         */
        public void clear() {

            Iterator<Map.Entry<Integer, Fragment>> iter = mFragmentsList.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, Fragment> entry = iter.next();
                if (entry.getValue() == null) {
                    iter.remove();
                }
            }

            notifyDataSetChanged();
        }
    }

    public boolean isMatching() {
        return isStartMatching;
    }

    /**
     * Callbacks this fragment sends to the call page on screen, covering room connection,
     * matching, rematch and timeout, disconnect, report completion, chat, gifts, icons and peer
     * profile updates.
     */
    interface CallFragmentListener {
        void onConnectedToRoom(AppRTCClient.SignalingParameters params, PeerConnectionClient peerConnectionClient);

        void onDisconnect();

        void onPrepareMatching(boolean prepare);

        void onPrivateChat(int msgType, String msg);

        void onReMatch(boolean reason);

        void onRecieveGift(String msg, int giftIconId);

        void onReportDone();

        void onShowChat(String userName, String msg);

        void onShowIcon(int iconID, String userName, String msg);

        void onShowUserInfo(UserInfo info);

        void onStartCall();

        void onTimeout();

        void onUpdateUserProfile(byte[] profileImage);
    }

}
