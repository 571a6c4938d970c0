/*
 * Handles the HTTP response to an external login request made by LoginFragment. On success it
 * parses the JSON body into a UserInfo and stores the user's call number in the fragment,
 * ArgoConstants, the database and shared preferences, along with the email. If a profile picture
 * source exists, it hands off to LoginFragment.downloadProfileImg and stops. Otherwise it finishes
 * login itself by dismissing loading, recording the login type, enabling auto-login and calling
 * onUserCheck(true). On failure it shows a toast chosen by status code, but only while the
 * fragment is still added.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.Context;
import android.content.Intent;

import com.facebook.Profile;
import com.quavonex.videocalllivechat.Activity.Login_SecondActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ExternalLoginUploadCallback extends CallbackHandler {
    /**
     * The owning fragment. Its myUserCallNumber field is written here and its mListener is called
     * for loading and user-check events.
     */
    final LoginFragment loginFragment;
    /**
     * This value is compared with the literals "TYPE_FACEBOOK", "TYPE_KAKAOTALK" and "TYPE_GOOGLE"
     * and then saved as the login type.
     */
    final String loginType;
    /**
     * This value is read only for the Kakao and Google login types, where a null or empty value
     * means there is no picture to fetch.
     */
    final String profileUrl;

    ExternalLoginUploadCallback(LoginFragment loginFragment, Context context, String loginType, String profileUrl) {
        super(context);
        this.loginFragment = loginFragment;
        this.loginType = loginType;
        this.profileUrl = profileUrl;
    }

    /**
     * If the fragment is detached, nothing runs at all: not the superclass handling, not the
     * toast, not dismissLoading.
     */
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Fragment.getString throws IllegalStateException when the fragment is not attached, so
        // the UI work is guarded by this check.
        if (this.loginFragment.isAdded()) {
            super.onFailure(statusCode, headers, responseBody, error);
            CustomLog.d("ARGO", "userExternalLogin Failure : " + statusCode);
            // The status codes map to toasts as follows: 400 to A8, 403 to LN_ALERT_VERIFY_TOKEN,
            // 409 to A9 and 500 to Z2. Any other code, such as 404, shows no toast but still
            // dismisses loading.
            if (statusCode == 400) {
                Utils.showSimpleToast(this.loginFragment.getContext(), this.loginFragment.getString(R.string.A8));
            } else if (statusCode == 403) {
                Utils.showSimpleToast(this.loginFragment.getContext(), this.loginFragment.getString(R.string.LN_ALERT_VERIFY_TOKEN));
            } else if (statusCode == 409) {
                Utils.showSimpleToast(this.loginFragment.getContext(), this.loginFragment.getString(R.string.A9));
            } else if (statusCode == 500) {
                Utils.showSimpleToast(this.loginFragment.getContext(), this.loginFragment.getString(R.string.Z2));
            }
            if (this.loginFragment.mListener != null) {
                this.loginFragment.mListener.dismissLoading();
            }
        }
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            CustomLog.d("ARGO", "userExternalLogin Success : " + responseBody.toString());
            // A body that is not valid JSON throws JSONException here and goes to the catch block.
            JSONObject json = new JSONObject(new String(responseBody));
            UserInfo userInfo = Utils.parseJsonData(json, UserInfo.class);
            // The call number is stored on the fragment first, and the next lines read it back
            // from there.
            this.loginFragment.myUserCallNumber = userInfo.getUserCallNumber();
            ArgoConstants.setMyCallNumber(this.loginFragment.myUserCallNumber);
            DBHelper.getInstance().insertUser(userInfo);
            // If "email" is missing, getString throws and the catch block runs, even though the
            // user has already been inserted and the call number already set.
            String email = json.getString("email");
            Utils.putSharedPrefString("myUserCallNumber", this.loginFragment.myUserCallNumber);
            Utils.putSharedPrefString("loginEmail", email);
            String uri;
            Profile currentProfile = Profile.getCurrentProfile();
            // A profile picture is uploaded first; login finishes after that
            if (currentProfile != null && this.loginType.equals("TYPE_FACEBOOK")) {
                // A 960 by 960 picture is requested from the Facebook profile.
                uri = currentProfile.getProfilePictureUri(960, 960).toString();
                LoginFragment.downloadProfileImg(this.loginFragment, uri);
                // Returning here skips all the finishing steps below: dismissLoading, saving the
                // login type, setting AutoLogin and onUserCheck.
                return;
            } else if (this.loginType.equals("TYPE_KAKAOTALK") || this.loginType.equals("TYPE_GOOGLE")) {
                uri = this.profileUrl;
                // When profileUrl is null or empty, control falls through, and login finishes
                // immediately without a picture.
                if (uri != null && !uri.isEmpty()) {
                    LoginFragment.downloadProfileImg(this.loginFragment, this.profileUrl);
                    return;
                }
            }
            // This point is reached for Facebook without a profile, for Kakao or Google without a
            // URL, and for any other login type string.
            if (this.loginFragment.mListener != null) {
                this.loginFragment.mListener.dismissLoading();
            }
            ArgoConstants.LOGIN_TYPE = this.loginType;
            // The preference key is the pref_login_type resource string taken from the host
            // activity.
            Utils.putSharedPrefString(this.loginFragment.getActivity().getString(R.string.pref_login_type), this.loginType);
            Utils.putSharedPrefBoolean("AutoLogin", true);
            if (this.loginFragment.mListener != null) {
                // The value true is passed to the listener once the saved login state has been
                // written.
                this.loginFragment.mListener.onUserCheck(true);
            }
        } catch (Exception e) {
            // Before touching the UI, the catch block requires both a host activity and an
            // attached fragment. Otherwise the exception is swallowed silently.
            if (this.loginFragment.getActivity() != null && this.loginFragment.isAdded()) {
                CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                e.printStackTrace();
                Utils.showSimpleToast(this.loginFragment.getContext(), this.loginFragment.getString(R.string.LN_ACCEPT));
                // Login_SecondActivity is started on top of the current activity, which is not
                // finished here.
                this.loginFragment.getActivity().startActivity(new Intent(this.loginFragment.getActivity(), Login_SecondActivity.class));
            }
        }
    }
}
