/*
 * Runs the launch-time login flow. After a network check it stores screen, device, language and
 * country details in shared constants and requests an OAuth access token. It then shows the login
 * fragment, or logs in automatically when a call number is saved and AutoLogin is on. loginProcess
 * copies cached preference data into DataCash, then opens MainActivity; after a fresh sign-up it
 * first shows a three-page guide whose last page opens MainActivity. The fragment reports back
 * through mLoginFragmentListener, whose sign-up flag picks between guide and Main.
 * getOAuthAccessToken must run first, since it sets the loginDoneListener that loginProcess later
 * calls.
 */
package com.quavonex.videocalllivechat.Activity;

import android.content.Context;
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
import androidx.fragment.app.FragmentManager;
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
import com.quavonex.videocalllivechat.Fragment.LoginFragment_second;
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
 * Entry screen that owns the login fragment, the guide pager and the steps between token fetch and
 * MainActivity.
 */
public class Login_SecondActivity extends BaseActivity {

    private final String TAG = "LoginActivity";

    public LoginFragment_second mLoginFragment;
    /**
     * Set only by checkDirectCall; when true, loginProcess calls onLoginComplete directly instead
     * of going through loginDoneListener.
     */
    private boolean isDirectCall = false;
    public ViewPager mGuidePager;
    public AccessToken mFbToken;
    /**
     * Held between checkCertifyPhone and onActivityResult for request 3000, so login can resume
     * once the certification activity returns.
     */
    private DoneListener mCertifyPhoneListener;

    /**
     * Written by the fragment's onUserCheck and read in onLoginComplete: true shows the guide
     * first, false (also the auto-login default) goes straight to Main.
     */
    public boolean mIsSignUpNow;
    /**
     * Bound to the main looper so runnables posted from callbacks (loading dialog toggles, delayed
     * closeScreen) run on the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Ignores messages once the activity is finishing, so nothing acts on a closing
            // screen.
            if(isFinishing() == true) return;
            switch (msg.what) {
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = false;
        super.onCreate(savedInstanceState);
        CustomLog.d(TAG, "ARLAUNCH LoginActivity onCreate ======================================");

        setContentView(R.layout.activity_login);

        // Must run before getOAuthAccessToken, which calls mLoadingDialog.show() without a null
        // check; initComponent is where that dialog is created.
        initComponent();

        // If the network check fails, the listener never runs: only a toast appears, and no
        // fragment is created and no token is requested.
        checkNetwork(new DoneListener() {       // 네트워크 상태 확인
            @Override
            public void done() {
                initUIFragment();   //  로그인, 자동로그인 fragment 초기화

                saveCountry();  //  국가 정보 설정

                checkDirectCall();  //  푸시 노티피케이션으로 실행 여부 확인

                getOAuthAccessToken(new DoneListener() {   //  oauth access token 가져오기
                    @Override
                    public void done() {
                        onLoginComplete();                    //  자동 로그인후 Main 실행
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        CustomLog.d(TAG, "ARLAUNCH LoginActivity onDestroy ======================================");
        super.onDestroy();
        // Drops pending runnables, including the 1000 ms delayed
        // closeScreen calls, so none run after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3000 is the request code used by checkCertifyPhone. resultCode and data are not read, so
        // the stored listener continues login however that activity ended.
        switch (requestCode) {
            case 3000:
                if(mCertifyPhoneListener != null)
                    mCertifyPhoneListener.done();
                break;
        }
    }

    private void setRandomBackground() {
        Intent intent = getIntent();
        intent.getIntExtra("backgroundImageIndex", 3);

        // Loads the intro drawable asynchronously and sets it as the background of
        // main_fragment_layout, the same container the login fragment is later placed in; SOURCE
        // caching keeps the original decoded data on disk.
        Glide.with(Login_SecondActivity.this)
                .load(R.drawable.intro_bl_04)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new ViewTarget<RelativeLayout, GlideDrawable>((RelativeLayout)findViewById(R.id.main_fragment_layout)) {

                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        this.view.setBackground(resource);
                    }
                });
    }

    /*******************************************************
     * initComponent
     ******************************************************/
    private void initComponent() {
        CustomLog.d(TAG, "ARLAUNCH initComponent");

        // Layout flags let content draw behind the status bar; with the transparent status bar
        // colour the background image fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(Color.TRANSPARENT);

        setRandomBackground();
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        // Screen size goes into static constants that other screens can read without their own
        // DisplayMetrics lookup.
        ArgoConstants.DEVICE_SCREEN_WIDTH = metrics.widthPixels;
        ArgoConstants.DEVICE_SCREEN_HEIGHT = metrics.heightPixels;
        // Created here so every later show/dismiss in this class has a dialog to act on.
        mLoadingDialog = new LoadingDialog(this);

        DeviceInfo.getInstance().setImei(Utils.getDeviceImei(this));

        ItemContentManager.getInstance().init(this);
    }

    /*******************************************************
     * Fragment 관련 처리
     ******************************************************/
    public void initUIFragment() {
        CustomLog.d(TAG, "ARLAUNCH initUIFragment");
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        // Passes the launch extra through to the fragment, defaulting to 0 when the intent has
        // none.
        bundle.putInt("backgroundImageIndex", intent.getIntExtra("backgroundImageIndex", 0));

        // The fragment is only built and wired here; it is not attached until changeLoginFragment
        // runs after the token request.
        mLoginFragment = new LoginFragment_second();
        mLoginFragment.setArguments(bundle);
        mLoginFragment.addLoginFragmentEventListener(mLoginFragmentListener);
    }

    public void changeLoginFragment() {
        if(mLoadingDialog != null && mLoadingDialog.isShowing() == true)
            mLoadingDialog.dismiss();
        // Dismisses any loading dialog first so it does not cover the login form.
        changeFragment(mLoginFragment, "loginFragment");
    }

    private void changeFragment(Fragment f, String name) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.main_fragment_layout, f, name);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss avoids the IllegalStateException a normal commit throws
            // after onSaveInstanceState, which can happen because this runs from a network
            // callback; any other exception is printed and the screen stays as it was.
            fragmentTransaction.commitAllowingStateLoss();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFragment(Fragment f) {
        try {
            // Skipped while finishing, because removing fragments from a closing activity has no
            // visible effect.
            if(isFinishing() == false) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.remove(f);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /*******************************************************
     * checkNetwork
     ******************************************************/
    private void checkNetwork(DoneListener listener) {
        CustomLog.d(TAG, "ARLAUNCH checkNetwork");
        // On failure the listener is not called, which halts the whole onCreate chain.
        if(Utils.checkNetworkState(this) == false) {
            Toast.makeText(this, getString(R.string.LN_LOGIN_NETWORK_BAD), Toast.LENGTH_LONG).show();
            return;
        }
        listener.done();
    }

    /*******************************************************
     * check country
     ******************************************************/
    private void saveCountry() {
        ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();

        // Chinese gets a region suffix, e.g. language "zh" with country "TW" becomes "zh-TW";
        // other languages keep the bare code such as "en".
        if("zh".equals(ArgoConstants.LANGUAGE_CODE))
            ArgoConstants.LANGUAGE_CODE += "-" + Locale.getDefault().getCountry();

        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Country comes from the SIM first, then the current network, then the device locale,
        // stopping at the first non-empty value; e.g. no SIM but network "kr" gives "KR".
        ArgoConstants.NETWORK_COUNTRY_CODE = mgr.getSimCountryIso().toUpperCase();
        if(StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE) == true) {
            ArgoConstants.NETWORK_COUNTRY_CODE = mgr.getNetworkCountryIso().toUpperCase();
            if(StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE) == true)
                ArgoConstants.NETWORK_COUNTRY_CODE = Locale.getDefault().getCountry();
        }

        CustomLog.d(TAG, "ARLAUNCH saveCountry : NETWORK_COUNTRY_CODE , LANGUAGE_CODE : " + ArgoConstants.NETWORK_COUNTRY_CODE + " , " + ArgoConstants.LANGUAGE_CODE);
    }

    /*******************************************************
     * push notification;  다른곳에서 푸시 노티피케이션으로 접근한 경우
     ******************************************************/
    private void checkDirectCall() {
        if(getIntent() != null) {
            String notiType = getIntent().getStringExtra("notiType");
            // Comparing only when notiType is non-null avoids a NullPointerException for launches
            // without that extra.
            if(notiType != null && notiType.equals("directCall"))
                isDirectCall = true;
        }
        CustomLog.d(TAG, "ARLAUNCH checkDirectCall : " + isDirectCall);
    }

    /*******************************************************
     * get access token
     ******************************************************/
    DoneListener loginDoneListener;
    /**
     * Stores listener in loginDoneListener for loginProcess, shows the loading dialog, then
     * requests the token. A null body or a parse error closes via finishOnError(1000); an empty
     * token or request failure shows a retry toast and closes after 1000 ms; otherwise the saved
     * call number and AutoLogin flag pick the login fragment or loginProcess.
     */
    private void getOAuthAccessToken(DoneListener listener) {
        CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken");

        loginDoneListener = listener;
        mLoadingDialog.show();
        ApiHelper.getInstance().getOAuthAccessToken(new CallbackHandler(Login_SecondActivity.this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A success status with no body is treated as a failure.
                if(responseBody == null) {
                    CustomLog.e(TAG, "ARLAUNCH getOAuthAccessToken Error");
                    if(mLoadingDialog != null && mLoadingDialog.isShowing() == true)
                        mLoadingDialog.dismiss();
                    finishOnError(1000);
                    return;
                }

                try {
                    String jsonData = new String(responseBody);
                    JSONObject response = new JSONObject(jsonData);
                    String accessToken;

                    // getString throws JSONException when "access_token" is absent, which lands in
                    // the catch below and ends in finishOnError.
                    accessToken = response.getString("access_token");
                    if(accessToken != null) {
                        ArgoConstants.ACCESS_TOKEN = accessToken;
                    }

                    // An empty token shows a retry toast, then runs
                    // closeScreen after 1000 ms so the toast is visible
                    // first.
                    if(StringUtils.isNullOrEmpty(ArgoConstants.ACCESS_TOKEN) == true) {
                        Toast.makeText(Login_SecondActivity.this, Login_SecondActivity.this.getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closeScreen();
                            }
                        }, 1000);
                        return;
                    }

                    // initial value
                    ArgoConstants.MY_CALL_NUMBER = null;
                    // The field is cleared before the saved value is applied so the null test
                    // below does not see a number left in the static field from an earlier run.
                    ArgoConstants.setMyCallNumber(Utils.getSharedPrefString("myUserCallNumber"));
                    boolean autoLogin = Utils.getSharedPrefBoolean("AutoLogin");

                    // Auto login needs both a saved call number and AutoLogin set to true; if
                    // either is missing the user sees the login form.
                    if(ArgoConstants.MY_CALL_NUMBER == null || autoLogin == false) {
                        CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken > login fragment");
                        if(mLoadingDialog != null)
                            mLoadingDialog.dismiss();
                        changeLoginFragment();
                    } else {
                        CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken > auto login");
                        loginProcess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(mLoadingDialog != null && mLoadingDialog.isShowing() == true)
                        mLoadingDialog.dismiss();
                    finishOnError(1000);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The base handler runs first, then this class adds its own toast and delayed
                // close.
                super.onFailure(statusCode, headers, responseBody, error);
                Toast.makeText(Login_SecondActivity.this, Login_SecondActivity.this.getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                // Any failed token request ends the same way as an empty token: a toast, then
                // closeScreen after 1000 ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeScreen();
                    }
                }, 1000);
            }
        });
    }

    public void checkCertifyPhone(DoneListener listener) {
        // Only the "KR" country code (any case) requires phone certification; a null or other code
        // calls the listener immediately, so login proceeds without leaving this screen.
        if(ArgoConstants.NETWORK_COUNTRY_CODE == null || ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR") == false) {
            listener.done();
            return;
        }

        mCertifyPhoneListener = listener;
        Intent certifyPhoneIntent = new Intent(this, CertifyPhoneActivity.class);
        // FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from counting as a user leave, so
        // onUserLeaveHint is not called on this activity.
        certifyPhoneIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        certifyPhoneIntent.putExtra("isMainSubActivity", false);
        startActivityForResult(certifyPhoneIntent, 3000);
    }

    /**
     * Restores cached data from shared preferences into DataCash and static fields, then completes
     * login. It is called from auto login and from the fragment listener; both rely on
     * loginDoneListener having been set by getOAuthAccessToken.
     */
    public void loginProcess() {
        CustomLog.d(TAG, "ARLAUNCH loginProcess");
        if(mLoadingDialog != null
                && mLoadingDialog.isShowing() == false
                && isFinishing() == false)
            mLoadingDialog.show();

        // Writes a default of false only when the key is absent, so a value the user already chose
        // is kept.
        if(Utils.containSharedPrefKey(getString(R.string.pref_all_ignore_alarm)) == false)
            Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);

        ArgoConstants.LOGIN_TYPE = Utils.getSharedPrefString(getString(R.string.pref_login_type));
        // The same step-1 guide toast shows for Facebook logins and for other login types that
        // have a saved call number; a null login type shows nothing.
        if(ArgoConstants.LOGIN_TYPE != null) {
            if(ArgoConstants.LOGIN_TYPE.equals("TYPE_FACEBOOK") == true)
                Toast.makeText(this, getString(R.string.LN_GUIDE_STEP1), Toast.LENGTH_SHORT).show();
            else if(ArgoConstants.MY_CALL_NUMBER != null)
                Toast.makeText(this, getString(R.string.LN_GUIDE_STEP1), Toast.LENGTH_SHORT).show();
        }

        // load prohibit word
        ArgoConstants.PROHIBITED_WORDS_LIST = Utils.getSharedPrefString(getString(R.string.pref_prohibited_words), "");
        Log.d(TAG, "PROHIBITED_WORDS_LIST: " + ArgoConstants.PROHIBITED_WORDS_LIST);

        // load token cost info
        String pref_token_cost_json = Utils.getSharedPrefString(getString(R.string.pref_token_cost));

        if(pref_token_cost_json != null) {
            Log.d(TAG, "pref_token_cost: " + pref_token_cost_json);
            // A null or empty parse result discards the stored JSON, clears SYNC_TOKEN_INFO and
            // records a sync date for TOKEN_INFO; a non-empty map is cached as is.
            HashMap<String, Integer> tokenCostInfo = Utils.parseJsonData(pref_token_cost_json, new TypeToken<HashMap<String, Integer>>(){}.getType());
            if(tokenCostInfo != null && tokenCostInfo.size() != 0)
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_COST, tokenCostInfo);
            else {
                Utils.putSharedPrefString(getString(R.string.pref_token_cost), (String) null);
                DBHelper.SYNC_TOKEN_INFO = null;
                helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
            }
        }

        // load token heart list
        String pref_token_heart_json = Utils.getSharedPrefString(getString(R.string.pref_token_heart_info));

        if(pref_token_heart_json != null) {
            Log.d(TAG, "pref_token_heart_info: " + pref_token_heart_json);
            // Same handling as token cost: a usable TreeMap is cached, an empty or unparseable one
            // clears the preference and the TOKEN_HEART_INFO sync marker.
            TreeMap<String, String> tokenHeartList = Utils.parseJsonData(pref_token_heart_json, new TypeToken<TreeMap<String, String>>(){}.getType());
            if(tokenHeartList != null && tokenHeartList.size() != 0)
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_HEART_INFO, tokenHeartList);
            else {
                Utils.putSharedPrefString(getString(R.string.pref_token_heart_info), (String) null);
                DBHelper.SYNC_TOKEN_HEART_INFO = null;
                helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
            }
        }

        // load report user list
        String pref_report_json = Utils.getSharedPrefString(getString(R.string.pref_report_user_list));

        // Missing, empty and literal "null" values all yield an empty map, so readers of this key
        // get a map whenever the preference holds no list.
        if(pref_report_json == null) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, new HashMap<>());
        }
        else if(pref_report_json.equals("") == true || pref_report_json.equals("null") == true) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, new HashMap<>());
        }
        else {
            HashMap<String, String> reportUserList = Utils.parseJsonData(pref_report_json, new TypeToken<HashMap<String, String>>(){}.getType());
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportUserList);
        }

        // load recommend video setting
        if(Utils.containSharedPrefKey("RecommendVideoSetting") == true) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING,
                    new Gson().fromJson(Utils.getSharedPrefString("RecommendVideoSetting"), RecommendVideoSetting.class));
        }

        // load recommend video host info
        if(Utils.containSharedPrefKey("RecommendVideoHostInfo") == true) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO,
                    new Gson().fromJson(Utils.getSharedPrefString("RecommendVideoHostInfo"), RecommendVideoHostInfo.class));
        }

        // load recommend video report list
        String pref_recommend_video_report_json = Utils.getSharedPrefString(getString(R.string.pref_recommend_video_report_user_list));

        // Same three-way handling as the report list: missing, "" or "null" give an empty map,
        // anything else is parsed.
        if(pref_recommend_video_report_json == null) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, new HashMap<>());
        }
        else if(pref_recommend_video_report_json.equals("") == true || pref_recommend_video_report_json.equals("null") == true) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, new HashMap<>());
        }
        else {
            HashMap<String, String> recommendReportUserList = Utils.parseJsonData(pref_recommend_video_report_json, new TypeToken<HashMap<String, String>>(){}.getType());
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, recommendReportUserList);
        }

        // Both branches end in onLoginComplete, since loginDoneListener is the one onCreate passed
        // to getOAuthAccessToken; the direct-call branch calls it without going through the
        // listener.
        if(isDirectCall == true) {
            CustomLog.d(TAG, "ARLAUNCH isDirectCall > quick Start Main");
            onLoginComplete();  // onLoginComplete call runMainActivity
        }
        else
            loginDoneListener.done();
    }

    /**
     * Chooses the next screen from mIsSignUpNow; the loading dialog is dismissed before the guide
     * so the guide is not covered.
     */
    public void onLoginComplete() {
        if(mIsSignUpNow == true) {
            if(mLoadingDialog != null && mLoadingDialog.isShowing() == true)
                mLoadingDialog.dismiss();
            showGuide();
            return;
        }

        // Reached only when no guide is shown; the guide's last page starts Main itself.
        runMainActivity();
    }

    /**
     * Loads ServerInfo from preferences if this activity has none yet, caches it in DataCash,
     * marks the login state, then opens MainActivity and closes this screen.
     */
    public void runMainActivity() {
        CustomLog.d(TAG, "ARLAUNCH runMainActivity");

        // load server info from preferences; drop it if it still uses the old uri format
        if(mServerInfo == null) {
            mServerInfo = Utils.parseJsonData(Utils.getSharedPrefString("ServerInfo"), ServerInfo.class);
            if(mServerInfo != null) {
                // A saved ServerInfo in the old URI format is dropped: the preference is cleared,
                // SYNC_SERVER_DATE is emptied and a SERVER sync date is recorded, leaving
                // mServerInfo null.
                if(mServerInfo.checkOldFormatUri() == true) {
                    Utils.putSharedPrefString("ServerInfo", (String) null);
                    mServerInfo = null;
                    DBHelper.SYNC_SERVER_DATE = "";
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.SERVER.name());
                } else
                    ArgoConstants.VF_SERVER_URL = mServerInfo.getVfServer().serverUrl;
            }
        }
        // Stored even when null, so DataCash holds whatever this lookup produced.
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_SERVER_INFO, mServerInfo);

        ArgoConstants.getArgoStateMgr().setLogin();
        Intent it = new Intent(Login_SecondActivity.this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task instead of
        // stacking a second one.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        // This screen closes right after Main starts, so back from Main does not return to login.
        this.closeScreen();
    }

    /**
     * Sets up the three-page guide, removes the login fragment so it no longer covers the layout,
     * then shows the pager.
     */
    private void showGuide() {
        CustomLog.d(TAG, "ARLAUNCH showGuide");
        GuidePagerAdapter adapter = new GuidePagerAdapter(getLayoutInflater());

        mGuidePager = (ViewPager)findViewById(R.id.login_guide);
        mGuidePager.setAdapter(adapter);

        removeFragment(mLoginFragment);
        mGuidePager.setVisibility(View.VISIBLE);
    }

    /**
     * Each page is built fresh by instantiateItem; arrows and the start button act on mGuidePager
     * and this activity directly.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        LayoutInflater inflater;

        GuidePagerAdapter(LayoutInflater inflater) {
            GuidePagerAdapter.this.inflater = inflater;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated without a parent and added to the container below, since ViewPager expects
            // instantiateItem to add the view itself.
            View view = inflater.inflate(R.layout.guide_child_page, null);
            ImageView guideImage = (ImageView)view.findViewById(R.id.guide_image);
            ImageView guideLeftArrowImage = (ImageView)view.findViewById(R.id.navigator_left_arrow);
            ImageView guideRightArrowImage = (ImageView)view.findViewById(R.id.navigator_right_arrow);
            // position is captured per page, so on page 1 the left arrow moves to 0 and the right
            // arrow to 2; arrows that would leave the 0..2 range are hidden below.
            guideLeftArrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mGuidePager.setCurrentItem(position - 1);
                }
            });
            guideRightArrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mGuidePager.setCurrentItem(position + 1);
                }
            });
            TextView guideText = (TextView)view.findViewById(R.id.guide_text);
            TextView startArgoText = (TextView)view.findViewById(R.id.start_argo_text);
            // Visible only on the last page, so the guide reaches Main only after page 3 is shown.
            startArgoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runMainActivity();
                }
            });
            ImageView navigatorPage1 = (ImageView)view.findViewById(R.id.navigator_page1);
            ImageView navigatorPage2 = (ImageView)view.findViewById(R.id.navigator_page2);
            ImageView navigatorPage3 = (ImageView)view.findViewById(R.id.navigator_page3);

            // Page index picks text, image and the highlighted dot: 0 hides the left arrow, 2
            // hides the right arrow and shows the start button, 1 shows both arrows.
            if(position == 0) {
                guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP1));
                guideImage.setImageResource(R.drawable.img_guide_01);
                navigatorPage1.setSelected(true);
                navigatorPage2.setSelected(false);
                navigatorPage3.setSelected(false);

                guideLeftArrowImage.setVisibility(View.GONE);
                guideRightArrowImage.setVisibility(View.VISIBLE);
                startArgoText.setVisibility(View.GONE);
            }
            else if(position == 1) {
                guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP2));
                guideImage.setImageResource(R.drawable.img_guide_02);
                navigatorPage1.setSelected(false);
                navigatorPage2.setSelected(true);
                navigatorPage3.setSelected(false);

                guideLeftArrowImage.setVisibility(View.VISIBLE);
                guideRightArrowImage.setVisibility(View.VISIBLE);
                startArgoText.setVisibility(View.GONE);
            }
            else if(position == 2) {
                guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP3));
                guideImage.setImageResource(R.drawable.img_guide_03);
                navigatorPage1.setSelected(false);
                navigatorPage2.setSelected(false);
                navigatorPage3.setSelected(true);

                guideLeftArrowImage.setVisibility(View.VISIBLE);
                guideRightArrowImage.setVisibility(View.GONE);
                startArgoText.setVisibility(View.VISIBLE);
            }

            // The returned view is the key object; isViewFromObject matches it by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            // Fixed at three to match the three page branches in instantiateItem.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }
    }

    /**
     * Callback interface the login fragment uses to hand control back to this activity.
     */
    public LoginFragment_second.LoginFragmentEventListener mLoginFragmentListener = new LoginFragment_second.LoginFragmentEventListener() {
        @Override
        public void onUserCheck(boolean isSignUpNow) {
            mIsSignUpNow = isSignUpNow;

            // Sign-up goes through checkCertifyPhone first (only KR calls leave the screen); an
            // existing user goes straight to loginProcess.
            if(isSignUpNow == true) {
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
            // Posted through mHandler so the dialog is only touched on the main thread, whichever
            // thread the fragment calls from.
            Login_SecondActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mLoadingDialog != null
                            && mLoadingDialog.isShowing() == false
                            && isFinishing() == false)
                        mLoadingDialog.show();
                }
            });

        }

        @Override
        public void dismissLoading() {
            // Also posted to the main thread; it does nothing if the dialog is already hidden.
            Login_SecondActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mLoadingDialog != null && mLoadingDialog.isShowing() == true)
                        mLoadingDialog.dismiss();
                }
            });
        }
    };

}
