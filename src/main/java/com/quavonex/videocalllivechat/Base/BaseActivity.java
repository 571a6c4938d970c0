/*
 * Base activity for the app's screens. On create it sets up the window, analytics, shared
 * preferences and the database singleton. It routes main-thread messages for the loading dialog,
 * the update prompt and incoming direct-call signals. It also runs the launch-time sync of server
 * data in two rounds. cmd1_3_getSyncDate compares the server's sync dates with the local ones and
 * fills mCmd_1 and mCmd_2 with the names of the categories to refresh. requestCategory_1 and
 * requestCategory_2 then start the lookup for each name they know, and each callback reports back
 * through checkCategoryRequest, which fires the round's DoneListener once its list is empty.
 * Results go to shared preferences, the DataCash store, DBHelper tables and static fields of
 * ArgoConstants and DBHelper. The remaining methods handle friend requests, direct calls and paid
 * features through ApiHelper callbacks that end in a DoneListener or CheckListener.
 */
package com.quavonex.videocalllivechat.Base;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.CertifyPhoneActivity;
import com.quavonex.videocalllivechat.Activity.LoginActivity;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Activity.main.DirectCallActivity;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Async.SignalHelper;
import com.quavonex.videocalllivechat.Async.VFHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants.AppEventType;
import com.quavonex.videocalllivechat.Base.ArgoConstants.FriendRequestSubType;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.CallEndDialog;
import com.quavonex.videocalllivechat.Dialog.CustomConfirmDialog;
import com.quavonex.videocalllivechat.Dialog.LoadingDialog;
import com.quavonex.videocalllivechat.Dialog.PromotionDialog;
import com.quavonex.videocalllivechat.Fragment.CallPagerFragment;
import com.quavonex.videocalllivechat.Manager.DirectCallBridgeManger;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.LikeItModel;
import com.quavonex.videocalllivechat.Model.RecommendVideoHostInfo;
import com.quavonex.videocalllivechat.Model.RecommendVideoSetting;
import com.quavonex.videocalllivechat.Model.RegionItem;
import com.quavonex.videocalllivechat.Model.ServerInfo;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_CATEGORY;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.MarketVersionChecker;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import static com.quavonex.videocalllivechat.Base.ArgoConstants.MY_CALL_NUMBER;
import static com.quavonex.videocalllivechat.Base.ArgoConstants.MY_TEAM_CALL_NUMBER;
import static com.quavonex.videocalllivechat.Base.ArgoConstants.MY_USER_INFO;
import static com.quavonex.videocalllivechat.Base.ArgoConstants.NETWORK_COUNTRY_CODE;
import static com.quavonex.videocalllivechat.Base.ArgoConstants.OS_VERSION;
import static com.quavonex.videocalllivechat.Base.ArgoConstants.PROHIBITED_WORDS_LIST;
import static com.quavonex.videocalllivechat.Base.ArgoConstants.isHost;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_COUNTRY_LOCK;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_SERVER_INFO;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_TOKEN_COST;
import static com.quavonex.videocalllivechat.Others.DataCashKeys.CASH_KEY_TOKEN_HEART_INFO;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_BE_CUTOUT_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_COUNTRY_FILTER_CHARGE_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_COUNTRY_FILTER_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_FRIEND_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_FRIEND_INFO_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_FRIEND_LIKE_IT_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_ITEM_EMOTICON_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_ITEM_OVERLAY_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_ITEM_STICKER_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_ITEM_TIME_STICKER_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_MY_INFO_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_PROHIBITED_WORDS_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_RECOMMEND_VIDEO_SETTING_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_SERVER_DATE;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_TOKEN_HEART_INFO;
import static com.quavonex.videocalllivechat.Utils.DBHelper.SYNC_TOKEN_INFO;

/**
 * The pending-category lists, the round listeners and the handler are instance fields. Sync
 * progress started in one activity is therefore not visible to another. Subclasses share
 * everything below through inheritance and call the cmd and request methods in the order the
 * overview describes.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Passed as the first format argument of the camera-change prompt in onClickCameraChange.
     * Nothing else in this class reads it.
     */
    private final int CAMERA_EXPIRE_DATE = 1;
    /**
     * Message codes for mBaseHandler. Code on any thread can send them with sendEmptyMessage, as
     * hostDirectCall does, so the dialog is shown and dismissed on the main looper.
     */
    protected final int START_LOADING_DIALOG = 101;
    protected final int STOP_LOADING_DIALOG = 102;
    /**
     * checkUpdate sends this with arg1 set to one of the two codes below. The handler treats any
     * arg1 other than CANCELABLE_UPDATE as a forced update.
     */
    private static final int SHOW_UPDATE_DIALOG = 600;
    private static final int FORCE_UPDATE = 11;
    private static final int CANCELABLE_UPDATE = 12;

    /**
     * Handler code whose msg.obj must be a fully built Intent. The handler starts it for result
     * under REQUEST_DIRECT_CALL with no transition animation.
     */
    public static final int START_DIRECT_CALL = 1001;

    /**
     * Request code shared by GotoDirectCallActivity and the START_DIRECT_CALL branch of the
     * handler. onActivityResult tells the result codes below apart only under this code.
     */
    public static final int REQUEST_DIRECT_CALL = 2000;
    public static final int RESULT_DIRECT_RESTART = 2001;               // change direct call
    public static final int RESULT_DIRECT_NOT_ENOUGH_TOKEN = 2002;     // no token
   public static final int RESULT_DIRECT_END = 2003;                   // message call
   public static final int RESULT_DIRECT_NOTHING = 2009;               // get on preview
    /**
     * Used by GotoCertifyPhoneActivity. onActivityResult here does not branch on it, so a subclass
     * must handle that result itself.
     */
    public static final int REQUEST_CERTIFY_PHONE = 3000;
    private final String TAG = "BaseActivity";

    // Chat Message Type
    public static final int MESSAGE_SYSTEM = 903;
    /**
     * Of these chat codes, only MESSAGE_DIRECT_CALL is used in this class, as a handler message
     * code and as the "type" extra given to DirectCallActivity.
     */
    public static final int MESSAGE_CHAT = 904;
    public static final int MESSAGE_DIRECT_CALL = 906;
    public static final int MESSAGE_LIKE_IT = 907;
    public static final int MESSAGE_PRIVATE_CHAT = 908;

    /**
     * Set in onCreate from DBHelper.getInstance() and null before that, so the sync callbacks that
     * write sync dates rely on onCreate having run.
     */
    protected DBHelper helper;
    /**
     * Filled only by cmd1_5_serverDataLookup, which also publishes the same object to shared
     * preferences and DataCash.
     */
    protected ServerInfo mServerInfo;
    /**
     * Never created in this class. The handler and onDestroy test it for null, so a subclass that
     * wants the loading dialog must assign it.
     */
    public LoadingDialog mLoadingDialog;

    /**
     * Bound to the main looper, so network callbacks and AsyncTasks can hand UI work to it safely.
     * Messages are ignored once the activity is finishing, and onDestroy clears anything still
     * queued.
     */
    public Handler mBaseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // This guard covers only messages that reach handleMessage. Runnables given to post or
            // postDelayed are dispatched through Message.callback and skip it.
            if (isFinishing()) {
                return;
            }

            // Showing only when not already visible makes repeated START messages harmless. The
            // matching test on STOP likewise makes extra dismissals harmless.
            if (msg.what == START_LOADING_DIALOG) {
                if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                    mLoadingDialog.show();
                }
            } else if (msg.what == STOP_LOADING_DIALOG) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            } else if (msg.what == SHOW_UPDATE_DIALOG) {
                // A cancelable update carries the store version in msg.obj so the cancel button
                // can remember it. The forced branch passes an empty string because its dialog has
                // no cancel button to store it.
                if (msg.arg1 == CANCELABLE_UPDATE) {
                    showUpdateDialog(false, msg.obj.toString());
                } else {
                    showUpdateDialog(true, "");
                }
            } else if (msg.what == MESSAGE_DIRECT_CALL) {
                // The map must hold String values under these four keys. A missing key yields
                // null, and "free" is only ever compared with "1".
                HashMap data = (HashMap) msg.obj;
                String userCallNumber = (String) data.get("userCallNumber");
                String roomId = (String) data.get("roomId");
                String free = (String) data.get("free");
                String languageCode = (String) data.get("languageCode");

                // arg1 carries a DirectCallSubType ordinal, so the sender must put ordinal(), not
                // a custom code, into arg1. Any other value falls through all three branches and
                // is dropped.
                if (msg.arg1 == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal()) {
                    CustomLog.e(MainActivity.CHAT_TAG, "TYPE CANCEL Roomid : " + roomId);
                    DirectCallBridgeManger.cancelDirectCall(BaseActivity.this, userCallNumber, roomId);
                } else if (msg.arg1 == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) {
                    CustomLog.e(MainActivity.CHAT_TAG, "TYPE REJECT");
                    DirectCallBridgeManger.rejectDirectCall(userCallNumber);
                } else if (msg.arg1 == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()) {
                    CustomLog.e(MainActivity.CHAT_TAG, "ARDIRECT MESSAGE_TYPE_DIRECT_REQUEST Roomid : " + roomId);
                    // 무료 요청은 이미 저장된 회원에게서 온 경우에만 처리
                    if (!"1".equals(free) || DBHelper.getInstance().isInserted("UserTable", userCallNumber) != -25535) {
                        HashMap<String, String> callInfo = new HashMap<>();
                        callInfo.put("userCallNumber", userCallNumber);
                        callInfo.put("roomId", roomId);
                        callInfo.put("free", free);
                        callInfo.put("languageCode", languageCode);
                        // Cached before the MainActivity check, so the pending call stays in
                        // DataCash even when that check returns early. changeDirectCall and the
                        // change-call dialog can read it later.
                        DataCash.getInstance().put(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL, callInfo);

                        if (MainActivity.getThis() == null) {
                            return;
                        }

                        // The call pager sits at adapter index 3 and is cast to CallPagerFragment.
                        // While it is matching, the user is asked whether to switch calls.
                        // Otherwise, if DirectCallBridgeManger.directCallListenere is set, a
                        // DirectCallActivity opens with the disconnect-and-call text. If neither
                        // holds, the switch happens at once.
                        if (((CallPagerFragment) MainActivity.getThis().mSectionsPagerAdapter.getItem(3)).isMatching()) {
                            DirectCallBridgeManger.showChangeCallDialog(BaseActivity.this, userCallNumber, free);
                        } else if (DirectCallBridgeManger.directCallListenere != null) {
                            Intent intent = new Intent(BaseActivity.this, DirectCallActivity.class);
                            intent.putExtra("userCallNumber", userCallNumber);
                            intent.putExtra("msg", getString(R.string.LN_CALL_DISCON_N_CALL));
                            intent.putExtra("type", MESSAGE_DIRECT_CALL);
                            intent.putExtra("free", free);
                            startActivity(intent);
                        } else {
                            DirectCallBridgeManger.changeDirectCall(BaseActivity.this);
                        }
                    }
                }
            } else if (msg.what == START_DIRECT_CALL) {
                // msg.obj must be an Intent or the cast throws on the main thread.
                // overridePendingTransition(0, 0) right after the start suppresses the open
                // animation.
                Intent intent = (Intent) msg.obj;
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivityForResult(intent, REQUEST_DIRECT_CALL);
                overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Created once by procNeedCertifyPhone and kept, so later calls find it non-null and do not
     * build a second dialog.
     */
    AlertDialog certifyCheckDialog;

    /**
     * Millisecond time of the last single back press. Starting at 0 makes the first gap equal to
     * the current time, far above the 2000 ms window, so the first press only arms the exit.
     */
    protected long backPressedTime = 0;
    /**
     * Written by procMyInfoPaused from the account's report code and appended to the pause
     * message. A code other than the one it maps keeps the value from an earlier call.
     */
    private String reportMessage;

    /**
     * Must already be true when onCreate runs, for example through a subclass field initializer.
     * onCreate then restarts the app when no MainActivity instance exists.
     */
    public boolean isMainSubActivity = false;
    /**
     * Written on a background thread by registGcmInBackground and read by userDeviceInfoSave,
     * which that method posts to the main looper after the write.
     */
    public String gcmRegId;
    String test = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked right after super.onCreate. Utils.RestartApp is called, but onCreate does not
        // return here, so the rest of the setup still runs for this instance.
        if (isMainSubActivity) {
            if (MainActivity.getThis() == null) {
                CustomLog.e(TAG, "ARLAUNCH MainActivity is Null.");
                Utils.RestartApp(this);
            }
        }

        // Fresco and the Firebase objects are set up on every create. The Firebase instances go
        // into ArgoConstants static fields that other classes read.
        Fresco.initialize(this);
        ArgoConstants.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ArgoConstants.mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();

        ArgoConstants.initFilePath(this);

        // 세로 전용
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Pan mode keeps the focused field visible when the keyboard opens, and the keep-screen-on
        // flag stops the display sleeping during calls or previews on any subclass screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stable layout with a transparent status bar on API 21 and up lets content draw under the
        // status bar. setStatusBarColor below lets a subclass choose another color.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CustomLog.d("ARGO", "BaseActivity setStatusBarColor : " + Color.TRANSPARENT);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Shared preferences and the DBHelper singleton must be ready before updateMyInfo, which
        // reads a preference key and then a database row.
        Utils.initSharedPref(getApplicationContext());
        DBHelper.setInstance(getApplicationContext());
        helper = DBHelper.getInstance();

        updateMyInfo();
        ArgoConstants.getArgoStateMgr();    // argo 상태 관리자 불러오기
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the state manager's check accepts this activity, MainActivity's resume work runs
        // too, even when a sub-screen is the one resuming.
        if (ArgoConstants.getArgoStateMgr().check(this)) {
            if (MainActivity.getThis() != null) {
                MainActivity.getThis().onResumeProc();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending message and runnable. A delayed closeScreen from
        // finishOnError and any posted toast or dialog runnable never run after destroy.
        mBaseHandler.removeCallbacksAndMessages(null);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    public void onBackPressed() { // 기본 back 동작
        long backBtnPressedTime = System.currentTimeMillis();
        long timeGap = backBtnPressedTime - backPressedTime;

        // Worked case: a press at 10000 ms stores the time and shows the hint toast. A press at
        // 11500 ms gives a gap of 1500 and exits the task and kills the process. A press at 12500
        // ms gives 2500 and only re-arms. A negative gap, after a clock change, also only re-arms.
        if (0 <= timeGap && 2000 >= timeGap) {
            setResult(RESULT_CANCELED);
            this.finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            backPressedTime = backBtnPressedTime;
            Utils.showSimpleToast(this, R.string.LN_ETC_BACK, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Calls super.finish directly, so any finish override in a subclass is bypassed. closeScreen
     * and the failure paths of the sync lookups close the screen through this.
     */
    public void finishActivity() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // RESULT_DIRECT_RESTART switches to the cached pending call and sends no disconnect
        // notice. Every other result tells the call pager the call ended, even while finishing. Only
        // the two results below then show a dialog. RESULT_DIRECT_NOTHING and RESULT_CANCELED show
        // nothing.
        if (requestCode == REQUEST_DIRECT_CALL) {
            if (resultCode == RESULT_DIRECT_RESTART) {
                DirectCallBridgeManger.changeDirectCall(this);
            } else {
                if (MainActivity.getThis() != null) {
                    MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.DIRECTCALL_DISCONNECT, null);
                }

                if (isFinishing()) {
                    return;
                }

                if (resultCode == RESULT_DIRECT_NOT_ENOUGH_TOKEN) {
                    PromotionDialog dialog = new PromotionDialog(this, null);
                    dialog.setText(getString(R.string.LN_DIRECTCALL_END_NOT_ENOUGH_TOKEN));
                    dialog.show();
                } else if (resultCode == RESULT_DIRECT_END) {
                     CallEndDialog dialog = new CallEndDialog(this);
                     dialog.show();
                }
            }
        }
    }

    /**
     * Uses the generic retry text as the toast message. The toast shows at once and the screen
     * closes after delayTime milliseconds.
     */
    public void finishOnError(int delayTime) {
        finishOnError(delayTime, getString(R.string.LN_RETRY));
    }

    /**
     * Closes the screen at once, without a toast.
     */
    public void finishOnError() {
        closeScreen();
    }

    /**
     * The close that finishOnError runs; subclasses also call it to close the screen.
     */
    public void closeScreen() {
        finishActivity();
    }

    /**
     * The toast goes through runOnUiThread so it can be called from a network callback thread. The
     * close is a postDelayed runnable, so onDestroy's removeCallbacksAndMessages cancels it, but
     * the handler's isFinishing guard does not apply to it.
     */
    public void finishOnError(int delayTime, final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showSimpleToast(BaseActivity.this, message);
            }
        });

        mBaseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeScreen();
            }
        }, delayTime);
    }

    /**
     * 내 계정 정보를 업데이트한다.
     */
    private boolean updateMyInfo() {
        if (MY_USER_INFO != null) {
            return true;
        }

        ArgoConstants.setMyCallNumber(Utils.getSharedPrefString("myUserCallNumber"));
        ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER));
        CustomLog.d(TAG, "ARLAUNCHDETAIL MY_USER_INFO from DB first : MY_CALL_NUMBER=" + MY_CALL_NUMBER + " , " + MY_USER_INFO);

        return true;
    }

    /**
     * Converts a dp value to pixels by handing it and the current display density to Utils.getDp.
     */
    public int getDp(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Utils.getDp(dp, metrics.density);
    }

    /**
     * The window call exists only on API 21 and up. On older devices the request is silently
     * ignored.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            CustomLog.d("ARGO", "BaseActivity setStatusBarColor : " + color);
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Opens the system details page for this package. The URI is built as "package:" plus the
     * package name, and the result comes back to onActivityResult under the caller's request code.
     */
    public void moveApplicationSetting(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The isMainSubActivity extra is set to true, and the result arrives under
     * REQUEST_CERTIFY_PHONE.
     */
    public void GotoCertifyPhoneActivity() {
        Intent intent = new Intent(this, CertifyPhoneActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isMainSubActivity", true);
        startActivityForResult(intent, REQUEST_CERTIFY_PHONE);
    }

    public void GotoDirectCallActivity(String userCallNumber, String languageCode, AppEventType appEventType,
                                       boolean isHost, String payDirectCallTokenId, boolean isPaymentWhenVideoRecv) {
        // Hosts skip this check. For anyone else, only ACCEPT or RES_ACCEPT lets the call go
        // ahead. Any other relation, including whatever getFriendRelation gives for a number with
        // no friend row, shows the cannot-call toast and returns.
        int relation = DBHelper.getInstance().getFriendRelation(userCallNumber);
        // 호스트가 아니면 친구 관계일 때만 통화 가능
        if (!isHost && relation != FriendRequestSubType.ACCEPT.ordinal()
                && relation != FriendRequestSubType.RES_ACCEPT.ordinal()) {
            Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_CALL);
            return;
        }

        // type "Caller" marks the outgoing side. appEventType travels as its enum name, so the
        // receiver must use valueOf to rebuild it. The result comes back to onActivityResult under
        // REQUEST_DIRECT_CALL.
        Intent intent = new Intent(this, DirectCallActivity.class);
        intent.putExtra("type", "Caller");
        intent.putExtra("appEventType", appEventType.name());
        intent.putExtra("userCallNumber", userCallNumber);
        intent.putExtra("languageCode", languageCode);
        intent.putExtra("isHost", isHost);
        intent.putExtra("payDirectCallTokenId", payDirectCallTokenId);
        intent.putExtra("isPaymentWhenVideoRecv", isPaymentWhenVideoRecv);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivityForResult(intent, REQUEST_DIRECT_CALL);
    }

    /**
     * Spends tokens for whereUseCode. On success, the first element of the JSON array gives the
     * new balance, which is saved before the listener is told true. An empty body or a parse error
     * returns without calling the listener. A failure reports false, after a cash-needed toast
     * when the status is 402.
     */
    public void useToken(final String whereUseCode, final CheckListener checkListener) {
        RequestParams params = new RequestParams();
        params.add("whereUseCode", whereUseCode);

        ApiHelper.getInstance().useToken(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes == null || bytes.length == 0) {
                    return;
                }
                String json = new String(bytes);
                try {
                    CustomLog.d(TAG, BaseActivity.this.hashCode() + " useToken : " + json + " , " + statusCode + " , " + json);
                    JSONArray array = new JSONArray(json);
                    String result = array.getJSONObject(0).getString("result");
                    Utils.putSharedPrefInt(getString(R.string.pref_remain_token), array.getJSONObject(0).getInt("tokenBalances"));

                    // P006 is the camera-change token id, as onClickCameraChange shows. Its reply
                    // also carries expiryDateGMT, which is stored for checkCameraChangeExpireTime,
                    // and the DataCash flag marks camera change as usable right away.
                    if ("P006".equals(whereUseCode)) {
                        result.equals("PAYMENT_ALREADY");
                        Utils.putSharedPrefString(getString(R.string.pref_camera_change_expiry_date),
                                array.getJSONObject(0).getString("expiryDateGMT"));
                        DataCash.getInstance().put(CASH_KEY_CAMERA_CHANGE_USE, true);
                    }

                    if (checkListener != null) {
                        checkListener.check(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.e(TAG, BaseActivity.this.hashCode() + " useToken, " + statusCode);
                if (statusCode == 402) {
                    Utils.showSimpleToast(BaseActivity.this, getString(R.string.LN_CASH_NEED));
                }
                if (checkListener != null) {
                    checkListener.check(false);
                }
            }
        });
    }

    /**
     * Plain completion callback used by both sync rounds, checkUpdate and the friend helpers. It
     * carries no result, so failures are reported by toasts or by not calling it.
     */
    public interface DoneListener {
        void done();
    }

    /**
     * 모든 데이터를 사용하는 처리를 하고 확인 해야 할 사항
     * 1. API 호출 자체가 성공적이었을 때만 해야 한다.
     * 2. 데이터를 변경해서 다시 저장할 일이 있는 처리는 cmd_1 아래에서 해야 한다.
     *
     * @param doneListener
     */

    public synchronized void requestCategory_1(DoneListener doneListener) {//1차
        CustomLog.d(TAG, "ARLAUNCH requestCategory_1 mCmd_1:[" + mCmd_1.size() + "] , " + mCmd_1.toString());
        requestCategory1DoneListener = doneListener;

        if (!mCmd_1.isEmpty()) {

            if (mCmd_1.contains(SYNC_CATEGORY.TOKEN_INFO.name())) {
                cmd1_4_tokenInfoLookup();
            }
            if (mCmd_1.contains(SYNC_CATEGORY.SERVER.name())) {
                cmd1_5_serverDataLookup();
            }
        } else {
            // With nothing pending the round ends at once. Clearing the field means no later
            // checkCategoryRequest can call the same listener again.
            if (requestCategory1DoneListener != null) {
                requestCategory1DoneListener.done();
                requestCategory1DoneListener = null;
            }
        }
    }

    /**
     * Builds ServerInfo from a single response. The signal URLs come from the first SIGNAL entry,
     * one TURN server from the first TURN entry, every STURN entry without credentials, and
     * optional VF entries. The sync date is written only when all of it succeeded, but
     * checkCategoryRequest runs either way so round one can end.
     */
    private void cmd1_5_serverDataLookup() {
        ApiHelper.getInstance().serverDataLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    CustomLog.d("ARGO", "cmd1_5_serverDataLookup : " + json);

                    // wsUrl, wsPostUrl 파싱
                    String wsUrl = jsonObj.getJSONArray("SIGNAL").getJSONObject(0).getString("serverUrl");
                    String wsPostUrl = jsonObj.getJSONArray("SIGNAL").getJSONObject(0).getString("extraServerUrl");

                    // TURN, STURN 파싱
                    String turnServerUrl, turnServerUsername, turnServerPassword;
                    LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();

                    JSONArray array = jsonObj.getJSONArray("TURN");
                    JSONObject obj = array.getJSONObject(0);
                    // replaceAll takes a regular expression, but "argo@" holds no special
                    // characters and matches literally. For example "turn:argo@host:3478" becomes
                    // "turn:host:3478".
                    turnServerUrl = obj.getString("serverUrl").replaceAll("argo@", "");
                    turnServerUsername = obj.getString("serverUsername");
                    turnServerPassword = obj.getString("serverPassword");

                    PeerConnection.IceServer server = new PeerConnection.IceServer(turnServerUrl, turnServerUsername, turnServerPassword);
                    // For this server type the parsed TURN URL is swapped for a fixed one, while
                    // the parsed username and password are kept.
                    if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.이중화테스트) {
                        server = new PeerConnection.IceServer("turn:argo@203.0.113.10:3478", turnServerUsername, turnServerPassword);
                    }
                    iceServers.add(server);

                    array = jsonObj.getJSONArray("STURN");
                    // Each STURN entry becomes an IceServer with empty username and password. An
                    // empty array adds nothing and leaves only the TURN server in the list.
                    for (int k = 0; k < array.length(); k++) {
                        obj = array.getJSONObject(k);
                        server = new PeerConnection.IceServer(obj.getString("serverUrl"), "",
                                "");
                        iceServers.add(server);
                    }

                    // VF 파싱
                    LinkedList<ServerInfo.ServerDetail> vfServers = new LinkedList<>();

                    // VF sits in its own try, so a missing or malformed VF array leaves vfServers
                    // empty or partly filled instead of failing the whole server lookup.
                    try {
                        array = jsonObj.getJSONArray("VF");
                        Gson gson = new Gson();
                        for (int k = 0; k < array.length(); k++) {
                            ServerInfo.ServerDetail item = gson.fromJson(array.getJSONObject(k).toString(), ServerInfo.ServerDetail.class);
                            vfServers.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mServerInfo = new ServerInfo();
                    mServerInfo.setWsUrl(wsUrl);
                    mServerInfo.setWsPostUrl(wsPostUrl);
                    mServerInfo.setIceServers(iceServers);
                    mServerInfo.setVfServers(vfServers);

                    // getVfServer picks from the list set just above, so the static URL reflects
                    // this response. Code that reads VF_SERVER_URL before this callback sees the
                    // earlier value.
                    ArgoConstants.VF_SERVER_URL = mServerInfo.getVfServer().serverUrl; // App 초반 실행 시 한번 세팅

                    // The same object is kept in two places: as JSON under "ServerInfo" in
                    // preferences, and as the live instance in DataCash for readers within this
                    // process.
                    Utils.putSharedPrefString("ServerInfo", new Gson().toJson(mServerInfo));
                    DataCash.getInstance().put(CASH_KEY_SERVER_INFO, mServerInfo);

                    // 완료 됐다면 SYNC 삽입
                    helper.insertSyncDate(SYNC_CATEGORY.SERVER.name());
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }
                checkCategoryRequest(SYNC_CATEGORY.SERVER.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Toast.makeText(BaseActivity.this, getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                // Posting keeps this toast on the main looper whatever thread runs the callback.
                // The direct Toast call above it shows the retry text as well.
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    }
                });
                // No sync date is written, so the next launch asks again; round 1 goes on.
                checkCategoryRequest(SYNC_CATEGORY.SERVER.name());
            }
        });
    }

    /**
     * 2차
     *
     * @param doneListener
     */
    public synchronized void requestCategory_2(DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH requestCategory_2 mCmd_2:[" + mCmd_2.size() + "] , " + mCmd_2.toString());

        requestCategory2DoneListener = doneListener;
        if (!mCmd_2.isEmpty()) {
            if (mCmd_2.contains(SYNC_CATEGORY.FRIEND.name())) {
                cmd2_1_userFriendListLookup();
            }
            if (mCmd_2.contains(SYNC_CATEGORY.FRIEND_INFO.name())) {
                cmd2_2_checkMyFriendsInfo();
            }
            if (mCmd_2.contains(SYNC_CATEGORY.BE_CUTOUT.name())) {
                cmd2_3_beCutoutLookup();
            }
            if (mCmd_2.contains(SYNC_CATEGORY.COUNTRY_FILTER.name())) {
                cmd2_5_regionFilterLookup();
            }
            if (mCmd_2.contains(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name())) {
                cmd2_10_regionFilterChargeLookup();
            }
            if (mCmd_2.contains(SYNC_CATEGORY.TOKEN_HEART_INFO.name())) {
                cmd2_6_tokenHeartInfoLookup();
            }
            if (mCmd_2.contains(SYNC_CATEGORY.FRIEND_LIKE_IT.name())) {
                cmd2_7_lookupFriendLikeIt();
            }
            if (mCmd_2.contains(SYNC_CATEGORY.PROHIBITED_WORDS.name())) {
                cmd2_8_lookupProhibitedWords();
            }
            if (mCmd_2.contains(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name())) {
                cmd2_9_lookupRecommendVideoSetting();
            }

        } else {
            if (requestCategory2DoneListener != null) {
                requestCategory2DoneListener.done();
                requestCategory2DoneListener = null;
            }
        }
    }

    /**
     * Each field holds at most one pending listener. It is set by its request method and nulled
     * right after it fires, so it runs once per request.
     */
    DoneListener requestCategory1DoneListener;
    /**
     * Set by checkUpdate and called from the background task or from the update dialog's cancel
     * button.
     */
    DoneListener updateDoneListener;

    DoneListener requestCategory2DoneListener;


    /**
     * Removes the finished name from both lists, then checks both rounds. ArrayList.remove drops
     * only the first copy, so a name queued twice needs two calls. Worked case: round one has
     * fired and mCmd_2 holds [FRIEND, BE_CUTOUT]. FRIEND finishing leaves one name and nothing
     * fires, and BE_CUTOUT finishing empties it and fires round two's listener.
     */
    public void checkCategoryRequest(String cate) {
        mCmd_1.remove(cate);
        mCmd_2.remove(cate);
        CustomLog.d(TAG, "ARLAUNCH checkCategoryRequest remain mCmd_1:[" + mCmd_1.size() + "] , mCmd_2:[" + mCmd_2.size() + "] , done : [" + cate + "]");
        // Because both rounds are checked on every call, a round-two name finishing can also fire
        // round one's listener if that list is already empty and a listener is waiting.
        if (mCmd_1.isEmpty()) {
            if (requestCategory1DoneListener != null) {
                requestCategory1DoneListener.done();
                requestCategory1DoneListener = null;
            }
        }
        if (mCmd_2.isEmpty()) {
            if (requestCategory2DoneListener != null) {
                requestCategory2DoneListener.done();
                requestCategory2DoneListener = null;
            }
        }
    }


    //1차
    public void cmd1_1_lookUpRemainToken(final DoneListener doneListener) {
        // REMAIN_TOKEN is queued before the request so round one cannot end while the balance is
        // still loading. Only the success path removes it.
        CustomLog.d(TAG, "ARLAUNCH cmd1_1_lookUpRemainToken");
        mCmd_1.add(SYNC_CATEGORY.REMAIN_TOKEN.name());

        ApiHelper.getInstance().remainTokenLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_1_lookUpRemainToken onSuccess : " + json);
                try {
                    JSONObject obj = new JSONObject(json);
                    int remainToken = obj.getInt("tokenBalances");
                    // An older reply with no heart balance stores 0 rather than failing the parse.
                    // doneListener runs only after both balances are saved and only if nothing
                    // threw.
                    int remainHeart = obj.has("heartBalances") ? obj.getInt("heartBalances") : 0;
                    Utils.putSharedPrefInt(getString(R.string.pref_remain_token), remainToken);
                    Utils.putSharedPrefInt(getString(R.string.pref_remain_heart), remainHeart);
                    doneListener.done();

                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }
                checkCategoryRequest(SYNC_CATEGORY.REMAIN_TOKEN.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_1_lookUpRemainToken onFailure : " + statusCode);
                // A 404 means the account lookup failed and shows the login-info text, other
                // statuses show retry. Either way the screen closes and REMAIN_TOKEN stays in
                // mCmd_1.
                if (statusCode == 404) {
                    Utils.showSimpleToast(BaseActivity.this, R.string.LN_LOGIN_INFO_CORRECT);
                } else {
                    Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                }
                finishActivity();
            }
        });
    }

    //1차
    public void cmd1_2_lookupMyInfo(final CheckListener checkListener, final boolean showPopup) {
        // MY_INFO is not queued here. It is removed from the lists only when procMyInfo reports
        // the account usable, and at that point the local sync date is written too.
        CustomLog.d(TAG, "ARLAUNCH cmd1_2_lookupMyInfo");
        ApiHelper.getInstance().lookupUserInfo(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_2_lookupMyInfo onSuccess : " + json);
                try {
                    UserInfo info = Utils.parseJsonData(json, UserInfo.class);

                    // A null parse result skips procMyInfo, and then neither the checkListener nor
                    // checkCategoryRequest is called.
                    if (info != null) {
                        procMyInfo(info, new CheckListener() {
                            @Override
                            public void check(boolean isSuccess) {
                                if (isSuccess) { // 정상 계정일 경우에만 SYNC 삽입
                                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.MY_INFO.name());
                                    checkCategoryRequest(SYNC_CATEGORY.MY_INFO.name());
                                }
                                checkListener.check(isSuccess);
                            }
                        }, showPopup);
                    }
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_2_lookupMyInfo onFailure : " + statusCode);
                // 404 sends the user back to login: LoginActivity swaps to its login fragment,
                // MainActivity logs out, and other subclasses only get the toast. 403 and 500
                // toast and close. Any other failure closes without a message.
                if (statusCode == 404) {
                    Utils.showSimpleToast(BaseActivity.this, getString(R.string.LN_LOGIN_INFO_CORRECT));
                    if (BaseActivity.this instanceof LoginActivity) {
                        ((LoginActivity) BaseActivity.this).changeLoginFragment();
                    } else if (BaseActivity.this instanceof MainActivity) {
                        ((MainActivity) BaseActivity.this).logout(false);
                    }
                } else if (statusCode == 403) {
                    Utils.showSimpleToast(BaseActivity.this, getString(R.string.LN_FRIEND_STOP_USER));
                    finishActivity();
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(BaseActivity.this, getString(R.string.LN_RETRY));
                    finishActivity();
                } else {
                    finishActivity();
                }
            }
        });
    }

    /**
     * 서비스를 계속 이용해도 좋은지 checkListener로 알린다.
     */
    public void procMyInfo(UserInfo info, CheckListener checkListener, boolean showPopup) {
        // The globals are set before any database work, so other code sees the server copy even if
        // the row write below throws. The UserTable row is inserted on -25535 or updated on 25535,
        // then login fields are copied into preferences. checkListener must not be null, because
        // every path ends in a call to it.
        String callNumber = info.getUserCallNumber();
        ArgoConstants.setMyCallNumber(callNumber);
        ArgoConstants.setMyUserInfo(info);
        CustomLog.d(TAG, "ARLAUNCHDETAIL MY_USER_INFO from Server : MY_CALL_NUMBER=" + MY_CALL_NUMBER + " , " + MY_USER_INFO);

        try {
            int s = helper.isInserted("UserTable", callNumber);
            if (s == -25535) { // 처음 insert 된다면 테이블에 삽입
                helper.insertUser(info);
            } else if (s == 25535) { // 이미 insert 되었다면 기존 자료 업데이트
                helper.updateUser(callNumber, info);
            }

            Utils.putSharedPrefString("loginEmail", info.getEmail());
            Utils.putSharedPrefString("myUserCallNumber", callNumber);
            Utils.putSharedPrefString("birthYear", info.getBirthYear());
            Utils.putSharedPrefString("genderCode", info.getGenderCode());
            Utils.putSharedPrefString("countryCode", info.getCountryCode());

            // Decision tree: USE and not paused gives true, optionally with the phone-certify
            // prompt. USE but paused gives false, with the pause popup only when showPopup is set.
            // Any other status gives false, with the stop popup only when showPopup is set. An
            // exception shows the retry toast and gives false.
            if ("USE".equals(info.getUserStatus())) {
                // 정상 사용자
                if (info.getAccountPause()) {
                    // 일시 정지 계정
                    if (showPopup) {
                        procMyInfoPaused();
                    }
                } else {
                    // 접근 허용 계정
                    if (NETWORK_COUNTRY_CODE != null && NETWORK_COUNTRY_CODE.toUpperCase().equals("KR")) {
                        if (info.getCountryCode() != null && info.getCountryCode().equals("KR")) {
                            if (!info.isPhoneCertified()) { // 전화번호 미인증 회원은 문자인증 유도
                                procNeedCertifyPhone();
                            }
                        }
                    }
                    checkListener.check(true);
                    return; // 이상이 없는 일반적인 계정만이 checkListener를 true로 해서 리턴됨.

                }
            } else {
                // 접근 금지 계정
                if (showPopup) {
                    procMyInfoStop();
                }
            }

        } catch (Exception e) {
            Utils.showSimpleToast(this, getString(R.string.LN_RETRY));
            CustomLog.d(TAG, "CALL CATCH : " + e.toString());
            e.printStackTrace();
        }

        checkListener.check(false); // 실패 처리

    }


    /**
     * The outer test avoids posting while the dialog is visible. The inner null test runs on the
     * main looper, so the dialog is built and shown only once. It cannot be dismissed by back or
     * outside taps, and its only button opens the certify screen.
     */
    private void procNeedCertifyPhone() {

        if (certifyCheckDialog == null || !certifyCheckDialog.isShowing()) {
            mBaseHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (certifyCheckDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GotoCertifyPhoneActivity();
                            }
                        });
                        builder.setMessage(getString(R.string.LN_CERTIFY_PHONE_DETAIL));

                        certifyCheckDialog = builder.create();
                        certifyCheckDialog.show();
                    }

                }
            });
        }
    }

    private void procMyInfoPaused() {
        // Read when called, right after procMyInfo stored the server copy. The runnable uses this
        // captured object even if MY_USER_INFO changes before it runs.
        final UserInfo info = ArgoConstants.MY_USER_INFO;

        mBaseHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                // With cancel disabled, the confirm button is the only way out, and it closes the
                // screen.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                });


                // Only IMPROPER_VIDEO has a mapped message. An empty code gives a single space, so
                // the last line of the dialog is blank rather than missing.
                if (StringUtils.isNotEmpty(info.getReportCode())) {
                    String code = info.getReportCode();

                    switch (code) {
                        case "IMPROPER_VIDEO":
                            reportMessage = getString(R.string.LN_MSG_IMPROPER_PHOTO);
                            break;

                    }
                } else {
                    reportMessage = " ";
                }

                String msg = null;
                try {
                    String from = info.getAccountPauseStopDateGMT();

                    // The stored stop time has no zone, so "+0000" is appended and parsed with the
                    // Z pattern as GMT, then formatted in the account's own timezone. For example,
                    // 15:00:00 GMT for an account at +09:00 shows as 00:00:00 of the next day. Any
                    // parse error falls back to the raw GMT text.
                    SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                    from = from + "+0000";
                    Date date = fromFormat.parse(from);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone(info.getTimezone()));

                    msg = getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + sdf.format(date) + " )\n\n : " + reportMessage;
                } catch (Exception e) {
                    msg = getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + info.getAccountPauseStopDateGMT() + " )\n\n : " + reportMessage;
                }
                builder.setMessage(msg);


                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
    }

    /**
     * Shows one of two fixed texts for LEAVE or SUSPEND. Any other status leaves the message
     * unset, and a null status throws inside the try and is only logged. The dialog is shown
     * either way, and confirming closes the screen.
     */
    private void procMyInfoStop() {
        final UserInfo info = ArgoConstants.MY_USER_INFO;

        mBaseHandler.post(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                });

                try {
                    if (info.getUserStatus().equals("LEAVE")) {
                        builder.setMessage(getString(R.string.LN_FRIEND_LEAVE_USER));
                    } else if (info.getUserStatus().equals("SUSPEND")) {
                        builder.setMessage(getString(R.string.LN_FRIEND_STOP_USER));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
    }


    //1차
    public void cmd1_3_getSyncDate(final DoneListener doneListener) {
        // SYNC_DATE is queued first, so round one cannot complete until this reply is handled. The
        // catch path still removes it, but onFailure only toasts and leaves it queued.
        CustomLog.d(TAG, "ARLAUNCH cmd1_3_getSyncDate");
        mCmd_1.add(SYNC_CATEGORY.SYNC_DATE.name());

        ApiHelper.getInstance().getSyncDate(new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_3_getSyncDate onSuccess : " + json);
                try {
                    JSONObject obj = new JSONObject(json);

                    // Each server date is copied into its DBHelper static only when the key is
                    // present. An absent key keeps whatever value the static held before, which is
                    // null for a category the server never sent in this process.
                    if (obj.has(SYNC_CATEGORY.FRIEND.name())) {
                        SYNC_FRIEND_DATE = obj.getString(SYNC_CATEGORY.FRIEND.name());
                    }

                    if (obj.has(SYNC_CATEGORY.FRIEND_INFO.name())) {
                        SYNC_FRIEND_INFO_DATE = obj.getString(SYNC_CATEGORY.FRIEND_INFO.name());
                    }

                    if (obj.has(SYNC_CATEGORY.BE_CUTOUT.name())) {
                        SYNC_BE_CUTOUT_DATE = obj.getString(SYNC_CATEGORY.BE_CUTOUT.name());
                    }

                    if (obj.has(SYNC_CATEGORY.SERVER.name())) {
                        SYNC_SERVER_DATE = obj.getString(SYNC_CATEGORY.SERVER.name());
                    }

                    if (obj.has(SYNC_CATEGORY.COUNTRY_FILTER.name())) {
                        SYNC_COUNTRY_FILTER_DATE = obj.getString(SYNC_CATEGORY.COUNTRY_FILTER.name());
                    }

                    if (obj.has(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name())) {
                        SYNC_COUNTRY_FILTER_CHARGE_DATE = obj.getString(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                    }

                    if (obj.has(SYNC_CATEGORY.TOKEN_INFO.name())) {
                        SYNC_TOKEN_INFO = obj.getString(SYNC_CATEGORY.TOKEN_INFO.name());
                    }


                    if (obj.has(SYNC_CATEGORY.TOKEN_HEART_INFO.name())) {
                        SYNC_TOKEN_HEART_INFO = obj.getString(SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                    }

                    if (obj.has(SYNC_CATEGORY.MY_INFO.name())) {
                        SYNC_MY_INFO_DATE = obj.getString(SYNC_CATEGORY.MY_INFO.name());
                    }

                    if (obj.has(SYNC_CATEGORY.FRIEND_LIKE_IT.name())) {
                        SYNC_FRIEND_LIKE_IT_DATE = obj.getString(SYNC_CATEGORY.FRIEND_LIKE_IT.name());
                    }
                    if (obj.has(SYNC_CATEGORY.PROHIBITED_WORDS.name())) {
                        SYNC_PROHIBITED_WORDS_DATE = obj.getString(SYNC_CATEGORY.PROHIBITED_WORDS.name());
                    }
                    if (obj.has(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name())) {
                        SYNC_RECOMMEND_VIDEO_SETTING_DATE = obj.getString(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                    }

                    if (obj.has(SYNC_CATEGORY.ITEM_OVERLAY.name())) {
                        SYNC_ITEM_OVERLAY_DATE = obj.getString(SYNC_CATEGORY.ITEM_OVERLAY.name());
                    }
                    if (obj.has(SYNC_CATEGORY.ITEM_STICKER.name())) {
                        SYNC_ITEM_STICKER_DATE = obj.getString(SYNC_CATEGORY.ITEM_STICKER.name());
                    }
                    if (obj.has(SYNC_CATEGORY.ITEM_TIME_STICKER.name())) {
                        SYNC_ITEM_TIME_STICKER_DATE = obj.getString(SYNC_CATEGORY.ITEM_TIME_STICKER.name());
                    }
                    if (obj.has(SYNC_CATEGORY.ITEM_EMOTICON.name())) {
                        SYNC_ITEM_EMOTICON_DATE = obj.getString(SYNC_CATEGORY.ITEM_EMOTICON.name());
                    }

                    // Local dates recorded by insertSyncDate. An empty map means nothing has been
                    // synced on this install, so every category of both rounds is queued without
                    // comparing.
                    HashMap<String, String> date = helper.getAllSyncDate();
                    if (date.size() == 0) { // 한 개도 없었으면 서버에서 모두 조회해야 함.
                        mCmd_1.add(SYNC_CATEGORY.TOKEN_INFO.name());
                        mCmd_1.add(SYNC_CATEGORY.SERVER.name());

                        mCmd_2.add(SYNC_CATEGORY.FRIEND.name());
                        mCmd_2.add(SYNC_CATEGORY.FRIEND_INFO.name());
                        mCmd_2.add(SYNC_CATEGORY.BE_CUTOUT.name());
                        mCmd_2.add(SYNC_CATEGORY.COUNTRY_FILTER.name());
                        mCmd_2.add(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                        mCmd_2.add(SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                        mCmd_2.add(SYNC_CATEGORY.FRIEND_LIKE_IT.name());
                        mCmd_2.add(SYNC_CATEGORY.PROHIBITED_WORDS.name());
                        mCmd_2.add(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                    } else {

                        String tokenIfoDate = date.get(SYNC_CATEGORY.TOKEN_INFO.name());
                        String serverDate = date.get(SYNC_CATEGORY.SERVER.name());
                        String friendDate = date.get(SYNC_CATEGORY.FRIEND.name());
                        String friendInfoDate = date.get(SYNC_CATEGORY.FRIEND_INFO.name());
                        String beCutoutDate = date.get(SYNC_CATEGORY.BE_CUTOUT.name());
                        String filterDate = date.get(SYNC_CATEGORY.COUNTRY_FILTER.name());
                        String filterChargeDate = date.get(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                        String tokenHeartIfoDate = date.get(SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                        String likeItDate = date.get(SYNC_CATEGORY.FRIEND_LIKE_IT.name());
                        String prohibitedWordsDate = date.get(SYNC_CATEGORY.PROHIBITED_WORDS.name());
                        String recommendDate = date.get(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());

                        // A category is queued when it has no local date or the local date differs
                        // from the server's. For example local A and server B queues TOKEN_INFO.
                        // Local A and server A skips it.
                        if (tokenIfoDate == null || !tokenIfoDate.equals(SYNC_TOKEN_INFO)) {
                            mCmd_1.add(SYNC_CATEGORY.TOKEN_INFO.name());
                        }
                        if (serverDate == null || !serverDate.equals(SYNC_SERVER_DATE)) {
                            mCmd_1.add(SYNC_CATEGORY.SERVER.name());
                        }

                        if (friendDate == null || !friendDate.equals(SYNC_FRIEND_DATE)) {
                            mCmd_2.add(SYNC_CATEGORY.FRIEND.name());
                        }
                        if (friendInfoDate == null || !friendInfoDate.equals(SYNC_FRIEND_INFO_DATE)) {
                            mCmd_2.add(SYNC_CATEGORY.FRIEND_INFO.name());
                        }
                        if (beCutoutDate == null || !beCutoutDate.equals(SYNC_BE_CUTOUT_DATE)) {
                            mCmd_2.add(SYNC_CATEGORY.BE_CUTOUT.name());
                        }
                        if (filterDate == null || !filterDate.equals(SYNC_COUNTRY_FILTER_DATE)) {
                            mCmd_2.add(SYNC_CATEGORY.COUNTRY_FILTER.name());
                        }
                        // These two categories are compared only when the server sent a date this
                        // time. Otherwise they are skipped even if no local date exists.
                        if (SYNC_COUNTRY_FILTER_CHARGE_DATE != null) {
                            if (filterChargeDate == null || !filterChargeDate.equals(SYNC_COUNTRY_FILTER_CHARGE_DATE)) {
                                mCmd_2.add(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                            }
                        }

                        if (tokenHeartIfoDate == null || !tokenHeartIfoDate.equals(SYNC_TOKEN_HEART_INFO)) {
                            mCmd_2.add(SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                        }

                        if (likeItDate == null || !likeItDate.equals(SYNC_FRIEND_LIKE_IT_DATE)) {
                            mCmd_2.add(SYNC_CATEGORY.FRIEND_LIKE_IT.name());
                        }

                        if (prohibitedWordsDate == null || !prohibitedWordsDate.equals(SYNC_PROHIBITED_WORDS_DATE)) {
                            mCmd_2.add(SYNC_CATEGORY.PROHIBITED_WORDS.name());
                        }

                        if (SYNC_RECOMMEND_VIDEO_SETTING_DATE != null) {
                            if (recommendDate == null || !recommendDate.equals(SYNC_RECOMMEND_VIDEO_SETTING_DATE)) {
                                mCmd_2.add(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                            }
                        }

                    }

                    // 토큰 비용 정보
                    if (!mCmd_1.contains(SYNC_CATEGORY.TOKEN_INFO.name())) {
                        if (Utils.getSharedPrefString(getString(R.string.pref_token_cost)) == null) {
                            mCmd_1.add(SYNC_CATEGORY.TOKEN_INFO.name());
                        }
                    }

                    // 하트 비용 정보
                    if (!mCmd_2.contains(SYNC_CATEGORY.TOKEN_HEART_INFO.name())) {
                        if (Utils.getSharedPrefString(getString(R.string.pref_token_heart_info)) == null) {
                            mCmd_2.add(SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                        }
                    }

                    // An empty string is written before the lookup, so the key exists and the
                    // expiry lookup runs only once while that preference survives, even if the
                    // request fails. checkRegionExpireTime treats the empty value as locked.
                    if (!Utils.containSharedPrefKey(getString(R.string.pref_country_expiry_date))) {
                        Utils.putSharedPrefString(getString(R.string.pref_country_expiry_date), "");
                        lookUpRegionExpireDate();
                    }

                    if (!Utils.containSharedPrefKey(getString(R.string.pref_camera_change_expiry_date))) {
                        Utils.putSharedPrefString(getString(R.string.pref_camera_change_expiry_date), "");
                        lookUpCameraChangeExpireDate();
                    }


                    // done runs before SYNC_DATE is removed. If done starts requestCategory_1
                    // directly, SYNC_DATE is still queued, so the listener is stored rather than
                    // fired, and the checkCategoryRequest below fires it once nothing else is
                    // pending.
                    doneListener.done();

                } catch (Exception e) {
                    CustomLog.d(TAG, "cmd1_3_getSyncDate Error : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                }
                checkCategoryRequest(SYNC_CATEGORY.SYNC_DATE.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_3_getSyncDate onFailure : " + statusCode);
                Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
            }
        });
    }

    //1차
    private void cmd1_4_tokenInfoLookup() {
        // Maps each tokenId to its integer tokenUseValue. The map is saved as JSON in preferences
        // and kept live in DataCash, where the camera-change and host-call prompts read their
        // prices. A failed request only toasts and leaves TOKEN_INFO queued.
        ApiHelper.getInstance().tokenInfoLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_4_tokenInfoLookup : " + json);
                    JSONArray array = new JSONArray(json);

                    HashMap<String, Integer> TokenCost = new HashMap<>();

                    for (int k = 0; k < array.length(); k++) {
                        JSONObject obj = array.getJSONObject(k);
                        String tokenId = obj.getString("tokenId");
                        int cost = obj.getInt("tokenUseValue");
                        TokenCost.put(tokenId, cost);
                    }

                    Utils.putSharedPrefString(getString(R.string.pref_token_cost), new Gson().toJson(TokenCost));
                    DataCash.getInstance().put(CASH_KEY_TOKEN_COST, TokenCost);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }
                checkCategoryRequest(SYNC_CATEGORY.TOKEN_INFO.name());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    }
                });
            }
        });
    }


    //2차
    private void cmd2_1_userFriendListLookup() {

        // inUserInfo asks for each friend's user record inside the list, so new UserTable rows can
        // be filled without extra requests.
        RequestParams params = new RequestParams();
        params.add("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        params.add("inUserInfo", "true");

        ApiHelper.getInstance().friendListLookup(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_1_userFriendListLookup onSuccess : " + json);
                try {

                    JSONArray array = new JSONArray(json);
                    HashMap<String, FriendItem> friendMap = helper.getAllFriendUser();
                    ArrayList<FriendItem> needUpdateFriend = new ArrayList<>();
                    ArrayList<FriendItem> needInsertFriend = new ArrayList<>();
                    ArrayList<UserInfo> needInsertUser = new ArrayList<>();

                    // Local friends are pruned only when the server returns fewer entries than the
                    // local map holds. Worked case: local {A, B, C} and server [A, C]. Removing A
                    // and C leaves B, so deleteAll runs for B alone.
                    if (array.length() < friendMap.size()) {
                        for (int k = 0; k < array.length(); k++) {
                            JSONObject obj = array.getJSONObject(k);
                            friendMap.remove(obj.getString("friendUserCallNumber"));    //서버가 현재 보유하고 있는 친구의 callnumber를 하나씩 없애서~~
                        }

                        for (String key : friendMap.keySet()) {
                            helper.deleteAll(key);  // 서버에서 내려오지 않은 것들 지우기
                        }
                    }

                    for (int k = 0; k < array.length(); k++) {
                        JSONObject obj = array.getJSONObject(k);
                        FriendItem item = Utils.parseJsonData(obj.toString(), FriendItem.class);

                        // Maps the status text onto the matching enum ordinal. A status outside
                        // these six leaves relationStatus as parsed from the JSON.
                        String status = obj.getString("friendRequestStatusCode");
                        if (status.equals(FriendRequestSubType.REQ.name())) {
                            item.setRelationStatus(FriendRequestSubType.REQ.ordinal());
                        } else if (status.equals(FriendRequestSubType.RES_ACCEPT.name())) {
                            item.setRelationStatus(FriendRequestSubType.RES_ACCEPT.ordinal());
                        } else if (status.equals(FriendRequestSubType.RES_IGNORE.name())) {
                            item.setRelationStatus(FriendRequestSubType.RES_IGNORE.ordinal());
                        } else if (status.equals(FriendRequestSubType.RECV.name())) {
                            item.setRelationStatus(FriendRequestSubType.RECV.ordinal());
                        } else if (status.equals(FriendRequestSubType.ACCEPT.name())) {
                            item.setRelationStatus(FriendRequestSubType.ACCEPT.ordinal());
                        } else if (status.equals(FriendRequestSubType.IGNORE.name())) {
                            item.setRelationStatus(FriendRequestSubType.IGNORE.ordinal());
                        }

                        CustomLog.d(TAG, "Friend item : " + item);
                        // The friend row is updated on 25535 or inserted on -25535. A friend's
                        // UserTable row is only added when missing here, and existing users are
                        // refreshed by cmd2_2 instead.
                        int friendStatus = helper.isInserted("FriendTable", item.getFriendUserCallNumber());

                        if (friendStatus == 25535) {
                            needUpdateFriend.add(item);            //friendTable에 삽입되어 있으니 업데이트
                        } else if (friendStatus == -25535) {
                            needInsertFriend.add(item);         //friendTable에 삽입되지 않았으므로 삽입
                        }

                        int userStatus = helper.isInserted("UserTable", item.getFriendUserCallNumber());   //이 친구의 기본정보를 usertable에 삽입할것인지?
                        if (userStatus == -25535) {
                            needInsertUser.add(item.getFriendUser());
                        }
                    }

                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_1_userFriendListLookup onSuccess " +
                            "needUpdateFriend=" + needUpdateFriend.size() + " , " +
                            "needInsertFriend=" + needInsertFriend.size() + " , " +
                            "needInsertUser=" + needInsertUser.size());

                    // All database writes happen after the loop, so a parse error partway through
                    // writes nothing and records no sync date.
                    helper.updateFriendUser(needUpdateFriend);
                    helper.insertFriend(needInsertFriend);
                    helper.insertUser(needInsertUser);
                    helper.insertSyncDate(SYNC_CATEGORY.FRIEND.name());

                } catch (Exception e) {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_1_userFriendListLookup Error : " + e.toString());
                    e.printStackTrace();
                }
                checkCategoryRequest(SYNC_CATEGORY.FRIEND.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL CALL : cmd2_1_userFriendListLookup onFailure : " + statusCode);
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    }
                });
            }
        });
    }

    private void cmd2_2_checkMyFriendsInfo() {
        ApiHelper.getInstance().checkMyFriendsInfo(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_2_checkMyFriendsInfo onSuccess : " + statusCode);
                    // Each returned user is keyed by call number, so a duplicate entry keeps the
                    // later one. The sync date is written even when the list is empty.
                    JSONArray array = new JSONArray(new String(bytes));

                    HashMap<String, UserInfo> updateUserList = new HashMap<>();
                    for (int k = 0; k < array.length(); k++) {
                        JSONObject obj = array.getJSONObject(k);
                        UserInfo user = Utils.parseJsonData(obj.toString(), UserInfo.class);
                        updateUserList.put(user.getUserCallNumber(), user);
                    }

                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_2_checkMyFriendsInfo onSuccess updateUserList=" + updateUserList.size());

                    if (!updateUserList.isEmpty()) {
                        helper.updateUsers(updateUserList); // user table에 삽입된 회원의 회원정보를 갱신한다.
                    }

                    helper.insertSyncDate(SYNC_CATEGORY.FRIEND_INFO.name());

                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }
                checkCategoryRequest(SYNC_CATEGORY.FRIEND_INFO.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    }
                });
            }
        });
    }

    private void cmd2_3_beCutoutLookup() {

        ApiHelper.getInstance().beCutout(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_3_beCutoutLookup");
                    String json = new String(bytes);
                    // Collects the call numbers from the response and stores them in
                    // BeCutoutTable. sendAddFriendMessage later checks that table to skip sending
                    // messages to these users.
                    ArrayList<String> beCutout_cnList = new ArrayList<>();
                    JSONArray array = new JSONArray(json);
                    for (int k = 0; k < array.length(); k++) {
                        JSONObject obj = array.getJSONObject(k);
                        String userCallNumber = obj.getString("userCallNumber");
                        beCutout_cnList.add(userCallNumber);
                    }

                    helper.insertBeCutout(beCutout_cnList);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name());

                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }
                checkCategoryRequest(SYNC_CATEGORY.BE_CUTOUT.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    }
                });

            }
        });
    }


    private void cmd2_5_regionFilterLookup() {
        CustomLog.d(TAG, "cmd2_5_regionFilterLookup");
        RequestParams params = new RequestParams();
        // Region names come back for the current ArgoConstants.LANGUAGE_CODE. Each item keeps the
        // nested region id and name plus the filterId, and the list is saved as JSON under
        // "FilterInfo".
        params.add("localeCode", ArgoConstants.LANGUAGE_CODE);
        ApiHelper.getInstance().regionFilterLookup(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                String json = new String(bytes);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_5_regionFilterLookup onSuccess : " + json);
                try {

                    ArrayList<RegionItem> regionItems = new ArrayList<>();

                    JSONArray array = new JSONArray(json);
                    for (int k = 0; k < array.length(); k++) {
                        JSONObject o = array.getJSONObject(k);
                        RegionItem regionItem = new RegionItem();

                        regionItem.setRegionId(o.getJSONObject("region").getString("regionId"));
                        regionItem.setRegionName(o.getJSONObject("region").getString("regionName"));
                        regionItem.setFilterId(o.getString("filterId"));

                        regionItems.add(regionItem);
                    }

                    Utils.putSharedPrefString("FilterInfo", new Gson().toJson(regionItems));


                    // The call pager is told to reload its region list before the sync date is
                    // written, so it reads the new "FilterInfo" value.
                    if (MainActivity.getThis() != null) {
                        MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_REGION, null);        //recyclerview에게 알려줘야 함
                    }
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name());

                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }

                checkCategoryRequest(SYNC_CATEGORY.COUNTRY_FILTER.name());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_5_regionFilterLookup onFailure : " + statusCode);
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    }
                });
            }
        });
    }

    private void cmd2_6_tokenHeartInfoLookup() {

        ApiHelper.getInstance().tokenHeartInfoLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_6_tokenHeartInfoLookup : " + json);
                    JSONArray array = new JSONArray(json);

                    HashMap<String, String> heartCost = new HashMap<>();

                    for (int k = 0; k < array.length(); k++) {
                        JSONObject obj = array.getJSONObject(k);
                        String tokenId = obj.getString("tokenId");
                        // Each value packs heart and token cost as "heart,token". For example
                        // heartUseValue 3 and tokenUseValue 50 give "3,50".
                        String cost = String.format("%d,%d", obj.getInt("heartUseValue"), obj.getInt("tokenUseValue"));
                        heartCost.put(tokenId, cost);
                    }

                    // The TreeMap sorts entries by tokenId, so the stored JSON and the DataCash
                    // map list ids in key order.
                    TreeMap<String, String> sortedMap = new TreeMap<>(heartCost);
                    Set<String> set = sortedMap.keySet();
                    for(String key:set){
                        Log.d("ARGO","cmd2_6_tokenHeartInfoLookup - "+key+","+sortedMap.get(key));
                    }
                    Log.d("ARGO","cmd2_6_tokenHeartInfoLookup heartCost : "+sortedMap);

                    Log.d("ARGO","cmd2_6_tokenHeartInfoLookup heartCost Gson : "+(new Gson().toJson(sortedMap)));

                    Utils.putSharedPrefString(getString(R.string.pref_token_heart_info), new Gson().toJson(sortedMap));

                    DataCash.getInstance().put(CASH_KEY_TOKEN_HEART_INFO, sortedMap);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }
                checkCategoryRequest(SYNC_CATEGORY.TOKEN_HEART_INFO.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                // A 404 counts as done for round two with no data saved. Other failures only toast
                // and leave TOKEN_HEART_INFO queued.
                if (statusCode == 404) {
                    checkCategoryRequest(SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                } else {
                    mBaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                        }
                    });
                }
            }
        });
    }


    private void cmd2_7_lookupFriendLikeIt() {
        ApiHelper.getInstance().friendLikeItList(MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                try {
                    String json = new String(bytes);
                    JSONArray array = new JSONArray(json);
                    ArrayList<LikeItModel> friendLikeIts = new ArrayList<>();
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_7_lookupFriendLikeIt : " + array.length() + " === " + json);

                    for (int k = 0; k < array.length(); k++) {
                        JSONObject o = array.getJSONObject(k);
                        String userCallNumber = o.getString("userCallNumber");
                        int likeCount = o.getInt("likeItCount");

                        // One record per friend, with me as sender and the friend as receiver. The
                        // whole list goes to insertUserLikeIt before the sync date is written.
                        LikeItModel model = new LikeItModel();
                        model.setReceiver(userCallNumber);
                        model.setSender(ArgoConstants.MY_CALL_NUMBER);
                        model.setLikeItCount(likeCount);

                        friendLikeIts.add(model);
                    }

                    helper.insertUserLikeIt(friendLikeIts);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name());

                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }
                checkCategoryRequest(SYNC_CATEGORY.FRIEND_LIKE_IT.name());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    }
                });
            }
        });
    }

    private void cmd2_8_lookupProhibitedWords() {
        ApiHelper.getInstance().getProhibited(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                try {
                    String json = new String(bytes);
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_8_lookupProhibitedWords : " + json);

                    JSONObject obj = new JSONObject(json);
                    // The word list is stored exactly as the server sent it, both in preferences
                    // and in the ArgoConstants static read elsewhere in the app.
                    String prohibitedWords = obj.getString("words");
                    Utils.putSharedPrefString(getString(R.string.pref_prohibited_words), prohibitedWords);
                    PROHIBITED_WORDS_LIST = prohibitedWords;
                    Log.d(TAG, "PROHIBITED_WORDS_LIST: "+ PROHIBITED_WORDS_LIST);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name());

                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }
                checkCategoryRequest(SYNC_CATEGORY.PROHIBITED_WORDS.name());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    }
                });
            }
        });
    }


    private void cmd2_9_lookupRecommendVideoSetting() {

        // Needs the account's country code. With MY_USER_INFO null no request starts, so
        // RECOMMEND_VIDEO_SETTING stays in mCmd_2.
        if (MY_USER_INFO != null) {

            RequestParams params = new RequestParams();
            params.put("appType", ArgoConstants.APP_TYPE);
            params.put("osType", "ANDROID");
            params.put("countryCode", MY_USER_INFO.getCountryCode());
            ApiHelper.getInstance().getRecommendVideoSetting(params, new CallbackHandler(this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                    try {
                        String json = new String(bytes);
                        CustomLog.d(TAG, "ARRCVIDEO ARLAUNCHDETAIL cmd2_9_lookupRecommendVideoSetting onSuccess : " + json);

                        // The whole reply is parsed by Gson into RecommendVideoSetting, cached in
                        // DataCash for getRecommendUserList, and saved as JSON under
                        // "RecommendVideoSetting".
                        RecommendVideoSetting setting = new Gson().fromJson(json, RecommendVideoSetting.class);

                        DataCash.getInstance().put(CASH_KEY_RECOMMEND_VIDEO_SETTING, setting);
                        Utils.putSharedPrefString("RecommendVideoSetting", new Gson().toJson(setting));
                        helper.insertSyncDate(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());


                    } catch (Exception e) {
                        CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                        e.printStackTrace();
                    }

                    checkCategoryRequest(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // Failure is only logged, with no toast, and the category stays queued.
                    CustomLog.d(TAG, "ARRCVIDEO ARLAUNCHDETAIL cmd2_9_lookupRecommendVideoSetting onFailure : " + statusCode);
                }
            });
        }
    }

    private void cmd2_10_regionFilterChargeLookup() {
        // Like cmd2_9, this needs MY_USER_INFO for the country code and starts nothing without it.
        if( MY_USER_INFO != null ){
            RequestParams params = new RequestParams();
            params.add("appType", ArgoConstants.APP_TYPE);
            params.add("countryCode", MY_USER_INFO.getCountryCode() );
            CustomLog.d(TAG, "cmd2_10_regionFilterChargeLookup : "+params );
            ApiHelper.getInstance().regionFilterChargeLookup(params, new CallbackHandler(this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                    String json = new String(bytes);
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_10_regionFilterChargeLookup onSuccess : " + json);
                    try {

                        JSONObject o = new JSONObject( json );
                        // A single boolean flag saved under "countryFilterCharge". The call pager
                        // reloads its region view, which reads it together with the region list.
                        boolean countryFilterCharge = o.getBoolean("countryFilterCharge");
                        Utils.putSharedPrefBoolean("countryFilterCharge", countryFilterCharge);

                        if (MainActivity.getThis() != null) {
                            MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_REGION, null);        //recyclerview에게 알려줘야 함
                        }
                        helper.insertSyncDate(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());

                    } catch (Exception e) {
                        CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                        e.printStackTrace();
                    }

                    checkCategoryRequest(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_10_regionFilterChargeLookup onFailure : " + statusCode);

                }
            });
        }
    }

    public void checkUpdate(DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH checkUpdate");
        updateDoneListener = doneListener;
        // Runs on an AsyncTask because getMarketVersion is called off the main thread. The dialogs
        // go through mBaseHandler messages, but the listener calls run on the worker thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                String storeVersion = MarketVersionChecker.getMarketVersion(getPackageName());
                if (storeVersion == null) {
                    CustomLog.d(TAG, "ARLAUNCH checkUpdate : storeVersion is null");
                    updateDoneListener.done();
                    return null;
                }
                try {
                    String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // A forced update needs the store version to differ from the installed one and
                    // its last dot-separated part to be "0". Any other differing store version is
                    // cancelable, unless it equals the version the user dismissed before.
                    boolean isMinorVersionChange = !storeVersion.equals(ver) && storeVersion.substring(storeVersion.lastIndexOf(".") + 1).equals("0");
                    String ignoreVersion = Utils.getSharedPrefString(getString(R.string.pref_ignore_update_version));
                    // With no dismissed version stored, the installed version stands in, so the
                    // cancelable test reduces to "store version differs from installed".
                    if (ignoreVersion == null) {
                        ignoreVersion = ver;
                    }
                    // The forced dialog has no cancel button, so updateDoneListener is not called
                    // on this path.
                    if (isMinorVersionChange) { // minor 업데이트의 경우는 강제 업데이트
                        Message msg = new Message();
                        msg.what = SHOW_UPDATE_DIALOG;
                        msg.arg1 = FORCE_UPDATE;
                        mBaseHandler.sendMessage(msg);
                    } else {
                        if (!storeVersion.equals(ver) && !storeVersion.equals(ignoreVersion)) { // major 업데이트의 경우는 isForce = false
                            // 새로운 버전이 있는 경우
                            Message msg = new Message();
                            msg.what = SHOW_UPDATE_DIALOG;
                            msg.arg1 = CANCELABLE_UPDATE;
                            msg.obj = storeVersion;


                            mBaseHandler.sendMessage(msg);
                        } else {
                            CustomLog.d(TAG, "ARLAUNCH checkUpdate : need not Update");
                            updateDoneListener.done(); // need not Update
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                    finishActivity();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Cannot be dismissed by back or outside taps. The update button opens the market page for
     * this package, and only the cancelable form has a button that lets the flow continue.
     */
    public void showUpdateDialog(final boolean isForce, final String lastVersion) {
        // update 다이얼로그
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.LN_LOGIN_UPDATE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                marketLaunch.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                startActivity(marketLaunch);
            }
        });
        if (!isForce) {
            builder.setNegativeButton(getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Storing the dismissed version makes checkUpdate skip that store version from
                    // now on. A newer store version prompts again.
                    Utils.putSharedPrefString(getString(R.string.pref_ignore_update_version), lastVersion); // 취소 한 경우 해당 버전 넘어가도록
                    CustomLog.d(TAG, "ARLAUNCH checkUpdate : update dialog cancel");
                    updateDoneListener.done(); // update 취소를 눌러도 넘어가도록
                }
            });
        }
        builder.setMessage(getString(R.string.LN_LOGIN_NEWVERSION));
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Hold SYNC_CATEGORY names waiting to finish, one list per round. cmd1_1, cmd1_3 and cmd1_3's
     * comparison fill them, and checkCategoryRequest drains them. They are plain ArrayLists with
     * no locking, and the callbacks are expected to reach them one at a time.
     */
    public ArrayList<String> mCmd_1 = new ArrayList<String>();
    public ArrayList<String> mCmd_2 = new ArrayList<String>();


    public void lookUpGcmRegId() {
        CustomLog.d(TAG, "ARLAUNCH lookUpGcmRegId");

        // Registers again when the server's deviceToken differs from the saved one or nothing
        // usable is saved, and also when the server has no device record and answers 404.
        ApiHelper.getInstance().userDeviceInfoLookup(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);

                try {
                    JSONObject obj = new JSONObject(json);
                    String deviceToken = obj.getString("deviceToken");
                    String savedGcmId = getSavedGcmId();
                    if (savedGcmId.equals("") || !deviceToken.equals(savedGcmId)) {
                        registGcmInBackground();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 404) {
                    registGcmInBackground();
                }
            }

        });
    }


    /**
     * Returns the saved id only when it exists and the stored appVersion equals 234. A missing id,
     * the -1 read, or any other number all give an empty string, which lookUpGcmRegId treats as
     * needing registration.
     */
    public String getSavedGcmId() {
        String registrationId = Utils.getSharedPrefString("gcmRegId");
        if (registrationId == null) {
            CustomLog.i(TAG, "No RegId");

            return "";
        }

        int registeredVersion = Utils.getSharedPrefInt("appVersion");

        if (registeredVersion == -1) {
            return "";
        } else if (registeredVersion != 234) {
            CustomLog.i(TAG, "App version Changed");

            return "";
        }

        return registrationId;
    }


    /**
     * Fetches the Firebase token on a worker thread, then posts userDeviceInfoSave to the main
     * looper. The post comes after gcmRegId is assigned, so the save sends the new token. Errors
     * are folded into the unused return string.
     */
    public void registGcmInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    gcmRegId = FirebaseInstanceId.getInstance().getToken();
                    mBaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            userDeviceInfoSave(ArgoConstants.MY_CALL_NUMBER);
                        }
                    });
                    Utils.putSharedPrefString("gcmRegId", gcmRegId);
                    Utils.putSharedPrefInt("appVersion", 6);

                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }


    public void userDeviceInfoSave(final String userCallNumber) {
        CustomLog.d(TAG, "userDeviceInfoSave : " + userCallNumber);

        // Sends gcmRegId from the field, so calling this before registGcmInBackground has set it
        // sends a null token. The result is only logged.
        RequestParams params = new RequestParams();
        params.add("osType", "ANDROID");
        params.add("osVersion", "" + OS_VERSION);
        params.add("deviceModel", ArgoConstants.DEVICE_MODEL);
        params.add("deviceToken", gcmRegId);
        params.add("deviceImei", DeviceInfo.getInstance().getImei());
        params.add("appVersion", "2.3.4aA");

        ApiHelper.getInstance().userDeviceInfoSave(userCallNumber, params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                CustomLog.d(TAG, "userDeviceInfoSave onSuccess : " + i);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "userDeviceInfoSave onFailure : " + statusCode);
            }
        });
    }


    // 지역 필터 유효기간 조회
    public void lookUpRegionExpireDate() {
        // After saving the new expiry, the lock state is recomputed and the call pager is told to
        // refresh its region list.
        ApiHelper.getInstance().tokenLastHistoryLookup("P003", new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject obj = new JSONObject(new String(bytes));
                    CustomLog.e(TAG, "country expire Date : " + obj.getString("expiryDateGMT"));
                    // The raw expiryDateGMT text is stored, and checkRegionExpireTime compares it
                    // with the current GMT time in the same pattern. A failed request leaves the
                    // empty string written by cmd1_3_getSyncDate.
                    Utils.putSharedPrefString(getString(R.string.pref_country_expiry_date), obj.getString("expiryDateGMT"));
                    checkRegionExpireTime();

                    if (MainActivity.getThis() != null) {

                        MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_REGION, null);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

            }
        });
    }

    /**
     * Sets the country lock in DataCash. An empty or missing expiry locks, and a time difference
     * below 1 second also locks after clearing the chosen region and the expiry. Any later expiry
     * unlocks.
     */
    public void checkRegionExpireTime() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String currentTimeGMT = formatter.format(date);
        String regionExpireDate = Utils.getSharedPrefString(getString(R.string.pref_country_expiry_date));

        if (regionExpireDate == null || regionExpireDate.trim().equals("")) {
            DataCash.getInstance().put(CASH_KEY_COUNTRY_LOCK, true);
        } else {
            // Both times are in "yyyy-MM-dd HH:mm:ss" GMT, so calcDiffSecGMT compares like with
            // like. A difference of exactly 0 counts as expired.
            long diffTime = Utils.calcDiffSecGMT("yyyy-MM-dd HH:mm:ss", currentTimeGMT, regionExpireDate);
            if (diffTime < 1) { // 유효 기간 만료
                Utils.putSharedPrefString(getString(R.string.pref_filter_region), "");
                Utils.putSharedPrefString(getString(R.string.pref_country_expiry_date), "");
                DataCash.getInstance().put(CASH_KEY_COUNTRY_LOCK, true);
            } else {
                DataCash.getInstance().put(CASH_KEY_COUNTRY_LOCK, false);
            }
        }
    }

    public void lookUpCameraChangeExpireDate() {
        // The P006 history gives the camera-change expiry. It is stored in the same preference
        // that useToken writes after a camera-change purchase, and a failure leaves the empty
        // string from cmd1_3_getSyncDate.
        ApiHelper.getInstance().tokenLastHistoryLookup("P006", new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject obj = new JSONObject(new String(bytes));
                    CustomLog.e(TAG, "camera_change expire Date : " + obj.getString("expiryDateGMT"));
                    Utils.putSharedPrefString(getString(R.string.pref_camera_change_expiry_date), obj.getString("expiryDateGMT"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }


    public void onClickCameraChange(
            final int changeCameraStatus, final DoneListener preShowChangeCamera, final DoneListener PromotionBilling) {
        // When CURRENT_CAMERA_FACING is 0, the change goes ahead without any token check.
        if (ArgoConstants.CURRENT_CAMERA_FACING == 0) {
            preShowChangeCamera.done();
            return;
        }

        // The expiry is re-checked first so the DataCash flag reflects the current time. An
        // unexpired purchase goes ahead for free.
        checkCameraChangeExpireTime();
        if (DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE) &&
                (Boolean) DataCash.getInstance().get(DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE) ) {
            preShowChangeCamera.done();
            return;
        }

        // Reads the token price map cached by cmd1_4_tokenInfoLookup. If P006 has no price nothing
        // happens at all, and the cast assumes the cache already holds the map.
        HashMap<String, Integer> TokenCost = (HashMap<String, Integer>) DataCash.getInstance().get(CASH_KEY_TOKEN_COST);
        String tokenId = "P006";
        if (TokenCost.containsKey(tokenId)) {
            final int cost = TokenCost.get(tokenId);

            // With enough tokens the user is asked to confirm. A successful purchase runs
            // PromotionBilling before preShowChangeCamera. A failed purchase calls neither, and
            // useToken shows its own toast on a 402.
            if (Utils.checkToken(this, cost)) {
                String msg = String.format(getString(R.string.LN_CASH_NEED_CAMERA_CHANGE_CONTINUE), CAMERA_EXPIRE_DATE, cost, getString(R.string.LN_ARGO));
                Utils.createContinueAlert(BaseActivity.this, msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                useToken(tokenId, new CheckListener() {
                                    @Override
                                    public void check(boolean isSuccess) {
                                        if (isSuccess) {
                                            PromotionBilling.done();
                                            preShowChangeCamera.done();
                                        }
                                    }
                                });
                            }
                        }, BaseActivityCameraChangeClickListener.INSTANCE);

            } else {
                // Without enough tokens, the purchase dialog opens only when changeCameraStatus is
                // 2. Its listeners are empty, so confirming or cancelling just closes it.
                if (changeCameraStatus == 2) {
                    String msg = String.format(getString(R.string.LN_CASH_NEED_CAMERA_CHANGE_CANNOT));
                    CustomConfirmDialog dialog = Utils.createPurchaseDialog(BaseActivity.this, msg);
                    dialog.addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.setConfirmText(getString(R.string.LN_CONFIRM));
                }
            }
        }
    }

    /**
     * Mirrors checkRegionExpireTime for the camera flag. Missing, empty or expired marks camera
     * change unusable, and an expired value is replaced in preferences with null instead of an
     * empty string.
     */
    private void checkCameraChangeExpireTime() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String currentTimeGMT = formatter.format(date);
        String cameraChangeExpireDate = Utils.getSharedPrefString(getString(R.string.pref_camera_change_expiry_date));

        if (cameraChangeExpireDate == null || cameraChangeExpireDate.trim().equals("")) {
            DataCash.getInstance().put(CASH_KEY_CAMERA_CHANGE_USE, false);
        } else {
            long diffTime = Utils.calcDiffSecGMT("yyyy-MM-dd HH:mm:ss", currentTimeGMT, cameraChangeExpireDate);
            if (diffTime < 1) { // 유효 기간 만료
                Utils.putSharedPrefString(getString(R.string.pref_camera_change_expiry_date), null);
                DataCash.getInstance().put(CASH_KEY_CAMERA_CHANGE_USE, false);
            } else {
                DataCash.getInstance().put(CASH_KEY_CAMERA_CHANGE_USE, true);
            }
        }
    }

    // ================================================================= 공란 ========================================================

    public void savePrefrence() {
    }

    /**
     * Fetches one user, upserts the UserTable row through checkInsertUser, and records the team
     * number when isArgoTeam matches. A FriendTable row with status "NONE" is added only when
     * friendRequestType is given. doneListener is reached only through userProfileImgDownload, so
     * a failed lookup or parse never calls it.
     */
    public void lookupUserInfo(final String userCallNumber, final FriendRequestSubType friendRequestType,
                               final DoneListener doneListener) {
        CustomLog.d(TAG, "lookupUserInfo , " + userCallNumber);

        // The callback is built with the application context rather than this activity.
        ApiHelper.getInstance().lookupUserInfo(userCallNumber, new CallbackHandler(getApplicationContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                CustomLog.d(TAG, "lookupUserInfo CALL : " + json);
                try {
                    //1. parse
                    UserInfo user = Utils.parseJsonData(json, UserInfo.class);

                    // 2. Insert DB UserTable
                    DBHelper.getInstance().checkInsertUser(user);
                    // 3. Team Argo
                    if (ArgoConstants.isArgoTeam(user.getUserCallNumber())) {
                        Utils.putSharedPrefString(getString(R.string.team_name), user.getUserCallNumber());
                        MY_TEAM_CALL_NUMBER = user.getUserCallNumber();
                        CustomLog.d("ARGO", "MY_TEAM_CALL_NUMBER : " + MY_TEAM_CALL_NUMBER);
                    }

                    if (friendRequestType != null) {
                        // 4. insert Friend table
                        FriendItem item = new FriendItem();
                        item.setFriendStatusCode("NONE");
                        item.setFriendUserCallNumber(userCallNumber);
                        item.setFriendUser(user);
                        item.setRelationStatus(friendRequestType.ordinal());
                        item.setModDateGMT(user.getModDateGMT());
                        DBHelper.getInstance().insertFriend(item);
                    }
                    // 5. profile image download
                    userProfileImgDownload(userCallNumber, doneListener);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });

    }

    /**
     * The image row is inserted on -25535 or updated on 25535, and a null body writes nothing.
     * doneListener is called on both success and failure without a null check, so callers must
     * pass one.
     */
    public void userProfileImgDownload(final String userCallNumber, final DoneListener doneListener) {

        CustomLog.d(TAG, "userProfileImgDownload , " + userCallNumber);
        ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(getApplicationContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes != null) {
                    CustomLog.d(TAG, "userProfileImgDownload CALL, PROFILE_DOWNLOAD_DONE");
                    int imgStatus = DBHelper.getInstance().isInserted("UserImgTable", userCallNumber);
                    if (imgStatus == -25535) {
                        DBHelper.getInstance().insertProfileImg(userCallNumber, bytes);
                    } else if (imgStatus == 25535) {
                        DBHelper.getInstance().updateUserProfileImg(userCallNumber, bytes);
                    }
                }
                doneListener.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                doneListener.done();
            }
        });
    }

    public void lookupRecommendVideoHostInfo(final DoneListener doneListener) {
        // Only hosts fetch this. For anyone else nothing runs and doneListener is not called, so
        // callers that wait on it must check amIHost themselves.
        if (ArgoConstants.amIHost()) {

            VFHelper.getInstance().getRecommendVideoHostInfo(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                    try {
                        String json = new String(bytes);
                        CustomLog.d(TAG, "ARRCVIDEO lookupRecommendVideoHostInfo : " + json);

                        // The reply is parsed by Gson, cached in DataCash and saved as JSON under
                        // "RecommendVideoHostInfo". doneListener runs even if parsing threw, but a
                        // failed request only toasts.
                        RecommendVideoHostInfo recommendVideoHostInfo = new Gson().fromJson(json, RecommendVideoHostInfo.class);

                        DataCash.getInstance().put(CASH_KEY_RECOMMEND_VIDEO_HOST_INFO, recommendVideoHostInfo);
                        Utils.putSharedPrefString("RecommendVideoHostInfo", new Gson().toJson(recommendVideoHostInfo));

                    } catch (Exception e) {
                        CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                        e.printStackTrace();
                    }

                    if (doneListener != null) {
                        doneListener.done();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    mBaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                        }
                    });
                }
            });
        }
    }

    /**
     * Yes-or-no callback for token use and the account check in procMyInfo.
     */
    public interface CheckListener {
        void check(boolean isCheck);
    }

    // ------------------------------ 내 그룹에서 사용하는 함수들 -------------------------
    public void checkRelationAndAddFriend(final String userCallNumber, final boolean isReinstall, final DoneListener doneListener) {
        // Runs once a UserTable row exists. A reinstall force-adds. Otherwise RECV accepts the
        // pending request, IGNORE re-adds as a received request, -25535 sends a new request, and
        // any other relation just completes.
        DoneListener listener = new DoneListener() {
            @Override
            public void done() {
                UserInfo item = DBHelper.getInstance().getUser(userCallNumber);

                if (isReinstall) {
                    userAddFriend(item, false, isReinstall, doneListener);
                } else {
                    int status = DBHelper.getInstance().getFriendRelation(userCallNumber);
                    if (status == ArgoConstants.FriendRequestSubType.RECV.ordinal()) {
                        addRequestApproval(item, isReinstall, doneListener);
                    } else if (status == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                        userAddFriend(item, true, isReinstall, doneListener);
                    } else if (status == -25535) {
                        userAddFriend(item, false, isReinstall, doneListener);
                    } else {
                        if (doneListener != null) {
                            doneListener.done();
                        }
                    }
                }
            }
        };

        // A missing user is looked up first, and the decision runs after the profile image step.
        // An existing user goes straight to it. Any other isInserted result runs neither, and
        // doneListener is not called.
        int status = DBHelper.getInstance().isInserted("UserTable", userCallNumber);
        if (status == -25535) {
            lookupUserInfo(userCallNumber, null, listener);
        } else if (status == 25535) {
            // 같이 있긴 한데, friend table이 없는 상태
            listener.done();
        }
    }

    /**
     * 친구 요청 수락
     */
    public void addRequestApproval(final UserInfo friendUser, final boolean isReinstall, final DoneListener doneListener) {

        RequestParams params = new RequestParams();
        // Accepting sends ACCEPT to the server, then sets the local relation to ACCEPT and the
        // friend status to "NORMAL". The local row must already exist, because getFriendUser's
        // result is used without a null check.
        params.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.ACCEPT.name());

        ApiHelper.getInstance().responseAddFriend(friendUser.getUserCallNumber(),
                params, new CallbackHandler(getApplicationContext()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        CustomLog.d("ARGO", "addRequestApproval onSuccess : " + statusCode);

                        // 로컬 DB에 넣는 작업
                        DBHelper.getInstance().updateFriendRelation(friendUser.getUserCallNumber(), ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());

                        FriendItem item = DBHelper.getInstance().getFriendUser(friendUser.getUserCallNumber());
                        item.setFriendStatusCode("NORMAL");
                        DBHelper.getInstance().updateFriendUser(item);

                        if (!isReinstall) {

                            // The notice is built from resources in the friend's language code, so
                            // the friend reads it in their own language, and it is skipped on
                            // reinstall.
                            Resources localizedResources = Utils.getLocalizedResources(getApplicationContext(), new Locale(friendUser.getLanguageCode()));
                            String requestMsg = String.format(localizedResources.getString(R.string.LN_FRIEND_RECV_ACCEPT), MY_USER_INFO.getUserName());
                            sendFriendRelationMessage(friendUser, friendUser.getUserCallNumber(), requestMsg, ArgoConstants.FriendRequestSubType.ACCEPT);
                        }

                        if (MainActivity.getThis() != null) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("userCallNumber", friendUser.getUserCallNumber());
                            MainActivity.getThis().sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, params);
                        }

                        if (doneListener != null) {
                            doneListener.done();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        CustomLog.d("ARGO", "addRequestApproval onFailure : " + statusCode);

                        // 403 and 404 get their own toasts, other failures are silent, and
                        // doneListener is not called on any failure.
                        if (statusCode == 403) {
                            Utils.showSimpleToast(getApplicationContext(), R.string.LN_FRIEND_STOP_USER);
                        } else {
                            if (statusCode == 404) {
                                Utils.showSimpleToast(getApplicationContext(), R.string.LN_FRIEND_LEAVE_USER);
                            }
                        }
                    }
                });

    }

    public void userAddFriend(final UserInfo friendUserInfo, final boolean isRecv, final boolean isReinstall, final DoneListener doneListener) {
        RequestParams params = new RequestParams();

        // A reinstall asks the server to accept the friendship straight away with regType
        // FORCE_ACCEPT, and saveUserData then records ACCEPT locally.
        if (isReinstall) {
            params.put("regType", "FORCE_ACCEPT");
        }

        ApiHelper.getInstance().userAddFriend(friendUserInfo.getUserCallNumber(),
                params, new CallbackHandler(getApplicationContext()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        CustomLog.d("ARGO", "userAddFriend onSuccess : " + statusCode);

                        // Local data is saved only on a 200, but doneListener runs for any success
                        // status.
                        if (statusCode == 200) {
                            saveUserData(friendUserInfo, isRecv, isReinstall);
                        }

                        if (doneListener != null) {
                            doneListener.done();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        CustomLog.d("ARGO", "userAddFriend onFailure : " + statusCode);

                        if (statusCode == 403) {
                            Utils.showSimpleToast(getApplicationContext(), R.string.LN_FRIEND_STOP_USER);
                        } else {
                            if (statusCode == 404) {
                                Utils.showSimpleToast(getApplicationContext(), R.string.LN_FRIEND_LEAVE_USER);
                            }
                        }
                    }
                });
    }

    public void saveUserData(UserInfo recvItem, boolean isRecv, boolean isReinstall) {
        try {
            String callNumber = recvItem.getUserCallNumber();
            FriendItem friendItem;
            // A new row starts as REQ with status "NORMAL", and an existing row is loaded and
            // changed in place. The same isInserted result later decides insert or update.
            int status = DBHelper.getInstance().isInserted("FriendTable", callNumber);
            if (status == -25535) {
                friendItem = new FriendItem();
                friendItem.setModDateGMT(recvItem.getModDateGMT());
                friendItem.setFriendStatusCode("NORMAL");
                friendItem.setFriendUserCallNumber(callNumber);
                friendItem.setFriendUser(recvItem);
                friendItem.setRelationStatus(FriendRequestSubType.REQ.ordinal());
            } else {
                friendItem = DBHelper.getInstance().getFriendUser(callNumber);
            }

            if (isReinstall) { // 강제 수락으로 친구관계 insert
                friendItem.setRelationStatus(FriendRequestSubType.ACCEPT.ordinal());
            }

            // A non-reinstall sets ACCEPT or REQ from isRecv and sends the matching notice in the
            // friend's language. It also archives a first chat line in the device's language. A
            // reinstall writes ACCEPT and sends nothing.
            if (!isReinstall) {
                String requestMsg;
                Resources localizedResources = Utils.getLocalizedResources(getApplicationContext(), new Locale(recvItem.getLanguageCode()));
                if (isRecv) { // 회원의 친구 요청을 수락한 경우
                    friendItem.setRelationStatus(FriendRequestSubType.ACCEPT.ordinal());
                    requestMsg = String.format(localizedResources.getString(R.string.LN_FRIEND_RECV_ACCEPT), MY_USER_INFO.getUserName());
                } else { // 친구 요청을 보낸 경우
                    friendItem.setRelationStatus(FriendRequestSubType.REQ.ordinal());
                    requestMsg = String.format(localizedResources.getString(R.string.LN_FRIEND_RECV_FRIEND), MY_USER_INFO.getUserName());
                }
                sendAddFriendMessage(callNumber, requestMsg, isRecv);

                // Chat에 message 넣는 작업
                String firstMsg;
                String userName = recvItem.getUserName();
                if (isRecv) {
                    firstMsg = String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userName);
                } else {
                    firstMsg = String.format(getResources().getString(R.string.LN_FRIEND_SEND_FRIEND), userName);
                }
                saveChatMessage(callNumber, firstMsg);
            }

            if (status == -25535) {
                DBHelper.getInstance().insertFriend(friendItem);
            } else {
                DBHelper.getInstance().updateFriendUser(friendItem);
            }

            // The user list and the chat list are both refreshed, and they receive the same params
            // map holding the call number.
            if (MainActivity.getThis() != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("userCallNumber", callNumber);
                MainActivity.getThis().sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, params);
                MainActivity.getThis().sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, params);
            }

        } catch (Exception e) {
            CustomLog.d("ARGO", "CATCH : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 친구 요청 수락이나 거절
     *
     * @param callNumber
     * @param msg
     * @param RequestType
     */
    public void sendFriendRelationMessage(UserInfo userInfo, String callNumber, String msg, FriendRequestSubType RequestType) {
        // The XMPP message always goes out with the type's ordinal. Only ACCEPT and IGNORE also
        // archive a local chat line, so other types are sent without any local record.
        ChatXMPP.getInstance().sendFriendRelationMsg(callNumber, msg, RequestType.ordinal());

        // 로컬 아카이브에 메시지 넣는 작업
        if (RequestType == ArgoConstants.FriendRequestSubType.ACCEPT) { // 요청 수락
            String firstMsg = String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName());
            saveChatMessage(userInfo.getUserCallNumber(), firstMsg);
        } else if (RequestType == ArgoConstants.FriendRequestSubType.IGNORE) {
            String firstMsg = String.format(getString(R.string.LN_FRIEND_REJECT_FRIEND), userInfo.getUserName());
            saveChatMessage(userInfo.getUserCallNumber(), firstMsg);
        }
    }

    /**
     * 채팅 메시지 전송하기
     *
     * @param callNumber
     * @param friendline
     * @param requestStatusCode
     */
    private void sendAddFriendMessage(String callNumber, String friendline, boolean requestStatusCode) {
        // Nothing is sent when the number is in BeCutoutTable, the list stored by
        // cmd2_3_beCutoutLookup. A true flag sends the ACCEPT ordinal and false sends REQ.
        int isCutout = DBHelper.getInstance().isInserted("BeCutoutTable", callNumber);

        if (isCutout == -25535) {
            int requestType = requestStatusCode ? FriendRequestSubType.ACCEPT.ordinal() : FriendRequestSubType.REQ.ordinal();
            ChatXMPP.getInstance().sendFriendRelationMsg(callNumber, friendline, requestType);
        }
    }

    /**
     * 채팅 아카이브에 첫 메시지 삽입
     *
     * @param userCallNumber
     * @param msg
     */
    private void saveChatMessage(String userCallNumber, String msg) {
        // The same ChatContent goes to the archive and to the last-chat row. That row is inserted
        // on -25535 and updated otherwise, so the chat list shows this line as the newest one.
        ChatContent chatContentNew = new ChatContent(false, 10, msg);

        // Chat 아카이브에 넣는 작업
        DBHelper.getInstance().saveChatArchive(userCallNumber, chatContentNew);

        // 마지막 메시지 업데이트
        int lastChatCount = DBHelper.getInstance().isInserted("LastChatHistory", userCallNumber);

        if (lastChatCount == -25535) {
            // 새로 삽입할 것.
            DBHelper.getInstance().insertLastChat(userCallNumber, chatContentNew);

        } else {
            // 업데이트 할 것.
            DBHelper.getInstance().updateLastChat(userCallNumber, chatContentNew);
        }
    }

    public void getRecommendUserList(final DoneListener doneListener) {
        // The setting comes from cmd2_9 through DataCash. Without it or without MY_USER_INFO the
        // method completes at once.
        final RecommendVideoSetting recommendVideoSetting = (RecommendVideoSetting) DataCash.getInstance().get(CASH_KEY_RECOMMEND_VIDEO_SETTING);

        if (recommendVideoSetting == null|| MY_USER_INFO == null) {
            if (doneListener != null )
            doneListener.done();
            return;
        }

        //  남자유저이고
        //  서버에서 내려온 setting의 use이고 + ( friendView 이거나 mainView 이면 )
        //  서버에서 리스트 받아와서 MainActivity에 있는 preview에서 해당 menu on/off 시켜준다.
        boolean needRecommend = false;

        // The request runs only for male accounts with use set and at least one of friendView or
        // mainView. For example, a male account with use true, friendView false and mainView true
        // continues. A female account, or use false, completes at once.
        boolean isMale = "M".equals(MY_USER_INFO.getGenderCode());
        boolean isUse = recommendVideoSetting.use;
        boolean isFriendOnMain = ( recommendVideoSetting.countrySetting.friendView ||
                                   recommendVideoSetting.countrySetting.mainView );

        if( isUse && isFriendOnMain ){
            needRecommend = true;
        }

        if (!(isMale && needRecommend)) {
            if (doneListener != null ) {
                doneListener.done();
            }
            return;
        }

        // The SignalHelper reply arrives as a JSON string whose "msg" field is itself JSON text
        // with a comma-separated "hostid" value. An empty reply or a parse error leaves history
        // empty, and the menus are then hidden.
        SignalHelper.getInstance().getRecommendVideo(new DataListener() {
            @Override
            public void get(final String json) {

                try{
                    ArrayList<String> history = new ArrayList<>();
                    if (!StringUtils.isEmpty(json)) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            String msg = obj.getString("msg");
                            int errorCode = obj.getInt("errorCode");

                            JSONObject msgObj = new JSONObject(msg);
                            String userList = msgObj.getString("hostid");


                            // The -1 limit keeps empty pieces, so "a,,b" gives ["a", "", "b"].
                            // Empty strings survive the report filter too.
                            history = new ArrayList<>(Arrays.asList(userList.split(",", -1)));


                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }


                    final ArrayList<String> hostList = checkVideoReportUser(history);    //신고된 유저 제외
                    String hostListRaw = Utils.stringJoin(",", hostList);

                    // The filtered list and its comma-joined text are cached together, so readers
                    // get the same hosts in either form.
                    DataCash.getInstance().put(CASH_KEY_RECOMMEND_VIDEO_HOST_LIST, hostList);
                    DataCash.getInstance().put(CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW, hostListRaw);

                    CustomLog.d(TAG, "ARRCVIDEO getRecommendVideo : " + hostList);

                    // Fragment messages go through runOnUiThread. doneListener is called right
                    // after queuing, so it can run before the menus have been updated.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if ( MainActivity.getThis() != null  ) {

                                HashMap<String, Object> params = new HashMap<>();
                                // The friend and chat lists follow friendView, and the call pager follows
                                // mainView. An empty host list hides the menu in all three.
                                params.put("visible", hostList.size() == 0 || !recommendVideoSetting.countrySetting.friendView ? View.GONE : View.VISIBLE);

                                MainActivity.getThis().sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU, params);

                                MainActivity.getThis().sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU, params);

                                params.clear();

                                params.put("visible", hostList.size() == 0 || !recommendVideoSetting.countrySetting.mainView ? View.GONE : View.VISIBLE);
                                MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU,    params);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (doneListener != null) {
                    doneListener.done();
                }

            }
        });

    }

    public interface DataListener {
        void get(final String data);
    }

    /**
     * Keeps the input order and drops nulls and any id that is a key in the report map. For
     * example ["h1", "h2", "h3"] with h2 reported gives ["h1", "h3"]. The report map must already
     * be in DataCash, because it is used without a null check.
     */
    public ArrayList<String> checkVideoReportUser(List<String> userList) {

        ArrayList<String> videoHostList = new ArrayList<>();

        HashMap<String, Integer> reported = (HashMap<String, Integer>) DataCash.getInstance().get(CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);

        for (String s : userList) {
            if (s != null) {
                if (!reported.containsKey(s)) {
                    videoHostList.add(s);
                }
            }
        }
        return videoHostList;
    }

    public void procDirectCall(String TargetCallNumber, String TargetLanguageCode,
                               final AppEventType appEventType, String item) {
        // Host calls go through the pricing flow. Calls to anyone else start directly with no
        // token id and billing off.
        if (isHost(TargetCallNumber)) {
            hostDirectCall(TargetCallNumber, TargetLanguageCode, appEventType, item);
        } else {
            startDirectCall(TargetCallNumber, TargetLanguageCode, appEventType, null, false);
        }
    }

    private void hostDirectCall(String TargetCallNumber, final String TargetLanguageCode,
                                final AppEventType appEventType, String item) {

        // A known token id skips the host lookup. Otherwise getHostInfo supplies the call number
        // and payDirectCallTokenId, and the loading dialog is shown for the wait and dismissed on
        // both outcomes.
        if (StringUtils.isNotEmpty(item)) {
            showHostDirectCallPopup(TargetCallNumber, TargetLanguageCode, appEventType, item);
        } else {
            mBaseHandler.sendEmptyMessage(START_LOADING_DIALOG);
            ApiHelper.getInstance().getHostInfo(TargetCallNumber, new CallbackHandler(getApplicationContext()) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    mBaseHandler.sendEmptyMessage(STOP_LOADING_DIALOG);

                    try {
                        String json = new String(bytes);
                        JSONObject obj = new JSONObject(json);

                        Log.d(TAG, "getHostInfo onSuccess: " + obj);

                        String userCallNumber = obj.getString("userCallNumber");
                        String item = obj.getString("payDirectCallTokenId");

                        showHostDirectCallPopup( userCallNumber, TargetLanguageCode, appEventType, item);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showSimpleToast(getApplicationContext(), R.string.LN_RETRY);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    mBaseHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
                    Utils.showSimpleToast(getApplicationContext(), R.string.LN_RETRY);
                }
            });
        }
    }

    public void showHostDirectCallPopup(final String userCallNumber, final String language_code,
                                        final AppEventType appEventType, final String item) {

        // Nothing happens unless the token id has a cached price. With enough tokens the user
        // confirms the cost, and the call then starts with that id and billing off. A failed
        // checkToken adds no prompt here.
        HashMap<String, Integer> TokenCost = (HashMap<String, Integer>) DataCash.getInstance().get(CASH_KEY_TOKEN_COST);
        if (TokenCost.containsKey(item)) {
            int cost = TokenCost.get(item);
            String msg = String.format(getString(R.string.LN_DIRECTCALL_COST_BALANCE),cost+"");

            if (Utils.checkToken(this, cost)) {
                Utils.createContinueAlert(this, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDirectCall(userCallNumber, language_code, appEventType, item,  false);
                    }
                }, BaseActivityHostDirectCallPopupClickListener.INSTANCE);
            }
        }
    }

    /**
     * The cancel buttons of the camera-change and direct-call prompts only close the dialog.
     */
    static void onCameraChangeDialogClick(DialogInterface dialog, int which) {
    }

    static void onHostDirectCallPopupClick(DialogInterface dialog, int which) {
    }

    private void startDirectCall(final String userCallNumber, final String language_code,
                                 final AppEventType appEventType, final String freeDirectCallId, final boolean billing) {

        // isHost is worked out again from the number rather than taken from the caller.
        // freeDirectCallId becomes the payDirectCallTokenId extra, and billing becomes
        // isPaymentWhenVideoRecv.
        boolean isHost = isHost(userCallNumber);
        GotoDirectCallActivity(userCallNumber, language_code, appEventType, isHost, freeDirectCallId, billing);
    }

}
