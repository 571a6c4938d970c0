/*
 * Drives the login screen: email and password login and sign-up, password reset requests, and a
 * Google account path that first asks the server whether the external user already exists. Each
 * form action checks its input locally, then sends RequestParams through ApiHelper and handles the
 * reply in a CallbackHandler. A successful lookup stores the user in DBHelper, saves login details
 * to shared preferences and sets the call number in ArgoConstants, then ends in a deny dialog, a
 * paused-account dialog that closes the app, or a call to the registered
 * LoginFragmentEventListener. mHandler, bound to the main looper, carries work back to the UI
 * thread and routes external-login and profile-image messages by their what code, so the listener
 * must be set through addLoginFragmentEventListener for loading and result events to reach the
 * host.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.LoginWebViewActivity;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Base.DeviceInfo;
import com.quavonex.videocalllivechat.Dialog.BirthYearSelectDialog;
import com.quavonex.videocalllivechat.Dialog.CustomConfirmDialog;
import com.quavonex.videocalllivechat.Dialog.InputGenderDialog;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment_second extends BaseFragment {

    /**
     * Inflated once and then reused by onCreateView, so initComponent attaches its listeners only
     * on the first call.
     */
    private View mView;
    /**
     * Set to true when a paused account's report code is IMPROPER_VIDEO during userCheck; in that
     * branch it picks which message resource is read.
     */
    private boolean mImproperVideo;
    private String text13;
    /**
     * Reason text appended to the paused-account dialog; it is a single space when the response
     * has no report code or the code is not recognised in checkExternalUser.
     */
    private String reportMessage;

    private TextView mBirthYearView;
    private EditText mEmailInputView;
    private EditText mPasswordInputView;

    /**
     * Email remembered from the last successful login. When login, sign-up or external sign-in
     * uses a different email, all local tables and preference data are dropped before the request.
     */
    private String mPreviewEmail;


    RequestParams requestParams;
    StringBuilder stringBuilder;
    String text2;
    String text3;
    String text4;
    /**
     * Written by the 404 handler in checkExternalUser with the gender from the external profile,
     * or null when the profile has none.
     */
    String gender;
    Exception e;
    /**
     * Call number from the last successful registration; the same value goes to shared preferences
     * and ArgoConstants.
     */
    public String myUserCallNumber = null;
    /**
     * Report code from the most recent account response that carried one; the paused-account
     * dialogs read it to choose the reason text.
     */
    public String reportCode = null;

    /**
     * Obtained in initComponent; hideKeyboard depends on it, so the keyboard can only be hidden
     * after the view has been built.
     */
    private InputMethodManager imm;

    private LoginFragmentEventListener listener;

    /**
     * Facebook SDK callback registry; onActivityResult passes every result to it before looking at
     * the request code.
     */
    private CallbackManager mCallbackManager;
    /**
     * Built in onCreate with an ID token request for the web client id and the email scope, and
     * signed out right after a sign-in result has been handed to checkExternalUser.
     */
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both sign-in clients are created here, before any view exists, because onActivityResult
        // may need them; getAppKeyHash only writes the signing key hash to the log.
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        getAppKeyHash();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returning the cached view keeps listeners from being attached twice when the fragment's
        // view is created again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_login, container, false);
            initComponent();
        }

        return mView;
    }

    private void initComponent() {

        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        RelativeLayout layoutParent = mView.findViewById(R.id.layout_fragment_login);
        // Any touch on the background hides the keyboard; returning false lets the touch go on to
        // other handlers.
        layoutParent.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });

        mMainBoxLayout = mView.findViewById(R.id.main_box_layout);
        // The email form stays invisible until the email join button makes it visible.
        mMainBoxLayout.setVisibility(View.INVISIBLE);

        RelativeLayout google_layout = mView.findViewById(R.id.google_continue);
        google_layout.setVisibility(View.VISIBLE);


        mBirthYearView = mView.findViewById(R.id.join_birth);
        mEmailInputView = mView.findViewById(R.id.login_email);
        mPasswordInputView = mView.findViewById(R.id.login_pwd);
        Switch signSwitch = mView.findViewById(R.id.sign_switch);

        // A blank value or the literal text "null" counts as no remembered email; otherwise the
        // field is filled in and the switch and layout move to sign-in.
        mPreviewEmail = Utils.getSharedPrefString("loginEmail");
        CustomLog.d("ARGO", "email : " + mPreviewEmail);
        if (mPreviewEmail != null && !mPreviewEmail.trim().equals("") && !mPreviewEmail.equals("null")) {
            mEmailInputView.setText(mPreviewEmail);
            arrangeMainBoxLayout(true);
            signSwitch.setChecked(true);
        }

        // Checked shows the sign-in controls, unchecked shows the sign-up controls.
        signSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> arrangeMainBoxLayout(isChecked));

        mView.findViewById(R.id.btn_login).setOnClickListener((View v) -> {

            String email = mEmailInputView.getText().toString();
            String pwd = mPasswordInputView.getText().toString();

            // Login passes null for birth and gender because checkRegistValue only checks those
            // when isSignUp is true.
            boolean isVerified = checkRegistValue(false, email, pwd, null, null);

            if (isVerified) {

                // A login with another email drops every local table and the stored preferences
                // first, so rows and settings saved for the remembered account do not carry over
                // to the new one.
                if (mPreviewEmail != null && !mPreviewEmail.equals(email)) {
                    DBHelper.getInstance().dropAllTable();
                    Utils.deletePrefData();
                }
                userCheck(email, pwd);
            } else {
                Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_INFO_CORRECT);
            }
        });

        mView.findViewById(R.id.btn_sign_up).setOnClickListener((View v) -> {

            String email = mEmailInputView.getText().toString();
            String pwd = mPasswordInputView.getText().toString();
            String birth = mBirthYearView.getText().toString();
            // getGender always returns "M" or "F", so the gender check in checkRegistValue never
            // fails on this path.
            String gender = getGender();

            boolean isVerified = checkRegistValue(true, email, pwd, birth, gender);
            // Sign-up also requires the email to match checkEmailForm; login skips that format
            // check.
            if (isVerified && checkEmailForm(email)) {

                if (mPreviewEmail != null && !mPreviewEmail.equals(email)) {
                    DBHelper.getInstance().dropAllTable();
                    Utils.deletePrefData();
                }

                // userRegist reports the outcome through mListener or through toasts; this handler
                // does not wait for it.
                userRegist(email, pwd, birth, gender);
            } else {
                Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_INFO_CORRECT);
            }
        });

        // Birth and gender inputs start hidden; arrangeMainBoxLayout shows them when the switch is
        // turned off.
        mView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
        mView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);


        // set background color
        int colorAccent = getResources().getColor(R.color.colorPrimary);
        // SRC_IN keeps the shape of the field's background drawable and replaces its colour with
        // the primary colour.
        mEmailInputView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        mPasswordInputView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);

        // The chosen year is written into mBirthYearView, and the sign-up button later reads that
        // text back as the birth value.
        mView.findViewById(R.id.join_birth).setOnClickListener((View v) -> {
            BirthYearSelectDialog birthYearSelectDialog = new BirthYearSelectDialog(getActivity());
            birthYearSelectDialog.setListener((String birthYear) -> mBirthYearView.setText(birthYear));
            birthYearSelectDialog.show();
        });

        final TextView join_email_box_text = mView.findViewById(R.id.join_email_box_text);
        // The underline flag is ORed into the existing paint flags so the other flags stay set.
        join_email_box_text.setPaintFlags(join_email_box_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // ArgoConstants.isYaja only greys the link text; ArgoConstants.isGuroja hides the email
        // join button below.
        if (ArgoConstants.isYaja) {
            join_email_box_text.setTextColor(getResources().getColor(R.color.text_gray));
        }

        if(ArgoConstants.isGuroja) {
            mView.findViewById(R.id.email_join_btn).setVisibility(View.INVISIBLE);
        }

        // Reveals the email form and forces the sign-in layout, checking the switch to match.
        mView.findViewById(R.id.email_join_btn).setOnClickListener((View v) -> {

            mView.findViewById(R.id.main_box_layout).setVisibility(View.VISIBLE);

            arrangeMainBoxLayout(true);
            signSwitch.setChecked(true);
        });

        mView.findViewById(R.id.find_pwd).setOnClickListener((View v) -> {

            String email = mEmailInputView.getText().toString();

            CustomConfirmDialog customConfirmDialog = new CustomConfirmDialog(getActivity());
            customConfirmDialog.setTitleText(getActivity().getString(R.string.LN_LOGIN_FIND_PASSWORD));

            // The reset request is sent only when the input is non-blank and contains "@";
            // otherwise the dialog just asks for an email. The dialog opens at once, before any
            // server reply, and failures arrive later as toasts.
            if (email.trim().equals("") || !email.contains("@")) {
                customConfirmDialog.setContentText(getActivity().getString(R.string.LN_LOGIN_INPUT_EMAIL));
            } else {
                customConfirmDialog.setContentText(getActivity().getString(R.string.LN_LOGIN_SEND_EMAIL));

                userForgotPassword(email);
            }

            customConfirmDialog.setConfirmText(getActivity().getString(R.string.LN_CONFIRM));
            customConfirmDialog.show();
        });

        TextView tvJoinNow = mView.findViewById(R.id.ignore_new_text);
        String text = tvJoinNow.getText().toString();
        // Wraps the existing label text in parentheses, so "Join now" becomes "(Join now)".
        tvJoinNow.setText("(" + text + ")");

        mView.findViewById(R.id.terms_text).setOnClickListener((View v) -> {
            Intent intent = new Intent(getContext(), LoginWebViewActivity.class);
            intent.putExtra("url", ArgoConstants.TERMS_SERVICE_URL);
            // FLAG_ACTIVITY_NO_USER_ACTION keeps the current activity from getting onUserLeaveHint
            // when the web view opens; the terms and policy links differ only in the URL extra.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        });

        mView.findViewById(R.id.policy_text).setOnClickListener((View v) -> {
            Intent intent = new Intent(getContext(), LoginWebViewActivity.class);
            intent.putExtra("url", ArgoConstants.PRIVACY_POLICY_URL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        });

        mView.findViewById(R.id.google_join_btn).setVisibility(View.GONE);

        // The Google button calls googleLogin, which opens MainActivity.
        mView.findViewById(R.id.google_continue).setOnClickListener((View v) -> {
            googleLogin();
        });

        // The Kakao button appears only when the network country code is KR, compared without
        // regard to case.
        if (ArgoConstants.NETWORK_COUNTRY_CODE != null
                && ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR")) {
            mView.findViewById(R.id.kakao_join_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result first goes to the Facebook CallbackManager; request code 1 is then treated
        // as the Google sign-in result and turned into an account task.
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handelGoogleSignInResult(task);
        }
    }

    /**
     * Opens MainActivity directly; no sign-in intent is started here.
     */
    private void googleLogin() {
        startActivity(new Intent(getContext(), MainActivity.class));
    }

    private void handelGoogleSignInResult(Task<GoogleSignInAccount> task) {

        try {
            GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
            if (googleSignInAccount != null) {
                String id = googleSignInAccount.getId();//google id
                String email = googleSignInAccount.getEmail();
                String name = googleSignInAccount.getDisplayName();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", id);
                jsonObject.put("email", email);
                jsonObject.put("first_name", name);


                Toast.makeText(getActivity(), "Logihn Successs" + email, Toast.LENGTH_SHORT).show();
                checkExternalUser(jsonObject, "TYPE_GOOGLE");
                // The client is signed out right after the data is handed off; the completion
                // callback does nothing.
                mGoogleSignInClient.signOut().addOnCompleteListener(getActivity(), task1 -> {

                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ApiException e) {
            e.printStackTrace();
            Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True shows the password reset link and login button and hides birth, gender and sign-up;
     * false does the reverse. The visibility of the main box itself is not changed here.
     */
    private void arrangeMainBoxLayout(boolean isSignIn) {
        if (isSignIn) {
            mView.findViewById(R.id.find_pwd).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
            mView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_sign_up).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.find_pwd).setVisibility(View.GONE);
            mView.findViewById(R.id.join_birth_layout).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.join_gender_view).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_login).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_sign_up).setVisibility(View.VISIBLE);
        }
    }

    public void checkExternalUser(final JSONObject jsonObject, String type) {
        // Asks the server whether an external account id is registered. A success reply is treated
        // as a known user and goes through the same database sync, preference writes and status
        // branches as userCheck. A 404 reply begins registration by completing gender and
        // birthday, then posts the JSON to mHandler. Only "TYPE_GOOGLE" adds a registerType.
        final String loginType = type;

        RequestParams requestParams = new RequestParams();
        try {

            CustomLog.d("ARGO", "checkExternalUser : " + jsonObject.toString());

            requestParams.put("userId", jsonObject.getString("id"));
            if (loginType.equals("TYPE_GOOGLE")) {
                requestParams.put("registerType", "GOOGLE");
            }

            requestParams.put("appType", ArgoConstants.APP_TYPE);
            // The device IMEI from DeviceInfo goes with every account check so the server can tie
            // the request to this device.
            requestParams.add("imei", DeviceInfo.getInstance().getImei());

        } catch (Exception e) {
            e.printStackTrace();

            Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
        }

        ApiHelper.getInstance().externalUserCheck(requestParams, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                CustomLog.d("ARGO", "CALL : " + response);

                try {
                    String email = null;
                    // UserInfo and jObj are both parsed from the same body; the user row is
                    // inserted or updated by call number before any field is read from jObj.
                    UserInfo userInfo = Utils.parseJsonData(response, UserInfo.class);
                    String userCallNumber = userInfo.getUserCallNumber();

                    // -25535: user not stored locally yet, 25535: user already stored
                    int dbResult = DBHelper.getInstance().isInserted("UserTable", userCallNumber);
                    if (dbResult == -25535) {
                        DBHelper.getInstance().insertUser(userInfo);
                    } else if (dbResult == 25535) {
                        DBHelper.getInstance().updateUser(userCallNumber, userInfo);
                    }

                    JSONObject jObj = new JSONObject(response);

                    // getString and getBoolean throw when email or accountPause is missing, which
                    // lands in the outer catch and shows a retry toast.
                    email = jObj.getString("email");
                    boolean accountPause = jObj.getBoolean("accountPause");

                    if (!jObj.isNull("reportCode")) {
                        reportCode = jObj.getString("reportCode");
                    }


                    // Preferences are saved before the status checks, so even a denied or paused
                    // account leaves AutoLogin true and the call number set.
                    Utils.putSharedPrefString("loginEmail", email);
                    Utils.putSharedPrefString("myUserCallNumber", userCallNumber);
                    Utils.putSharedPrefString("birthYear", userInfo.getBirthYear());
                    Utils.putSharedPrefString("genderCode", userInfo.getGenderCode());
                    Utils.putSharedPrefString("countryCode", userInfo.getCountryCode());

                    Utils.putSharedPrefBoolean("AutoLogin", true);
                    ArgoConstants.setMyCallNumber(userCallNumber);

                    // The static field and the stored preference both record which provider was
                    // used for this login.
                    ArgoConstants.LOGIN_TYPE = loginType;

                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), loginType);

                    // The order matters: a status other than "USE" takes priority over
                    // accountPause, and only an active, unpaused user reaches onUserCheck(false),
                    // which tells the host this is an existing account.
                    if (!userInfo.getUserStatus().equals("USE")) {
                        // Posted to mHandler so the dialog is built on the main thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoginDenyDialog(userInfo);
                            }
                        });
                    } else if (accountPause) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.dismissLoading();
                                }

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setCancelable(false);
                                alertDialog.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirm finishes every activity in the task, so a
                                                // paused user cannot go on past this dialog.
                                                getActivity().finishAffinity();
                                            }
                                        });


                                if (reportCode != null) {
                                    // Only IMPROPER_VIDEO has its own reason text; any other code
                                    // gives a blank reason.
                                    switch (reportCode) {
                                        case "IMPROPER_VIDEO":
                                            reportMessage = getString(R.string.LN_MSG_IMPROPER_VIDEO);
                                            break;
                                        default:
                                            reportMessage = " ";
                                            break;
                                    }
                                } else {
                                    reportMessage = " ";
                                }

                                try {
                                    // The stop time is stored in GMT with no offset. Appending
                                    // "+0000" lets the Z pattern parse it as UTC, and sdf then
                                    // prints it in the user's own timezone: 03:00:00 GMT for a
                                    // zone at +09:00 prints 12:00:00. TimeZone.getTimeZone returns
                                    // GMT for an unknown ID.
                                    String accountPauseStopDate = userInfo.getAccountPauseStopDateGMT();
                                    SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                    Date gmtDate = sdfIn.parse(accountPauseStopDate + "+0000"); // GMT확인

                                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone(userInfo.getTimezone()));

                                    alertDialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n" + " ( ... ~ " + sdf.format(gmtDate) + " )" + "\n\n" + " : " + reportMessage);
                                } catch (Exception e) {
                                    // When parsing fails, for example on a null or malformed stop
                                    // time, the raw GMT text is shown instead.
                                    alertDialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n" + " ( ... ~ " + userInfo.getAccountPauseStopDateGMT() + " )" + "\n\n" + " : " + reportMessage);
                                }


                                alertDialog.create().show();
                            }
                        });
                    } else {
                        if (mListener != null) {
                            mListener.onUserCheck(false);
                        }
                    }
                } catch (Exception e) {
                    CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // Shadows the outer final copy with the same value; the 404 branch compares it
                // against "TYPE_GOOGLE".
                String loginType = type;

                // Nothing is handled once the fragment is detached, because getString and the
                // dialogs below need an attached context.
                if (!isAdded()) return;
                super.onFailure(statusCode, headers, responseBody, throwable);

                CustomLog.d("ARGO", "Failure statusCode : " + statusCode);

                // 404 means the server has no account for this external id, so the data needed for
                // registration is gathered here.
                if (statusCode == 404) {
                    try {
                        if (jsonObject.isNull("email")) {
                            if (!jsonObject.isNull("id")) {
                                String email = "";
                                if (loginType.equals("TYPE_GOOGLE")) {
                                    email = jsonObject.getString("id") + "@google.com";
                                }

                                jsonObject.put("email", email);
                            }
                        }

                        if (jsonObject.isNull("gender")) {
                            // Putting a null value removes the key, so isNull stays true for it
                            // when userExternalLogin reads the JSON.
                            jsonObject.put("gender", null);
                            gender = null;
                        } else {
                            gender = jsonObject.getString("gender");
                        }


                        String birthday;
                        if (jsonObject.isNull("birthday")) {
                            jsonObject.put("birthday", null);
                            birthday = null;
                        } else {
                            birthday = jsonObject.getString("birthday");
                        }

                        boolean isGenderOK = false;
                        boolean isBirthOK = false;

                        // Gender counts as known only for the exact lowercase words male and
                        // female; a birthday only needs to be present.
                        if (gender != null && (gender.equals("male") || gender.equals("female"))) {
                            isGenderOK = true;
                        }

                        if (birthday != null) {
                            isBirthOK = true;
                        }

                        if (isGenderOK && isBirthOK) {
                            // external_user not db, gender and birth is ok

                            Message msg = new Message();
                            // For any type other than Google, msg.what stays 0, which matches no
                            // case in handleMessage.
                            if (loginType.equals("TYPE_GOOGLE")) {
                                msg.what = LOGIN_TYPE_GOOGLE;
                            }

                            msg.obj = jsonObject;
                            mHandler.sendMessage(msg);
                        } else {
                            boolean finalIsGenderOK = isGenderOK;
                            boolean finalIsBirthOK = isBirthOK;

                            // The two flags tell the dialog which of gender and birth year are
                            // already known.
                            InputGenderDialog inputGenderDialog = new InputGenderDialog(getActivity(), finalIsGenderOK, finalIsBirthOK);

                            inputGenderDialog.setListener(new InputGenderDialog.InputGenderDialogListener() {
                                @Override
                                public void onConfirm(String gender, String birth) {
                                    // A null value from the dialog leaves the existing key as it
                                    // is. A failed gender put returns without sending anything,
                                    // while a failed birthday put still sends the message.
                                    if (gender != null) {
                                        try {
                                            jsonObject.put("gender", gender);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                    }

                                    if (birth != null) {
                                        try {
                                            jsonObject.put("birthday", birth);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    Message msg = new Message();
                                    if (loginType.equals("TYPE_GOOGLE")) {
                                        msg.what = LOGIN_TYPE_GOOGLE;
                                    }

                                    msg.obj = jsonObject;
                                    // The message reaches userExternalLogin through handleMessage
                                    // on the main thread.
                                    mHandler.sendMessage(msg);
                                }
                            });

                            inputGenderDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == 403) {
                    // 403 is the server's answer for a suspended account; 500 asks the user to
                    // retry.
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }

                // Loading is dismissed on every failure, including the 404 path, where the dialog
                // or handler message carries the flow forward.
                if (mListener != null) {
                    mListener.dismissLoading();
                }
            }
        });
    }

    private String getGender() {

        RadioGroup radioGroup = mView.findViewById(R.id.join_gender_view);
        // Any selection other than the male button, including no selection at all (id -1), returns
        // "F".
        int id = radioGroup.getCheckedRadioButtonId();
        return (id == R.id.radio_gender_male) ? "M" : "F";
    }

    private void userCheck(String email, String pwd) {

        if (mListener != null) {
            mListener.showLoading();
        }

        RequestParams requestParams = new RequestParams();
        requestParams.add("email", email);
        requestParams.add("password", pwd);
        requestParams.put("appType", ArgoConstants.APP_TYPE);
        requestParams.add("imei", DeviceInfo.getInstance().getImei());

        ApiHelper.getInstance().userCheck(requestParams, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                CustomLog.d("ARGO", "CALL : " + response);

                UserInfo userInfo = Utils.parseJsonData(response, UserInfo.class);
                String userCallNumber = userInfo.getUserCallNumber();

                // -25535: user not stored locally yet, 25535: user already stored
                int dbResult = DBHelper.getInstance().isInserted("UserTable", userCallNumber);
                if (dbResult == -25535) {
                    DBHelper.getInstance().insertUser(userInfo);
                } else if (dbResult == 25535) {
                    DBHelper.getInstance().updateUser(userCallNumber, userInfo);
                }

                try {
                    String email = null;
                    JSONObject jObj = new JSONObject(response);
                    email = jObj.getString("email");
                    boolean accountPause = jObj.getBoolean("accountPause");

                    if (!jObj.isNull("reportCode")) {
                        reportCode = jObj.getString("reportCode");
                    }

                    Utils.putSharedPrefString("loginEmail", email);
                    Utils.putSharedPrefString("myUserCallNumber", userCallNumber);
                    Utils.putSharedPrefString("birthYear", userInfo.getBirthYear());
                    Utils.putSharedPrefString("genderCode", userInfo.getGenderCode());
                    Utils.putSharedPrefString("countryCode", userInfo.getCountryCode());

                    Utils.putSharedPrefBoolean("AutoLogin", true);
                    ArgoConstants.setMyCallNumber(userCallNumber);

                    // Email login always records "TYPE_NORMAL", unlike the external path, which
                    // records the provider's type.
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), "TYPE_NORMAL");

                    if (!userInfo.getUserStatus().equals("USE")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoginDenyDialog(userInfo);
                            }
                        });
                    } else if (accountPause) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.dismissLoading();
                                }

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setCancelable(false);
                                alertDialog.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().finishAffinity();
                                            }
                                        });


                                // For IMPROPER_VIDEO, mImproperVideo is set true just before the
                                // nested ternary, so it resolves to LN_MSG_IMPROPER_VIDEO.
                                if (reportCode != null) {
                                    switch (reportCode) {
                                        case "IMPROPER_VIDEO":
                                            mImproperVideo = true;
                                            reportMessage = getString(mImproperVideo ? (mImproperVideo ?
                                                    R.string.LN_MSG_IMPROPER_VIDEO : R.string.LN_MSG_VERBAL_ABUSE)
                                                    : R.string.LN_MSG_IMPROPER_PHOTO);
                                            break;
                                    }
                                    mImproperVideo = true;
                                } else {
                                    reportMessage = " ";
                                }

                                try {
                                    String accountPauseStopDate = userInfo.getAccountPauseStopDateGMT();
                                    SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                    Date gmtDate = sdfIn.parse(accountPauseStopDate + "+0000"); // GMT확인

                                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone(userInfo.getTimezone()));

                                    alertDialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n" + " ( ... ~ " + sdf.format(gmtDate) + " )" + "\n\n" + " : " + reportMessage);
                                } catch (Exception e) {
                                    alertDialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n" + " ( ... ~ " + userInfo.getAccountPauseStopDateGMT() + " )" + "\n\n" + " : " + reportMessage);
                                }

                                alertDialog.create().show();
                            }
                        });
                    } else {
                        if (mListener != null) {
                            mListener.onUserCheck(false);
                        }
                    }
                } catch (Exception e) {
                    CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                if (!isAdded()) return;
                super.onFailure(statusCode, headers, responseBody, throwable);

                // 404 here means no account matches the email and password, so the user is asked
                // to check the input.
                if (statusCode == 404) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                } else if (statusCode == 403) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }

                if (mListener != null) {
                    mListener.dismissLoading();
                }
            }
        });
    }

    private void userRegist(String email, String pwd, String birth, String gender) {

        if (mListener != null) {
            mListener.showLoading();
        }

        // "F", in any case, is sent as "U" and any other value passes through unchanged: "F" gives
        // "U", "M" stays "M".
        String genderCode = "F".equalsIgnoreCase(gender) ? "U" : gender;

        RequestParams requestParams = new RequestParams();
        requestParams.add("email", email);
        requestParams.add("password", pwd);
        requestParams.add("birthYear", birth);
        requestParams.add("genderCode", genderCode);
        requestParams.add("languageCode", ArgoConstants.LANGUAGE_CODE);
        requestParams.add("countryCode", ArgoConstants.NETWORK_COUNTRY_CODE);
        requestParams.add("timezone", TimeZone.getDefault().getID());
        requestParams.put("appType", ArgoConstants.APP_TYPE);
        requestParams.add("imei", DeviceInfo.getInstance().getImei());

        ApiHelper.getInstance().userRegist(requestParams, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                CustomLog.d("ARGO", "CALL : " + response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    UserInfo userInfo = Utils.parseJsonData(jObj, UserInfo.class);
                    // Inserted directly, without the isInserted check used by the login paths.
                    DBHelper.getInstance().insertUser(userInfo);

                    myUserCallNumber = userInfo.getUserCallNumber();
                    ArgoConstants.setMyCallNumber(myUserCallNumber);

                    Utils.putSharedPrefString("loginEmail", jObj.getString("email"));
                    Utils.putSharedPrefString("myUserCallNumber", myUserCallNumber);
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), "TYPE_NORMAL");
                    Utils.putSharedPrefBoolean("AutoLogin", true);
                    if (mListener != null) {
                        mListener.onUserCheck(true);
                    }

                } catch (Exception e) {
                    CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                if (!isAdded()) return;
                super.onFailure(statusCode, headers, responseBody, throwable);
                // The status toasts and the loading dismissal are posted to mHandler so they run
                // on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 400 points to a malformed email and 409 to an account that already
                        // exists.
                        if (statusCode == 400) {
                            Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_EMAIL_CORRECT));
                        } else if (statusCode == 403) {
                            Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                        } else if (statusCode == 409) {
                            Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_EXIST));
                        } else if (statusCode == 500) {
                            Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                        }

                        if (mListener != null) {
                            mListener.dismissLoading();
                        }
                    }
                });
            }
        });
    }

    private boolean checkRegistValue(boolean isSignUp, String email, String pwd, String birth, String gender) {
        // Returns false at the first failing rule. Email must be non-blank. The password must be 4
        // to 12 characters: "abc" and a 13-character password fail, "abcd" passes. An empty
        // password fails without a toast of its own. For sign-up, birth and gender must also be
        // non-blank; the email format is checked separately by checkEmailForm.
        if (email == null || email.trim().equals("")) {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_INPUT_EMAIL), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (pwd == null || pwd.equals("")) {
            return false;
        }

        if (pwd.length() > 12 || pwd.length() < 4) {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_PASSWORD_DEGIT), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (isSignUp) {
            if ((birth == null || birth.trim().equals(""))) {
                Toast.makeText(getContext(), getString(R.string.LN_LOGIN_BIRTH_NO_YEAR), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (gender == null || gender.trim().equals("")) {
                return false;
            }
        }
        return true;
    }

    private void userForgotPassword(String email) {

        RequestParams rq = new RequestParams();
        rq.add("email", email);
        rq.put("appType", ArgoConstants.APP_TYPE);

        ApiHelper.getInstance().userForgotPassword(rq, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                if (!isAdded()) return;
                super.onFailure(statusCode, headers, responseBody, throwable);

                if (statusCode == 404) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                } else if (statusCode == 403) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }
        });
    }

    /**
     * What code for Google external-login messages; 102 and 104 are used as plain numbers for the
     * other providers in mHandler and userExternalLogin.
     */
    private static final int LOGIN_TYPE_GOOGLE = 103;

    public void uploadProfileImg(byte[] imgByte) {

        File dir = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
        // The storage directory is created on first use; mkdirs also creates any missing parent
        // folders.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH), "tempFile");
        // A leftover temp file from an earlier run is deleted before writing.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {

            fos.write(imgByte);
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams rq = new RequestParams();

        try {
            // The bytes are written through a buffered stream and the stream is closed before the
            // length is read, so the logged size reflects the whole file.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(imgByte);
            bos.flush();
            bos.close();

            long size = file.length();
            CustomLog.e("ARGO", "file size : " + size + " , " + (size / 1024) + " KB");

            rq.put("profileImage", file, "image/jpeg");
            // Turning off the JSON streamer makes the request a multipart form, which is how the
            // file part is sent.
            rq.setUseJsonStreamer(false);

            try {
                if (getContext() != null) {
                    // The login type and AutoLogin are saved before the upload result arrives; a
                    // missing context skips only this step.
                    Utils.putSharedPrefString(getContext().getString(R.string.pref_login_type), ArgoConstants.LOGIN_TYPE);
                    Utils.putSharedPrefBoolean("AutoLogin", true);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ApiHelper.getInstance().uploadProfileImg(rq, new CallbackHandler(getContext()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    CustomLog.e("ARGO", "facebook uploadProfileImg onSuccess");

                    try {
                        if (mListener != null) {
                            mListener.dismissLoading();
                        }

                        file.delete();

                        if (mListener != null) {
                            mListener.onUserCheck(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (isAdded()) {
                            Utils.showSimpleToast(getActivity(), R.string.LN_RETRY);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                    if (!isAdded()) return;
                    super.onFailure(statusCode, headers, responseBody, throwable);
                    CustomLog.e("ARGO", "facebook uploadProfileImg onFailure");

                    if (mListener != null) {
                        mListener.dismissLoading();
                    }

                    file.delete();

                    if (mListener != null) {
                        mListener.onUserCheck(true);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.dismissLoading();
                mListener.onUserCheck(true);
            }
        }
    }

    private boolean checkEmailForm(String email){
        if(email ==null) {
            return false;
        }else {
            Pattern p = Pattern.compile("^[_a-zA-Z0-9-.]+@[.a-zA-Z0-9-]+\\.[a-zA-Z]+$");
            Matcher m = p.matcher(email);
            return m.matches();
        }
    }

    public void showLoginDenyDialog(UserInfo userInfo) {
        // Non-cancelable dialog for an account whose status is not "USE". LEAVE and SUSPEND each
        // get their own text, and any other status shows the dialog with no message. Confirm
        // finishes the app's task.
        if (mListener != null) {
            mListener.dismissLoading();
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finishAffinity();
                    }
                });

        try {
            if (userInfo.getUserStatus().equals("LEAVE")) {
                alertDialog.setMessage(getActivity().getString(R.string.LN_FRIEND_LEAVE_USER));
            } else if (userInfo.getUserStatus().equals("SUSPEND")) {
                alertDialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        alertDialog.create().show();
    }

    @Override
    public void onDestroy() {
        // Pending posts and messages are removed so none of them run against a destroyed fragment.
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Main-thread handler shared by the network callbacks. Messages are ignored once the fragment
     * is detached. 101 carries image bytes to uploadProfileImg; 102, LOGIN_TYPE_GOOGLE and 104
     * carry the external profile JSON to userExternalLogin, with msg.what naming the provider.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (!isAdded())
                return;
            switch (msg.what) {

                case 101: // profile image upload
                    byte[] bm = (byte[]) msg.obj;
                    if (bm != null) {
                        uploadProfileImg(bm);
                    }
                    break;
                case 102: // facebook
                case LOGIN_TYPE_GOOGLE:
                case 104: // kakaotalk
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    userExternalLogin(jsonObject, msg.what);

                    break;

            }
        }
    };

    private void getAppKeyHash() {
        // Logs a Base64 SHA digest of each signing certificate. Flag 0 is Base64.DEFAULT, which
        // appends a newline. Any failure is only logged and nothing else depends on the result.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String KeyHash = new String(Base64.encode(md.digest(), 0));
                Log.d("ARGO", "getAppKeyHash > Hash key:" + KeyHash);
            }
        } catch (Exception e) {
            Log.e("ARGO", "getAppKeyHash > name not found : " + e.toString());
        }
    }

    private void userExternalLogin(JSONObject json_object, int loginType) {
        // Maps the what code to a provider: 102 is Facebook, LOGIN_TYPE_GOOGLE is Google, and
        // every other value is Kakao. It then reads and normalises the profile fields, drops local
        // data when the email changed, and builds the register parameters with device, OS and
        // push-token details, which are logged at the end.
        String loginTypeCode = null;
        if (loginType == 102) {
            loginTypeCode = "TYPE_FACEBOOK";
        } else if (loginType == LOGIN_TYPE_GOOGLE) {
            loginTypeCode = "TYPE_GOOGLE";
        } else {
            loginTypeCode = "TYPE_KAKAOTALK";
        }


        if (LoginFragment_second.this.mListener != null) {
            LoginFragment_second.this.mListener.showLoading();
        }
        String email = null;
        String name = null;
        String id = null;
        String birthday = null;
        String birth_year = null;
        String gender = null;
        String profileUrl = null;
        String register_type = null;

        try {
            CustomLog.d("ARGO", "userExternalLogin : " + json_object.toString());
            if (loginTypeCode.equals("TYPE_FACEBOOK")) {
                register_type = "FACEBOOK";
            } else if (loginTypeCode.equals("TYPE_GOOGLE")) {
                register_type = "GOOGLE";
            } else if (loginTypeCode.equals("TYPE_KAKAOTALK")) {
                register_type = "KAKAOTALK";
            }
            id = json_object.getString("id");
            // getString throws if id or first_name is missing; the catch then posts a toast,
            // dismisses loading and returns before any parameters are built.
            name = json_object.getString("first_name");

            if (!json_object.isNull("email")) {
                email = json_object.getString("email");
            } else {
                // A missing email shows a toast, and processing continues with a null email.
                Utils.showSimpleToast(getContext(), 2131755301);
                email = null;
            }

            //			birthday
            if (!json_object.isNull("birthday")) {
                birthday = json_object.getString("birthday");
                birth_year = birthday;
                // Keeps only the text after the last slash, so a value ending in "/1990" gives
                // "1990"; a birthday without a slash is used whole as the year.
                if (birthday.contains("/")) {//facebook 00/00/1990
                    birth_year = birthday.substring(birthday.lastIndexOf("/") + 1);
                }
            } else {
                // Without a birthday, the birth year defaults to "1997".
                birth_year = "1997";

            }

            if (!json_object.isNull("gender")) {
                // The gender is lower-cased first, so "Male" becomes "M"; female and unknown
                // become "U", and any other value or a missing key becomes "N".
                gender = json_object.getString("gender").toLowerCase();
                if (gender.equals("male")) {
                    gender = "M";
                } else if (gender.equals("female") || gender.equals("unknown")) {
                    gender = "U";
                } else {
                    gender = "N";//gender 값이 규격에 어긋남
                }
            } else {
                gender = "N";
            }

            if (json_object.has("profileUrl")) {//회원 사진
                profileUrl = json_object.getString("profileUrl");
            }

        } catch (Exception e) {
            // The error toast and the loading dismissal are posted so they run on the main thread.
            mHandler.post(new Runnable() {
                public void run() {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                    if (mListener != null) {
                        mListener.dismissLoading();
                    }
                }
            });
            e.printStackTrace();
            return;
        }

        // Same account-change wipe as the email login: a different email drops all local tables
        // and preference data.
        if (mPreviewEmail != null && !mPreviewEmail.equals(email)) {
            DBHelper.getInstance().dropAllTable();
            Utils.deletePrefData();
        }

        RequestParams requestParams = new RequestParams();
        requestParams.add("userId", id);
        requestParams.add("userName", name);
        requestParams.add("email", email);
        requestParams.add("birthYear", birth_year);
        requestParams.add("genderCode", gender);
        requestParams.add("languageCode", ArgoConstants.LANGUAGE_CODE);
        requestParams.add("countryCode", ArgoConstants.NETWORK_COUNTRY_CODE);
        requestParams.add("timezone", TimeZone.getDefault().getID());
        requestParams.add("registerType", register_type);
        requestParams.put("appType", ArgoConstants.APP_TYPE);
        requestParams.add("imei", DeviceInfo.getInstance().getImei());
        requestParams.add("osType", "ANDROID");
        requestParams.add("osVersion", "" + ArgoConstants.OS_VERSION);
        requestParams.add("deviceModel", ArgoConstants.DEVICE_MODEL);
        // FirebaseInstanceId.getToken returns null until a token has been generated, so
        // deviceToken can be empty.
        requestParams.add("deviceToken", FirebaseInstanceId.getInstance().getToken());
        requestParams.add("deviceImei", DeviceInfo.getInstance().getImei());
        requestParams.add("appVersion", "2.5.2aA");
        CustomLog.d("ARGO userExternalLogin", requestParams.toString());
    }

    private void hideKeyboard() {
        // The email field's window token serves for any focused field, since all of them share one
        // window.
        imm.hideSoftInputFromWindow(mEmailInputView.getWindowToken(), 0);
    }


    /**
     * Host callbacks. Every use checks for null, so without a listener the fragment still runs but
     * the host gets no loading or result events.
     */
    public LoginFragmentEventListener mListener;

    public void addLoginFragmentEventListener(LoginFragmentEventListener listener) {
        mListener = listener;
    }

    private RelativeLayout mMainBoxLayout;

    /**
     * Implemented by the host. onUserCheck(true) follows a registration or a profile image upload,
     * and false follows the login of an existing active account.
     */
    public interface LoginFragmentEventListener {
        void showLoading();
        void dismissLoading();
        void onUserCheck(boolean isNewUser);
    }
}
