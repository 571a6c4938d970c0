/*
 * Runs the app's launch and login sequence. onCreate checks the network, prepares the login
 * fragment, records language and country codes, notes whether the launch intent asked for a direct
 * call, then requests an OAuth access token. A valid token either shows the login fragment or,
 * when a saved call number exists and auto login is on, goes straight to loginProcess.
 * loginProcess loads saved preferences into the DataCash singleton and then reaches onLoginDone.
 * onLoginDone shows a three-page guide after a sign-up and otherwise starts MainActivity. Much of
 * the state is written to static fields of ArgoConstants and DBHelper, which other screens then
 * read.
 */
package com.quavonex.videocalllivechat.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Base.DeviceInfo;
import com.quavonex.videocalllivechat.Dialog.LoadingDialog;
import com.quavonex.videocalllivechat.Fragment.LoginFragment;
import com.quavonex.videocalllivechat.Model.RecommendVideoHostInfo;
import com.quavonex.videocalllivechat.Model.RecommendVideoSetting;
import com.quavonex.videocalllivechat.Model.ServerInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.ItemContentManager;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * The login flow is held together by listener fields. loginDoneListener is set by
 * getOAuthAccessToken, mCertifyPhoneListener by checkCertifyPhone, and mIsSignUpNow by the
 * fragment callback, and each is read later by a different method.
 */
public class LoginActivity extends BaseActivity {
    private final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Set only by checkDirectCall from the "notiType" extra. loginProcess reads it to choose
     * between calling onLoginDone directly and going through loginDoneListener.
     */
    private boolean isDirectCall;

    public ViewPager mGuidePager;

    public LoginFragment mLoginFragment;

    /**
     * The handler is bound to the main looper, so posted runnables touch the dialog and toasts on
     * the UI thread. onDestroy clears its queue, which also cancels the delayed finishOnError
     * runnables posted after token failures.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) { // self, Main thread
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }

            int what = msg.what;
            switch (what) {
                default:
                    break;
            }
        }
    };

    /**
     * Stores the DoneListener passed to getOAuthAccessToken. In onCreate that listener calls
     * onLoginDone, so the normal and direct-call branches at the end of loginProcess both reach
     * onLoginDone.
     */
    DoneListener loginDoneListener; // Login 절차 마무리
    /**
     * Set from the fragment's onUserCheck. onLoginDone reads it to decide between showing the
     * guide and starting MainActivity.
     */
    public boolean mIsSignUpNow; // 회원가입 절차
    public AccessToken mFbToken; // facebook

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already false when the base class's
        // onCreate runs.
        isMainSubActivity = false;
        super.onCreate(savedInstanceState);
        CustomLog.d(TAG, "ARLAUNCH LoginActivity onCreate ======================================");
        setContentView(R.layout.activity_login);

        // Must run before the network check. getOAuthAccessToken calls mLoadingDialog.show()
        // without a null check, and initComponent is where that dialog is created.
        initComponent();

        // 1. 네트워크 체크 2. Main화면 실행.
        checkNetwork(new DoneListener() {
            @Override
            public void done() {
                // This block runs only when checkNetwork found a connection. With no connection,
                // none of these steps happen and the activity shows only its background.
                initUIFragment();
                saveCountry();
                checkDirectCall();

                // 3. Access Token 요청 -> 성공시 onLoginDone
                getOAuthAccessToken(new DoneListener() {
                    @Override
                    public void done() {
                        onLoginDone();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        CustomLog.d(TAG, "ARLAUNCH LoginActivity onDestroy ======================================");
        super.onDestroy();
        // Drops pending messages and posted runnables, so no queued finish or dialog change runs
        // on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 3000 is the one used by checkCertifyPhone. The stored listener runs
            // whatever the resultCode is, which then leads into loginProcess.
            case 3000:
                if (mCertifyPhoneListener != null) {
                    mCertifyPhoneListener.done();
                }
                break;
            default:
                break;
        }
    }

    private void setRandomBackground() {
        getIntent().getIntExtra("backgroundImageIndex", 3);

        // Uses a ViewTarget so the decoded drawable becomes the RelativeLayout's background rather
        // than an ImageView's content. The image is always intro_bl_04, whatever index the intent
        // carries.
        Glide.with(this).load(R.drawable.intro_bl_04).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new ViewTarget<RelativeLayout, GlideDrawable>((RelativeLayout) findViewById(R.id.main_fragment_layout)) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                this.view.setBackground(resource);
            }
        });
    }

    private void initComponent() {
        CustomLog.d(TAG, "ARLAUNCH initComponent");
        // Lets the layout draw behind the status bar. Together with the transparent status bar
        // colour, the background image fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(Color.TRANSPARENT);
        setRandomBackground();
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        // Screen size in pixels is stored in static fields for code elsewhere to read. For
        // example, a 1080x2340 display stores 1080 and 2340.
        ArgoConstants.DEVICE_SCREEN_WIDTH = dm.widthPixels;
        ArgoConstants.DEVICE_SCREEN_HEIGHT = dm.heightPixels;

        // Created once here and reused by every later show and dismiss call in this activity.
        mLoadingDialog = new LoadingDialog(this);
        DeviceInfo.getInstance().setImei(Utils.getDeviceImei(this));
        ItemContentManager.getInstance().init(this);
    }

    public void initUIFragment() {
        CustomLog.d(TAG, "ARLAUNCH initUIFragment");
        Bundle bundle = new Bundle();
        // Passes the launch intent's "backgroundImageIndex" on to the fragment, defaulting to 0
        // here.
        bundle.putInt("backgroundImageIndex", getIntent().getIntExtra("backgroundImageIndex", 0));

        mLoginFragment = new LoginFragment();
        mLoginFragment.setArguments(bundle);
        // The fragment is only built and wired here. It is not shown until changeLoginFragment
        // replaces the container with it after a valid token.
        mLoginFragment.addLoginFragmentEventListener(mLoginFragmentListener);
    }

    public LoginFragment.LoginFragmentEventListener mLoginFragmentListener = new LoginFragment.LoginFragmentEventListener() {
        @Override
        public void onUserCheck(boolean isSignUp) {
            mIsSignUpNow = isSignUp;
            // A sign-up may first have to pass phone certification. An existing-user login goes
            // straight to loginProcess.
            if (isSignUp) {
                checkCertifyPhone(new DoneListener() {
                    @Override
                    public void done() {
                        loginProcess();
                    }
                });
            } else {
                loginProcess();
            }
        }

        @Override
        public void showLoading() {
            // Both loading callbacks post to mHandler, so the fragment can call them from any
            // thread. The isShowing and isFinishing checks keep a second show from stacking and
            // avoid showing on a closing activity.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing() && !isFinishing()) {
                        mLoadingDialog.show();
                    }
                }
            });
        }

        @Override
        public void dismissLoading() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            });
        }
    };

    public void changeLoginFragment() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        // Replaces whatever is in main_fragment_layout, the same view that holds the Glide
        // background.
        changeFragment(mLoginFragment, "loginFragment");
    }

    private void changeFragment(Fragment target, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_fragment_layout, target, tag);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss lets the swap go through even if it arrives from a network
            // callback after the activity state was saved. The try/catch only logs any other
            // failure.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFragment(Fragment frag) {
        try {
            // Skipped when the activity is finishing, because a transaction then has nothing
            // useful to change.
            if (!isFinishing()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(frag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkNetwork(DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH checkNetwork");
        // On success the listener runs at once, on the calling thread. On failure only a long
        // toast is shown, and the listener is never called.
        if (Utils.checkNetworkState(this)) {
            doneListener.done();
        } else {
            Toast.makeText(this, getString(R.string.LN_LOGIN_NETWORK_BAD), Toast.LENGTH_LONG).show();
        }
    }

    private void saveCountry() {
        ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();
        // Only Chinese keeps its region. For example, language "zh" with country "TW" gives
        // "zh-TW", while "ko" stays "ko".
        if ("zh".equals(ArgoConstants.LANGUAGE_CODE))
            ArgoConstants.LANGUAGE_CODE = ArgoConstants.LANGUAGE_CODE + "-" + Locale.getDefault().getCountry();

        // simCountryCode : SIM 카드 국가를 기반으로 Country 정보 가져옴
        // networkCountryCode : Roaming 될 경우, 잘못 된 Country 정보를 가져옴.
        // countryCode : Locale 기반으로 Country 정보 가져옴.
        TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Sources are tried in order: SIM ISO code, then network ISO code, then Locale country.
        // For example, SIM "kr" becomes "KR". An empty SIM value with network "jp" gives "JP".
        ArgoConstants.NETWORK_COUNTRY_CODE = mTelephonyMgr.getSimCountryIso().toUpperCase();

        if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
            ArgoConstants.NETWORK_COUNTRY_CODE = mTelephonyMgr.getNetworkCountryIso().toUpperCase();
            if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE))
                ArgoConstants.NETWORK_COUNTRY_CODE = Locale.getDefault().getCountry();
        }

        CustomLog.d(TAG, "ARLAUNCH saveCountry : NETWORK_COUNTRY_CODE , LANGUAGE_CODE : " + ArgoConstants.NETWORK_COUNTRY_CODE + " , " + ArgoConstants.LANGUAGE_CODE);
    }

    private void checkDirectCall() { // notiType 이 directCall 인 경우 > DirectCall
        if (getIntent() != null) {
            String notiType = getIntent().getStringExtra("notiType");
            if (notiType != null) {
                // Any other notiType value, or none at all, leaves isDirectCall false.
                if (notiType.equals("directCall")) {
                    isDirectCall = true;
                }
            }
        }
        CustomLog.d(TAG, "ARLAUNCH checkDirectCall : " + isDirectCall);
    }

    private void getOAuthAccessToken(final DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken");
        // Saved for loginProcess, which may run later from a fragment callback rather than from
        // this method.
        loginDoneListener = doneListener;

        mLoadingDialog.show();

        ApiHelper.getInstance().getOAuthAccessToken(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body ends the screen with finishOnError(1000). Unlike the empty-token
                // path below, no retry toast is shown.
                if (responseBody == null) {
                    CustomLog.e(TAG, "ARLAUNCH getOAuthAccessToken Error");
                    finishOnError(1000);
                    return;
                }

                try {
                    String data = new String(responseBody);
                    JSONObject jsonObject = new JSONObject(data);
                    // getString throws when "access_token" is missing, which lands in the catch
                    // below. In that case the retry toast is shown and a finish is scheduled.
                    String token = jsonObject.getString("access_token");
                    // An empty string still gets stored. It is then caught by the isNullOrEmpty
                    // check, which shows the retry toast and schedules finishOnError one second
                    // later.
                    if (token != null) {
                        ArgoConstants.ACCESS_TOKEN = token;
                    }

                    if (StringUtils.isNullOrEmpty(ArgoConstants.ACCESS_TOKEN)) {
                        Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishOnError();
                            }
                        }, 1000);
                    } else {
                        // Cleared first so the check below sees only the number reloaded from the
                        // "myUserCallNumber" preference, not one left over from an earlier
                        // session.
                        ArgoConstants.MY_CALL_NUMBER = null;
                        ArgoConstants.setMyCallNumber(Utils.getSharedPrefString("myUserCallNumber"));

                        boolean isAutoLogin = Utils.getSharedPrefBoolean("AutoLogin");
                        // Auto login needs both a saved call number and the "AutoLogin" flag.
                        // Either one missing shows the login fragment instead.
                        if (ArgoConstants.MY_CALL_NUMBER == null || !isAutoLogin) {
                            CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken > login fragment");
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                            changeLoginFragment();
                        } else {
                            CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken > auto login");
                            // Auto login skips the fragment and phone certification entirely.
                            // mIsSignUpNow is still false, so onLoginDone goes straight to
                            // MainActivity.
                            loginProcess();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishOnError(1000);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any HTTP failure shows the same retry toast, then finishOnError runs one second
                // later through mHandler.
                super.onFailure(statusCode, headers, responseBody, error);
                Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishOnError();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Holds the continuation while CertifyPhoneActivity is open. onActivityResult calls it when
     * request 3000 returns.
     */
    private DoneListener mCertifyPhoneListener;

    public void checkCertifyPhone(DoneListener doneListener) {
        // Certification applies only when the stored country code is KR, compared
        // case-insensitively. Every other or null code continues at once through
        // doneListener.done().
        if (ArgoConstants.NETWORK_COUNTRY_CODE != null && ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR")) {
            mCertifyPhoneListener = doneListener;
            Intent intent = new Intent(this, CertifyPhoneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("isMainSubActivity", false);
            // The result comes back to onActivityResult under the same code, 3000.
            startActivityForResult(intent, 3000);
        } else {
            doneListener.done();
        }
    }

    public void loginProcess() {
        CustomLog.d(TAG, "ARLAUNCH loginProcess");

        // The same guarded show used by the fragment's showLoading. An auto login arrives here
        // with the dialog already visible from getOAuthAccessToken, so it is not shown twice.
        if (mLoadingDialog != null && !mLoadingDialog.isShowing() && !isFinishing()) {
            mLoadingDialog.show();
        }

        // 유저의 최초 설정 값 저장.
        if (!Utils.containSharedPrefKey(getString(R.string.pref_all_ignore_alarm))) {
            // Writes a default of false only when the key has never been stored, so a value the
            // user set earlier is kept.
            Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);
        }

        // LOGIN_TYPE may be null when nothing is saved. In that case no toast is shown.
        ArgoConstants.LOGIN_TYPE = Utils.getSharedPrefString(getString(R.string.pref_login_type));
        if (ArgoConstants.LOGIN_TYPE != null) {
            // A Facebook login, or any other saved type with a known call number, shows the same
            // step-one text as a toast.
            if (ArgoConstants.LOGIN_TYPE.equals("TYPE_FACEBOOK")) {
                Toast.makeText(this, getString(R.string.LN_GUIDE_STEP1), Toast.LENGTH_SHORT).show();
            } else if (ArgoConstants.MY_CALL_NUMBER != null) {
                Toast.makeText(this, getString(R.string.LN_GUIDE_STEP1), Toast.LENGTH_SHORT).show();
            }
        }

        // Defaults to an empty string rather than null when the preference is missing.
        ArgoConstants.PROHIBITED_WORDS_LIST = Utils.getSharedPrefString(getString(R.string.pref_prohibited_words), "");
        Log.d(TAG, "PROHIBITED_WORDS_LIST: " + ArgoConstants.PROHIBITED_WORDS_LIST);

        String priceListInfo = Utils.getSharedPrefString(getString(R.string.pref_token_cost));
        if (priceListInfo != null) {
            Log.d(TAG, "pref_token_cost: " + priceListInfo);
            HashMap<String, Integer> hashMap = (HashMap<String, Integer>) Utils.parseJsonData(priceListInfo, new TypeToken<HashMap<String, Integer>>() {}.getType());
            // A stored value that parses to null or an empty map clears the preference, nulls
            // DBHelper.SYNC_TOKEN_INFO and records a TOKEN_INFO sync date through helper. A
            // non-empty map is put in DataCash.
            if (hashMap != null && hashMap.size() != 0) {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_COST, hashMap);
            } else {
                // A missing preference, as opposed to an empty one, takes neither branch and
                // leaves DataCash without a token-cost entry.
                Utils.putSharedPrefString(getString(R.string.pref_token_cost), (String) null);
                DBHelper.SYNC_TOKEN_INFO = null;
                helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
            }
        }

        String heartInfo = Utils.getSharedPrefString(getString(R.string.pref_token_heart_info));
        if (heartInfo != null) {
            Log.d(TAG, "pref_token_heart_info: " + heartInfo);
            TreeMap<String, String> hashMap = (TreeMap<String, String>) Utils.parseJsonData(heartInfo, new TypeToken<TreeMap<String, String>>() {}.getType());
            // Same handling as token cost, but parsed into a TreeMap, so the heart-info keys come
            // out in sorted order.
            if (hashMap != null && hashMap.size() != 0) {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_HEART_INFO, hashMap);
            } else {
                Utils.putSharedPrefString(getString(R.string.pref_token_heart_info), (String) null);
                DBHelper.SYNC_TOKEN_HEART_INFO = null;
                helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
            }
        }

        String reportedUserList = Utils.getSharedPrefString(getString(R.string.pref_report_user_list));
        // Missing, "" and the literal "null" all put an empty HashMap in DataCash. Only other text
        // is parsed as JSON.
        if (reportedUserList == null) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, new HashMap<String, String>());
        } else {
            if (reportedUserList.equals("") || reportedUserList.equals("null")) {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, new HashMap<String, String>());
            } else {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, (HashMap<String, String>) Utils.parseJsonData(reportedUserList, new TypeToken<HashMap<String, String>>() {}.getType()));
            }
        }

        // Both recommend-video entries are put in DataCash only when their preference key exists.
        // Otherwise DataCash gets nothing under those keys.
        if (Utils.containSharedPrefKey("RecommendVideoSetting")) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING, new Gson().fromJson(Utils.getSharedPrefString("RecommendVideoSetting"), RecommendVideoSetting.class));
        }

        if (Utils.containSharedPrefKey("RecommendVideoHostInfo")) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO, new Gson().fromJson(Utils.getSharedPrefString("RecommendVideoHostInfo"), RecommendVideoHostInfo.class));

        }
        // Same three-way handling as the reported-user list above, under the recommend-video
        // report key.
        String savedReportUserList = Utils.getSharedPrefString(getString(R.string.pref_recommend_video_report_user_list));
        if (savedReportUserList == null) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, new HashMap<String, String>());
        } else {
            if (savedReportUserList.equals("") || savedReportUserList.equals("null")) {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, new HashMap<String, String>());
            } else {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, (HashMap<String, String>) Utils.parseJsonData(savedReportUserList, new TypeToken<HashMap<String, String>>() {}.getType()));
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // 모든 로그인 절차 수행 후
        if (isDirectCall) { // 바로 실행 케이스. -> 바로 MainActivity 이동.
            // Both branches end in onLoginDone, given the listener onCreate passes to
            // getOAuthAccessToken. The direct-call branch calls it without going through
            // loginDoneListener.
            CustomLog.d(TAG, "ARLAUNCH isDirectCall > quick Start Main");
            onLoginDone();
        } else { // 일반적인 케이스.
            // loginDoneListener is the one stored by getOAuthAccessToken, which always runs before
            // a fragment callback or auto login can reach here.
            loginDoneListener.done();
        }
    }

    public void onLoginDone() {
        // After a sign-up, the dialog is closed and the guide pager takes over. MainActivity then
        // starts only from the start text on the guide's last page.
        if (mIsSignUpNow) {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            showGuide();
            return; // the guide's start text runs MainActivity
        }
        runMainActivity();
    }

    public void runMainActivity() {
        CustomLog.d(TAG, "ARLAUNCH runMainActivity");

        // Reads the "ServerInfo" preference only when no ServerInfo is already held. A held value
        // is used as it is.
        if (mServerInfo == null) {
            mServerInfo = Utils.parseJsonData(Utils.getSharedPrefString("ServerInfo"), ServerInfo.class);
            if (mServerInfo != null) {
                // An old-format entry is discarded. The preference is cleared, mServerInfo becomes
                // null, SYNC_SERVER_DATE is set to "" and a SERVER sync date is recorded through
                // helper.
                if (mServerInfo.checkOldFormatUri()) { // 서버 설정 업데이트 하도록 유도 -> 설정값 리셋
                    Utils.putSharedPrefString("ServerInfo", (String) null);
                    mServerInfo = null;

                    // VF_SERVER_URL is set only in the else branch. After this reset it keeps
                    // whatever value it already had.
                    DBHelper.SYNC_SERVER_DATE = "";
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.SERVER.name());
                } else {
                    ArgoConstants.VF_SERVER_URL = mServerInfo.getVfServer().serverUrl;
                }
            }
        }

        // Stores the value even when it is null, for example after the reset above or when no
        // preference was saved.
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_SERVER_INFO, mServerInfo);

        // The login state is set before MainActivity starts.
        ArgoConstants.getArgoStateMgr().setLogin();

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP starts MainActivity and clears the activities above it if it is
        // already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);

        // The same finishOnError() used by the failure paths is called right after the start and
        // transition, with no delay.
        finishOnError();
    }

    ////// Guide 관련
    private void showGuide() {
        // The guide can be reached only from onLoginDone after a sign-up.
        CustomLog.d(TAG, "ARLAUNCH showGuide");
        GuidePagerAdapter guidePagerAdapter = new GuidePagerAdapter(getLayoutInflater());

        mGuidePager = (ViewPager) findViewById(R.id.login_guide);
        mGuidePager.setAdapter(guidePagerAdapter);

        // Removes the login fragment so it no longer sits in main_fragment_layout while the guide
        // is shown.
        removeFragment(mLoginFragment);

        // Made visible only after its adapter is set, so the pager is never shown empty.
        mGuidePager.setVisibility(View.VISIBLE);
    }

    /**
     * Builds each guide page from guide_child_page. The text, image, selected dot and arrow
     * visibility all depend on the page position.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        LayoutInflater inflater;

        GuidePagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the position 0, 1 and 2 branches in instantiateItem.
            return 3;
        }

        // Decides if an view is associated with a key Object which returned
        // by instantiateItem(ViewGroup, int)
        @Override
        public boolean isViewFromObject(View v, Object o) {
            return (v == o);
        }

        // Inflates the page for the given position and adds it to the container.
        // The returned Object is used as the key in isViewFromObject(View, Object) and
        // destroyItem(ViewGroup, int, Object)
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View childView = inflater.inflate(R.layout.guide_child_page, null);

            // set page background image
            ImageView guideImage = (ImageView) childView.findViewById(R.id.guide_image);

            // set navigator arrow image
            ImageView n_left_arrow = (ImageView) childView.findViewById(R.id.navigator_left_arrow);
            n_left_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when the page was built. On page 1 this moves to
                    // page 0. Page 0 hides this arrow, so it never asks for position -1.
                    mGuidePager.setCurrentItem(position - 1);
                }
            });
            ImageView n_right_arrow = (ImageView) childView.findViewById(R.id.navigator_right_arrow);
            n_right_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Page 2 hides the right arrow, so the pager is never asked for position 3.
                    mGuidePager.setCurrentItem(position + 1);
                }
            });

            // set text box at last guide page
            TextView guideText = (TextView) childView.findViewById(R.id.guide_text);

            TextView start_argo = (TextView) childView.findViewById(R.id.start_argo_text);
            start_argo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only visible on the last page. This is the one place the sign-up path
                    // reaches MainActivity.
                    runMainActivity();
                }
            });

            // set numbering navigator images
            ImageView n_page1 = (ImageView) childView.findViewById(R.id.navigator_page1);
            ImageView n_page2 = (ImageView) childView.findViewById(R.id.navigator_page2);
            ImageView n_page3 = (ImageView) childView.findViewById(R.id.navigator_page3);

            // Exactly one navigator dot is selected per page. The start text appears only at
            // position 2, for example.
            if (position == 0) {
                guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP1));
                guideImage.setImageResource(R.drawable.img_guide_01);
                n_page1.setSelected(true);
                n_page2.setSelected(false);
                n_page3.setSelected(false);
                n_left_arrow.setVisibility(View.GONE);
                n_right_arrow.setVisibility(View.VISIBLE);
                start_argo.setVisibility(View.GONE);
            } else if (position == 1) {
                guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP2));
                guideImage.setImageResource(R.drawable.img_guide_02);
                n_page1.setSelected(false);
                n_page2.setSelected(true);
                n_page3.setSelected(false);
                n_left_arrow.setVisibility(View.VISIBLE);
                n_right_arrow.setVisibility(View.VISIBLE);
                start_argo.setVisibility(View.GONE);
            } else if (position == 2) {
                guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP3));
                guideImage.setImageResource(R.drawable.img_guide_03);
                n_page1.setSelected(false);
                n_page2.setSelected(false);
                n_page3.setSelected(true);
                n_left_arrow.setVisibility(View.VISIBLE);
                n_right_arrow.setVisibility(View.GONE);
                start_argo.setVisibility(View.VISIBLE);
            }

            // The page is added to the container here and returned as the key. destroyItem later
            // removes the same view object.
            container.addView(childView);
            return childView;
        }

        // Removes the page from the container for given position.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
