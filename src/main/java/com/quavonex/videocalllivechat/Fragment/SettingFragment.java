/*
 * A settings screen that inflates its layout once, binds two switches to shared preferences, and
 * sends each menu tap to one click listener. Logout clears the auto-login flag and, for Facebook
 * logins, ends the Facebook session. It then shows a loading dialog and posts device information
 * to the server. The dialog is dismissed on every outcome, and on success MainActivity is asked to
 * log out. Messages delivered through onMessage re-sync the blur switch from preferences, which
 * relies on onCreateView having built mView first.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.facebook.login.LoginManager;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Activity.main.UserManageDialogActivity;
import com.quavonex.videocalllivechat.AdHelper.AdsUtils;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Base.DeviceInfo;
import com.quavonex.videocalllivechat.Dialog.LoadingDialog;
import com.quavonex.videocalllivechat.Interface.FragmentLifeCycle;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class SettingFragment extends BaseFragment implements FragmentLifeCycle {

    /**
     * Root view is inflated once and returned on every later onCreateView call, so initComponent
     * runs only for the first inflation.
     */
    private View mView;

    /**
     * Taken from the host activity in initComponent and used to build the store listing URI for
     * the review item.
     */
    private String mPackageName;

    /**
     * A new dialog is created on each logout and dismissed by userDeviceInfoSave or its callbacks.
     */
    public LoadingDialog mLoadingDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wiring happens only here, so a reused view keeps its listeners and switch states without
        // being set up again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_setting, container, false);
            initComponent();
        }
        return mView;
    }

    private void initComponent() {
        RelativeLayout relative_native = (RelativeLayout)mView.findViewById(R.id.relative_native);
        AdsUtils.AdMost_Native(getActivity(), relative_native);
        mView.findViewById(R.id.setting_menu_hide_friends).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_cutout_friends).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_logout).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_contact).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_delete_call_history).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_review).setOnClickListener(mOnClicklistener);

        // The stored flag means alarms are ignored, the inverse of what the switch shows.
        boolean isIgnoreAlarm = Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);
        mPackageName = getActivity().getPackageName();
        CustomLog.e("ARGO", "mPackageName : " + mPackageName);

        Switch adapterSwitch = (Switch)mView.findViewById(R.id.setting_menu_switch_all_alarm);
        // With no stored value the default false leaves the switch checked, showing alarms as on.
        adapterSwitch.setChecked(!isIgnoreAlarm);
        adapterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked stores false for the ignore flag, and unchecked stores true.
                Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), !isChecked);
            }
        });

        // Kept final so the anonymous listener below can write to the same key.
        final String keyString = getContext().getString(R.string.pref_blurry_option_enable);
        boolean enable = Utils.getSharedPrefBoolean(keyString, false);
        adapterSwitch = (Switch)mView.findViewById(R.id.setting_menu_blurry_option_switch);
        // Unlike the alarm switch, the blur switch mirrors its preference directly and defaults to
        // off.
        adapterSwitch.setChecked(enable);
        adapterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putSharedPrefBoolean(keyString, isChecked);
            }
        });
    }


    /**
     * Re-reads the blur preference into its switch, for example after another screen changes it
     * and UPDATE_BLUR_FLAG arrives. It needs mView to exist, so it must not run before
     * onCreateView.
     */
    public void updateBlurInfo() {

        String keyString = getContext().getString(R.string.pref_blurry_option_enable);
        boolean enable = Utils.getSharedPrefBoolean(keyString, false);
        Switch adapterSwitch = (Switch)mView.findViewById(R.id.setting_menu_blurry_option_switch);
        adapterSwitch.setChecked(enable);
    }


    /**
     * Each registered menu item shares this listener, and it dispatches by view id.
     */
    private final View.OnClickListener mOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.setting_menu_review:
                {
                    Intent ifCreateReview = new Intent(Intent.ACTION_VIEW);
                    // The market URI opens this package's store listing, and the intent is handed
                    // to AdsUtils.AdMost_Interstitial rather than started here.
                    ifCreateReview.setData(Uri.parse("market://details?id=" + mPackageName));
                    AdsUtils.AdMost_Interstitial(getActivity(), ifCreateReview);
                }
                break;
                case R.id.setting_menu_hide_friends:
                {
                    Intent manageIntent = new Intent(getActivity(), UserManageDialogActivity.class);
                    manageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    // Both friend-management items open the same dialog activity, which tells them
                    // apart by manageType: 0 here for hiding, 1 below for cutting out.
                    manageIntent.putExtra("manageType", 0);
                    AdsUtils.AdMost_Interstitial(getActivity(), manageIntent);
                }
                    break;
                case R.id.setting_menu_cutout_friends:
                {
                    Intent manageIntent = new Intent(getActivity(), UserManageDialogActivity.class);
                    manageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    manageIntent.putExtra("manageType", 1);
                    AdsUtils.AdMost_Interstitial(getActivity(), manageIntent);

                }
                    break;
                case R.id.setting_menu_logout:
                {
                    logout();
                }
                    break;
                case R.id.setting_menu_delete_call_history:
                {
                    // The host may be gone if the fragment is detached, so the call is skipped
                    // when getActivity returns null.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null)
                        mainActivity.deleteCallHistory();
                }
                    break;
            }
        }
    };


    private void facebookLogout() {

        // Ends the Facebook SDK session, and is only reached when the stored login type is
        // Facebook.
        LoginManager.getInstance().logOut();

    }

    private void logout() {

        // Auto-login is switched off before the server request, whatever its outcome.
        Utils.putSharedPrefBoolean("AutoLogin", false);

        String loginType = Utils.getSharedPrefString(getString(R.string.pref_login_type));
        // A null or non-Facebook login type skips the Facebook logout.
        if (loginType != null && loginType.equals("TYPE_FACEBOOK"))
            facebookLogout();

        // Shown before the request so the user waits, and each path in userDeviceInfoSave
        // dismisses it.
        mLoadingDialog = new LoadingDialog(getActivity());
        mLoadingDialog.show();

        // The call number may be null, and userDeviceInfoSave handles that case without a request.
        userDeviceInfoSave(ArgoConstants.MY_CALL_NUMBER);
    }

    private void userDeviceInfoSave(String callNumber) {
        CustomLog.e("ARGO", "userDeviceInfoSave");
        // Without a call number no request is made: the dialog closes and a retry toast is shown.
        if (callNumber == null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            return;
        }

        RequestParams rqP = new RequestParams();
        rqP.add("osType", "ANDROID");
        rqP.add("osVersion", ArgoConstants.OS_VERSION + "");
        rqP.add("deviceModel", ArgoConstants.DEVICE_MODEL);
        // The token is sent as an empty string, and appVersion below is a fixed literal rather
        // than read from the package.
        rqP.add("deviceToken", "");
        rqP.add("deviceImei", DeviceInfo.getInstance().getImei());
        rqP.add("appVersion", "2.3.4aA");

        ApiHelper.getInstance().userDeviceInfoSave(callNumber, rqP, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The server replied, so MainActivity finishes the logout on the UI thread,
                // followed by dismissing the dialog. This is skipped if the fragment has lost its
                // activity.
                if (SettingFragment.this.getActivity() != null)
                    SettingFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) SettingFragment.this.getActivity()).logout(true);

                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        }
                    });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The base handler runs first, then the dialog closes and a retry toast is shown.
                // MainActivity.logout is not called, so the user stays on this screen.
                super.onFailure(statusCode, headers, responseBody, error);
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                Utils.showSimpleToast(SettingFragment.this.getContext(), R.string.LN_RETRY);
            }
        });
    }


    @Override
    public void onMessage(FragmentMessage messageId, HashMap<String, Object> message) {
        // Only UPDATE_BLUR_FLAG is acted on, and any other message is ignored.
        switch (messageId) {
            case UPDATE_BLUR_FLAG: {
                updateBlurInfo();
            }
            break;
        }
    }

    /**
     * FragmentLifeCycle hooks are required by the interface, and this fragment does no work on
     * resume or pause.
     */
    @Override
    public void onResumeFragment() {

    }

    @Override
    public void onPauseFragment() {
    }
}
