/*
 * Handles the server's reply to the external-account registration that
 * LoginFragment.userExternalLogin sends. On success it parses the returned user and records its
 * call number in the fragment, ArgoConstants, the local database and shared preferences. It then
 * either returns early, leaving the loading indicator up so the profile-image step can finish the
 * login, or finishes the login itself by saving the login type and calling the fragment's
 * listener. Failures turn HTTP status codes into toasts and clear the loading indicator, but only
 * while the fragment is attached.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.Context;

import com.facebook.Profile;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Keeps a reference to the fragment so it can write myUserCallNumber and reach mListener after the
 * request returns.
 */
class ExternalLoginCallback extends CallbackHandler {
    final LoginFragment loginFragment;
    /**
     * One of TYPE_FACEBOOK, TYPE_GOOGLE or TYPE_KAKAOTALK, as chosen by userExternalLogin from the
     * handler message code.
     */
    final String loginType;
    /**
     * Taken from the account JSON's profileUrl key; null when that key is absent.
     */
    final String profileUrl;

    ExternalLoginCallback(LoginFragment loginFragment, Context context, String loginType, String profileUrl) {
        super(context);
        this.loginFragment = loginFragment;
        this.loginType = loginType;
        this.profileUrl = profileUrl;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            CustomLog.d("ARGO", "userExternalLogin Success : "+responseBody.toString());
            // Decoded with the platform default charset before JSON parsing.
            String jsonStr = new String(responseBody);

            JSONObject jsonObj = new JSONObject(jsonStr);
            UserInfo userInfo = Utils.parseJsonData(jsonObj, UserInfo.class);
            loginFragment.myUserCallNumber = userInfo.getUserCallNumber();
            ArgoConstants.setMyCallNumber(loginFragment.myUserCallNumber);
            DBHelper.getInstance().insertUser(userInfo);

            // getString throws when the reply has no email, which sends control to the catch after
            // the user row has already been inserted.
            String emailStr = jsonObj.getString("email");
            Utils.putSharedPrefString("myUserCallNumber", loginFragment.myUserCallNumber);
            Utils.putSharedPrefString("loginEmail", emailStr);

            // with a profile image available the login is not completed here
            Profile profile = Profile.getCurrentProfile();
            // Both early returns skip dismissLoading, LOGIN_TYPE, the AutoLogin flag and
            // onUserCheck. The fragment's message 101 path later dismisses loading and calls
            // onUserCheck(true).
            if(profile!=null && loginType.equals("TYPE_FACEBOOK")) {
                return;
            }
            // For these two types the choice rests on profileUrl: a null or empty URL means there
            // is no image to wait for, so the login completes below.
            if(loginType.equals("TYPE_KAKAOTALK") || loginType.equals("TYPE_GOOGLE")) {
                if(profileUrl!=null && !profileUrl.isEmpty()) {
                    return;
                }
            }

            if(loginFragment.mListener != null)
                loginFragment.mListener.dismissLoading();

            // Written only on this completing path; the early returns above leave the previous
            // value in place.
            ArgoConstants.LOGIN_TYPE = loginType;
            Utils.putSharedPrefString(loginFragment.getActivity().getString(R.string.pref_login_type), loginType);
            Utils.putSharedPrefBoolean("AutoLogin", true);

            if(loginFragment.mListener != null) {
                // true is the isNew flag of onUserCheck.
                loginFragment.mListener.onUserCheck(true);
            }

        }
        catch (Exception e) {
            // The toast needs an attached fragment for getString. Loading is dismissed either way.
            if(loginFragment.getActivity() != null && loginFragment.isAdded()) {
                CustomLog.d("ARGO", "CALL CATCH : "+e.toString());
                e.printStackTrace();
                Utils.showSimpleToast(loginFragment.getContext(), loginFragment.getString(R.string.LN_RETRY));
            }
            if(loginFragment.mListener != null)
                loginFragment.mListener.dismissLoading();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // When the fragment is detached, nothing runs, not even dismissLoading.
        if(loginFragment.isAdded()) {
            super.onFailure(statusCode, headers, responseBody, error);
            CustomLog.d("ARGO", "userExternalLogin Failure : "+statusCode);
            // Any other status code shows no toast but still dismisses loading.
            if(statusCode == 400) {
                Utils.showSimpleToast(loginFragment.getContext(), loginFragment.getString(R.string.LN_LOGIN_EMAIL_CORRECT));
            }
            else if(statusCode == 403) {
                Utils.showSimpleToast(loginFragment.getContext(), loginFragment.getString(R.string.LN_FRIEND_STOP_USER));
            }
            else if(statusCode == 409) {
                Utils.showSimpleToast(loginFragment.getContext(), loginFragment.getString(R.string.LN_LOGIN_INFO_EXIST));
            }
            else if(statusCode == 500) {
                Utils.showSimpleToast(loginFragment.getContext(), loginFragment.getString(R.string.LN_RETRY));
            }
            if(loginFragment.mListener != null)
                loginFragment.mListener.dismissLoading();
        }
    }
}
