/*
 * Drives the login screen, which offers email login, email sign-up, password reset and external
 * sign-in, and reports progress through LoginFragmentEventListener. A Google sign-in returns
 * through onActivityResult into checkExternalUser. A known account is stored and checked for
 * status and pause. A 404 gathers any missing gender or birthday and posts message 103 to
 * mHandler, which registers the account through userExternalLogin and ExternalLoginCallback.
 * mHandler runs on the main looper and also takes profile-image bytes as message 101, uploading
 * them before onUserCheck(true). Login, sign-up and external registration wipe local data first
 * when the email differs from the stored one.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.LoginWebViewActivity;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    /**
     * onUserCheck receives true after sign-up, external registration or the profile-image step,
     * and false after an existing account logs in. showLoading is raised by userCheck, userRegist
     * and userExternalLogin.
     */
    public interface LoginFragmentEventListener {
        public void onUserCheck(boolean isNew);
        public void showLoading();
        public void dismissLoading();
    }

    private View mView;
    /**
     * Set by userRegist and, from outside this class, by ExternalLoginCallback; each then copies
     * it into preferences and ArgoConstants.
     */
    public String myUserCallNumber;
    private RelativeLayout mMainBoxLayout;

    private TextView mBirthYearView;
    private EditText mEmailInputView;
    private EditText mPasswordInputView;

    /**
     * Public so that ExternalLoginCallback can call it. It can be null, so each call site checks
     * it first.
     */
    public LoginFragmentEventListener mListener;

    /**
     * The email saved by the last successful login, loaded in initComponent. The login, sign-up
     * and external paths compare the entered email against it to decide whether to clear local
     * data.
     */
    private String mPreviewEmail;
    /**
     * Created in onCreate before any sign-in can start, because onActivityResult forwards every
     * result to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * google api
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set in initComponent; hideKeyboard depends on it.
     */
    private InputMethodManager imm;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any activity result arrives, because onActivityResult calls it
        // unconditionally.
        mCallbackManager = CallbackManager.Factory.create();
        // Asks for an ID token for the configured web client id and for the account email.
        // handelGoogleSignInResult later reads the id, email and display name from the resulting
        // account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        // Only writes the signing-key hash to the log.
        getAppKeyHash();


    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // The inflated view is kept across onCreateView calls, so initComponent and all its
        // listeners are set up once per fragment instance, and the entered text survives view
        // recreation.
        if(mView==null){
            mView = layoutInflater.inflate(R.layout.fragment_login, viewGroup, false);

            initComponent();
        }
        return mView;
    }

    private void initComponent(){
        // Stored for hideKeyboard, which the background touch listener calls.
        imm = (InputMethodManager) (getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);

        RelativeLayout layout = (RelativeLayout)mView.findViewById(R.id.layout_fragment_login);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false lets the touch continue to normal handling after the keyboard is
                // hidden.
                return false;
            }
        });
        mMainBoxLayout = (RelativeLayout)mView.findViewById(R.id.main_box_layout);
        // Stays invisible until email_join_btn is pressed; switching modes with the switch does
        // not change this layout's visibility.
        mMainBoxLayout.setVisibility(View.INVISIBLE);

        mBirthYearView = (TextView)mView.findViewById(R.id.join_birth);
        mEmailInputView = (EditText)mView.findViewById(R.id.login_email);
        mPasswordInputView = (EditText)mView.findViewById(R.id.login_pwd);

        Switch signSwitch = (Switch)mView.findViewById(R.id.sign_switch);
        mPreviewEmail = Utils.getSharedPrefString("loginEmail");
        CustomLog.d("ARGO", "email : "+mPreviewEmail);
        // Rejects blank values and the literal text "null", so only a real stored email pre-fills
        // the field and puts the form into login mode.
        if(mPreviewEmail!=null && !mPreviewEmail.trim().equals("") && !mPreviewEmail.equals("null")) {
            mEmailInputView.setText(mPreviewEmail);
            arrangeMainBoxLayout(true);
            // Same view as signSwitch. It is checked before the change listener below is attached,
            // so the listener does not fire, which is why arrangeMainBoxLayout is called directly
            // above.
            Switch loginSwitch = (Switch)mView.findViewById(R.id.sign_switch);
            loginSwitch.setChecked(true);
        }

        signSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means login mode, which shows password reset and the login button.
                // Unchecked means sign-up mode, which shows birth year, gender and the sign-up
                // button.
                arrangeMainBoxLayout(isChecked);
            }
        });

        mView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String email = mEmailInputView.getText().toString();
                String pwd = mPasswordInputView.getText().toString();
                // Login validates only email and password. Birth and gender are passed as null and
                // are ignored when isSignUp is false.
                if(checkRegistValue(false, email, pwd, null, null)) {
                    // When the entered email differs from the stored one, all local tables and
                    // preferences are cleared before the request. With no stored email, nothing is
                    // cleared.
                    if(mPreviewEmail!=null && !mPreviewEmail.equals(email)) {
                        DBHelper.getInstance().dropAllTable();
                        Utils.deletePrefData();
                    }
                    userCheck(email, pwd);
                }
                else
                    Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_INFO_CORRECT);
            }
        });

        mView.findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String email = mEmailInputView.getText().toString();
                String pwd = mPasswordInputView.getText().toString();
                String birth = mBirthYearView.getText().toString();
                String gender = getGender();
                // Sign-up also requires checkEmailForm to pass. Any failure shows the same general
                // toast, which can follow a more specific toast from checkRegistValue.
                if(checkRegistValue(true, email, pwd, birth, gender) && checkEmailForm(email)) {
                    if(mPreviewEmail!=null && !mPreviewEmail.equals(email)) {
                        DBHelper.getInstance().dropAllTable();
                        Utils.deletePrefData();
                    }
                    userRegist(email, pwd, birth, gender);
                }
                else
                    Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_INFO_CORRECT);

            }
        });

        // Sign-up fields start hidden and appear only when the switch is unchecked.
        mView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
        mView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);

        // Tints the underline of both input fields with the primary colour.
        int color = getResources().getColor(R.color.colorPrimary);
        mEmailInputView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mPasswordInputView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        mView.findViewById(R.id.join_birth).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                // The chosen year is written as text into mBirthYearView, which the sign-up button
                // reads back as the birth value.
                BirthYearSelectDialog dialog = new BirthYearSelectDialog(getActivity());
                dialog.setListener(new BirthYearSelectDialog.BirthYearDialogListener() {
                    @Override
                    public final void onSelected(String birth) {
                        mBirthYearView.setText(birth);
                    }
                });
                dialog.show();

            }
        });


        TextView joinEmailOtherTV = (TextView)mView.findViewById(R.id.join_email_box_text);
        joinEmailOtherTV.setPaintFlags(joinEmailOtherTV.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        // Flags from ArgoConstants change only appearance here: a grey link colour, or hiding the
        // email button.
        if(ArgoConstants.isYaja) {
            joinEmailOtherTV.setTextColor(getResources().getColor(R.color.text_gray));
        }

        if(ArgoConstants.isGuroja) {
            mView.findViewById(R.id.email_join_btn).setVisibility(View.INVISIBLE);
        }
        mView.findViewById(R.id.email_join_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The only place main_box_layout becomes visible. setChecked(true) fires the
                // listener only when the switch was unchecked, so arrangeMainBoxLayout is also
                // called directly.
                mView.findViewById(R.id.main_box_layout).setVisibility(View.VISIBLE);
                arrangeMainBoxLayout(true);
                Switch loginSwitch = (Switch)mView.findViewById(R.id.sign_switch);
                loginSwitch.setChecked(true);
            }
        });

        mView.findViewById(R.id.find_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String email = mEmailInputView.getText().toString();

                CustomConfirmDialog dialog = new CustomConfirmDialog(getActivity());
                dialog.setTitleText(getActivity().getString(R.string.LN_LOGIN_FIND_PASSWORD));
                // The reset request is sent only for a non-blank value containing "@"; otherwise
                // the dialog just asks for an email. Either way the dialog is shown before any
                // reply arrives.
                if(email.trim().equals("") || !email.contains("@")) {
                    dialog.setContentText(getActivity().getString(R.string.LN_LOGIN_INPUT_EMAIL));
                }
                else {
                    dialog.setContentText(getActivity().getString(R.string.LN_LOGIN_SEND_EMAIL));
                    userForgotPassword(email);
                }
                dialog.setConfirmText(getActivity().getString(R.string.LN_CONFIRM));
                dialog.show();
            }
        });

        TextView ignoreText = mView.findViewById(R.id.ignore_new_text);
        // Wraps the label's layout text in parentheses at runtime, so a label "skip" reads
        // "(skip)".
        String ignoreStr = "(" + ignoreText.getText().toString() + ")";
        ignoreText.setText(ignoreStr);

        mView.findViewById(R.id.terms_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(getContext(), LoginWebViewActivity.class);
                intent.putExtra("url", ArgoConstants.TERMS_SERVICE_URL);
                // Both links open LoginWebViewActivity, differing only in the url extra.
                // FLAG_ACTIVITY_NO_USER_ACTION keeps the launch from counting as the user leaving
                // this activity, so onUserLeaveHint is not called.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });

        mView.findViewById(R.id.policy_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(getContext(), LoginWebViewActivity.class);
                intent.putExtra("url", ArgoConstants.PRIVACY_POLICY_URL);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });

        mView.findViewById(R.id.google_join_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                googleLogin();           }
        });
        // kakao_join_btn is made visible only when the network country code equals KR, ignoring
        // case. Otherwise it keeps its layout visibility.
        if(ArgoConstants.NETWORK_COUNTRY_CODE != null){
            if(ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR")){
                mView.findViewById(R.id.kakao_join_btn).setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the callback manager first so it can handle its own request codes.
        // Only request code 1, the one googleLogin starts with, is handled here.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handelGoogleSignInResult(task);
        }
    }
    private void googleLogin() {

        Intent intent = mGoogleSignInClient.getSignInIntent();
        // The result comes back through onActivityResult with request code 1.
        startActivityForResult(intent, 1);
    }

    private void handelGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // The toast is shown when the task succeeded; the account is then read again below.
        if (completedTask.isSuccessful())
            Toast.makeText(getActivity(), "Logihn Successs" , Toast.LENGTH_SHORT).show();

       try {

           // getResult throws ApiException when the sign-in task failed, which leads to the retry
           // toast.
           GoogleSignInAccount account = completedTask.getResult(ApiException.class);
           Toast.makeText(getActivity(), "Logihn Successs" + account , Toast.LENGTH_SHORT).show();
           if (account != null) {
               Toast.makeText(getActivity(), "Logihn Successs" + account , Toast.LENGTH_SHORT).show();
               String id = account.getId();
               String email = account.getEmail();
               String name = account.getDisplayName();

               // Builds JSON with the keys that checkExternalUser and userExternalLogin read: id,
               // email, and the display name under first_name.
               JSONObject accountInfo = new JSONObject();

               accountInfo.put("id", id);
               accountInfo.put("email", email);
               accountInfo.put("first_name", name);

               checkExternalUser(accountInfo, "TYPE_GOOGLE");

               // Signs the client out once the account data has been copied; the completion
               // listener ignores the result.
               mGoogleSignInClient.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                   @Override
                   public void onComplete(@NonNull Task<Void> task) {

                   }
               });

           }


       }catch (JSONException e) {
           e.printStackTrace();
       } catch (ApiException e) {
           e.printStackTrace();
           Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
       } catch (NullPointerException e){
           e.printStackTrace();
       } catch (Exception e){
           e.printStackTrace();
       }

    }

    private void arrangeMainBoxLayout(boolean isLogin) {
        if(isLogin) {
            mView.findViewById(R.id.find_pwd).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
            mView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);

            mView.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_sign_up).setVisibility(View.GONE);
        }
        else {
            mView.findViewById(R.id.find_pwd).setVisibility(View.GONE);
            mView.findViewById(R.id.join_birth_layout).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.join_gender_view).setVisibility(View.VISIBLE);

            mView.findViewById(R.id.btn_login).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_sign_up).setVisibility(View.VISIBLE);

        }
    }

    /**
     * birthdayText and gender are filled on the 404 path of checkExternalUser. reportCode holds
     * the last non-null reportCode from a login reply; it is never cleared between replies, and
     * the account-pause dialog reads it.
     */
    String birthdayText;
    String gender;
    public String reportCode = null;

    /**
     * accountInfo must contain id. The same object is changed in place on the 404 path and then
     * passed to userExternalLogin as the message 103 payload.
     */
    public void checkExternalUser(final JSONObject accountInfo, final String loginType) {

        RequestParams requestParams = new RequestParams();
        try {
            CustomLog.d("ARGO", "checkExternalUser : "+accountInfo.toString());
            requestParams.put("userId", accountInfo.getString("id"));

            // registerType is added only for TYPE_GOOGLE; appType and imei are sent for every
            // type.
            if(loginType.equals("TYPE_GOOGLE")) {
                requestParams.put("registerType", "GOOGLE");
            }
            requestParams.put("appType", ArgoConstants.APP_TYPE);
            requestParams.add("imei", DeviceInfo.getInstance().getImei());
        }
        catch(Exception e) {
            e.printStackTrace();
            Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
        }

        ApiHelper.getInstance().externalUserCheck(requestParams, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String jsonStr = new String(responseBody);
                CustomLog.d("ARGO", "CALL : "+jsonStr);

                try {

                    // The reply is parsed twice: into UserInfo for typed fields, and as a raw
                    // JSONObject for email, accountPause and reportCode.
                    final UserInfo userInfo = Utils.parseJsonData(jsonStr, UserInfo.class);
                    String userCallNumber = userInfo.getUserCallNumber();

                    /**
                     * user db 관련하여 refresh 하도록 한다.
                     */
                    int index = DBHelper.getInstance().isInserted("UserTable", userCallNumber);
                    // isInserted's result picks the action: -25535 inserts the user, 25535 updates
                    // the stored row, and any other value leaves the table unchanged.
                    if(index == -25535)
                        DBHelper.getInstance().insertUser(userInfo);
                    else if(index == 25535)
                        DBHelper.getInstance().updateUser(userCallNumber, userInfo);

                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String emailStr = jsonObject.getString("email");
                    // getBoolean throws when accountPause is missing, which leads to the retry
                    // toast after the database has already been refreshed.
                    boolean isAccountPause = jsonObject.getBoolean("accountPause");

                    if (!jsonObject.isNull("reportCode")) {
                        reportCode = jsonObject.getString("reportCode");
                    }

                    // Preferences and ArgoConstants are written before the status checks, so a
                    // denied or paused account still leaves them set.
                    Utils.putSharedPrefString("loginEmail", emailStr);
                    Utils.putSharedPrefString("myUserCallNumber", userCallNumber);
                    Utils.putSharedPrefString("birthYear", userInfo.getBirthYear());
                    Utils.putSharedPrefString("genderCode", userInfo.getGenderCode());
                    Utils.putSharedPrefString("countryCode", userInfo.getCountryCode());
                    Utils.putSharedPrefBoolean("AutoLogin", true);
                    ArgoConstants.setMyCallNumber(userCallNumber);
                    ArgoConstants.LOGIN_TYPE = loginType;
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), loginType);

                    // Any status other than USE shows the deny dialog, posted to the main looper.
                    if (!userInfo.getUserStatus().equals("USE")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showLoginDenyDialog(userInfo);
                            }
                        });
                    } else {
                        if (isAccountPause) {
                            mHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (mListener != null)
                                        mListener.dismissLoading();

                                    // The dialog cannot be cancelled, and its only button calls
                                    // finishAffinity, which closes this activity and those below
                                    // it in the task. A paused account therefore cannot continue
                                    // past it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getActivity().finishAffinity();
                                        }
                                    });

                                    // Only IMPROPER_VIDEO has a specific reason text. Any other
                                    // code, or no code, shows a single space.
                                    if (reportCode != null) {
                                        switch (reportCode) {
                                            case "IMPROPER_VIDEO":
                                                loginDenyMessage = getString(R.string.LN_MSG_IMPROPER_VIDEO);
                                                break;
                                            default:
                                                loginDenyMessage = " ";
                                                break;
                                        }
                                    } else {
                                        loginDenyMessage = " ";
                                    }
                                    try {
                                        // The stop time arrives as GMT text with no zone.
                                        // Appending +0000 lets the Z pattern parse it as UTC, and
                                        // it is then formatted in the user's timezone; 03:04:05
                                        // GMT shows as 12:04:05 for a zone nine hours ahead. An
                                        // unrecognised timezone id makes TimeZone.getTimeZone fall
                                        // back to GMT.
                                        String stopDate = userInfo.getAccountPauseStopDateGMT();
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                        Date date = simpleDateFormat.parse(stopDate + "+0000");

                                        SimpleDateFormat targetSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        TimeZone timeZone = TimeZone.getTimeZone(userInfo.getTimezone());

                                        targetSDF.setTimeZone(timeZone);
                                        String targetStr = targetSDF.format(date);

                                        builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + targetStr + " )\n\n : " + loginDenyMessage);
                                    } catch (Exception e) {
                                        // If parsing fails, the raw GMT text is shown instead.
                                        builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + userInfo.getAccountPauseStopDateGMT() + " )\n\n : " + loginDenyMessage);
                                    }
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            });
                        } else {
                            // Reached only for status USE with no pause; false tells the listener
                            // this is an existing account.
                            if (mListener != null)
                                mListener.onUserCheck(false);
                        }
                    }
                } catch (Exception e) {
                    // Also catches parse errors and missing fields in the reply.
                    CustomLog.d("ARGO", "CALL CATCH : "+e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(LoginFragment.this.getContext(), R.string.LN_RETRY);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Nothing runs for a detached fragment, including dismissLoading.
                if(LoginFragment.this.isAdded()) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    CustomLog.d("ARGO", "Failure statusCode : " + statusCode);
                    // A 404 leads into registration: the account data is completed here and handed
                    // to userExternalLogin as message 103.
                    if (statusCode == 404) {
                        /**
                         * facebook 등을 이용한 가입단계에서 email, gender, birthyear 가 기록되지 않을 수 있다. 이때에 해당 정보를 넣기 위한 dialog 를 넣어본다.
                         */
                        try {
                              if (accountInfo.isNull("email") && !accountInfo.isNull("id")) {
                                  String email = "";
                                  if (loginType.equals("TYPE_GOOGLE"))
                                      email = accountInfo.getString("id") + "@google.com";
                                  accountInfo.put("email", email);
                            }

                            // JSONObject.put with a null value removes the key, so later isNull
                            // checks on it still return true.
                            if (accountInfo.isNull("gender")) {
                                accountInfo.put("gender", null);
                                gender = null;
                            } else {
                                gender = accountInfo.getString("gender");
                            }

                            if (accountInfo.isNull("birthday")) {
                                accountInfo.put("birthday", null);
                                birthdayText = null;
                            } else {
                                birthdayText = accountInfo.getString("birthday");
                            }

                            boolean hasValidGender = true;
                            boolean hasValidBirth = true;

                            // Only the exact strings male and female count as a valid gender; any
                            // birthday text at all counts as valid.
                            if (gender == null || (!gender.equals("male") && !gender.equals("female")))
                                hasValidGender = false;
                            if (birthdayText == null)
                                hasValidBirth = false;

                            // When both values are present, the registration message is posted at
                            // once. Otherwise InputGenderDialog asks for what is missing, and the
                            // two flags tell it which field that is.
                            if (hasValidGender && hasValidBirth) {
                                // TYPE_GOOGLE maps to 103, which mHandler routes to
                                // userExternalLogin together with the account JSON.
                                Message msg = new Message();
                                if(loginType.equals("TYPE_GOOGLE"))
                                    msg.what = 103;
                                msg.obj = accountInfo;
                                mHandler.sendMessage(msg);
                            } else {
                                InputGenderDialog dialog = new InputGenderDialog(getActivity(), hasValidGender, hasValidBirth);
                                dialog.setListener(new InputGenderDialog.InputGenderDialogListener() {
                                    @Override
                                    public final void onConfirm(String gender, String birthday) {

                                        // A null value from the dialog leaves the existing field
                                        // unchanged. A failure to store gender returns without
                                        // posting the message.
                                        if (gender != null) {
                                            try {
                                                accountInfo.put("gender", gender);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                        }

                                        if (birthday != null) {
                                            try {
                                                accountInfo.put("birthday", birthday);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        Message msg = new Message();
                                        if(loginType.equals("TYPE_GOOGLE"))
                                            msg.what = 103;
                                        msg.obj = accountInfo;
                                        mHandler.sendMessage(msg);
                                    }
                                });
                                dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (statusCode == 403) {
                        Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                    } else if (statusCode == 500) {
                        Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_RETRY));
                    }
                    // Loading is dismissed on every failure while the fragment is attached,
                    // including the 404 path, whose dialog may still be open.
                    if(mListener != null)
                        mListener.dismissLoading();
                }
            }
        });
    }

    /**
     * Returns M only when the male radio is checked. Any other state, including nothing checked,
     * returns F.
     */
    private String getGender() {
        RadioGroup genderRadio = (RadioGroup)mView.findViewById(R.id.join_gender_view);
        int selectedId = genderRadio.getCheckedRadioButtonId();
        if(selectedId == R.id.radio_gender_male)
            return "M";
        else
            return "F";
    }

    /**
     * Email login. The success handling mirrors checkExternalUser, except that it stores
     * TYPE_NORMAL as the login type and leaves ArgoConstants.LOGIN_TYPE unchanged.
     */
    private void userCheck(String email, String password) {
        if(mListener != null)
            mListener.showLoading();

        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        params.put("appType", ArgoConstants.APP_TYPE);
        params.add("imei", DeviceInfo.getInstance().getImei());

        ApiHelper.getInstance().userCheck(params, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String jsonStr = new String(responseBody);
                CustomLog.d("ARGO", "CALL : " + jsonStr);
                UserInfo userInfo = Utils.parseJsonData(jsonStr, UserInfo.class);
                String userCallNumber = userInfo.getUserCallNumber();

                /**
                 * user db 역시 update 를 해주도록 한다.
                 */
                int index = DBHelper.getInstance().isInserted("UserTable", userCallNumber);
                // Same isInserted rule as in checkExternalUser: -25535 inserts, 25535 updates, and
                // any other value does nothing.
                if(index == -25535)
                    DBHelper.getInstance().insertUser(userInfo);
                else if(index == 25535)
                    DBHelper.getInstance().updateUser(userCallNumber, userInfo);

                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String emailStr = jsonObject.getString("email");
                    boolean isAccountPause = jsonObject.getBoolean("accountPause");

                    if(!jsonObject.isNull("reportCode")) {
                        reportCode = jsonObject.getString("reportCode");
                    }

                    Utils.putSharedPrefString("loginEmail", emailStr);
                    Utils.putSharedPrefString("myUserCallNumber", userCallNumber);
                    Utils.putSharedPrefString("birthYear", userInfo.getBirthYear());
                    Utils.putSharedPrefString("genderCode", userInfo.getGenderCode());
                    Utils.putSharedPrefString("countryCode", userInfo.getCountryCode());
                    Utils.putSharedPrefBoolean("AutoLogin", true);
                    ArgoConstants.setMyCallNumber(userCallNumber);
                    // Only the preference is written here; ArgoConstants.LOGIN_TYPE is not set on
                    // this path.
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), "TYPE_NORMAL");
                    if(!userInfo.getUserStatus().equals("USE")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showLoginDenyDialog(userInfo);
                            }
                        });
                    }
                    else {
                        // Same pause dialog as in checkExternalUser: it cannot be cancelled, and
                        // confirming finishes the task.
                        if(isAccountPause) {
                            mHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (mListener != null)
                                        mListener.dismissLoading();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getActivity().finishAffinity();
                                        }
                                    });

                                    if (reportCode != null) {
                                        switch (reportCode) {
                                            case "IMPROPER_VIDEO":
                                                loginDenyMessage = getString(R.string.LN_MSG_IMPROPER_VIDEO);
                                                break;
                                        }

                                    } else {
                                        loginDenyMessage = " ";
                                    }

                                    try {
                                        String stopDate = userInfo.getAccountPauseStopDateGMT();
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                        Date date = simpleDateFormat.parse(stopDate + "+0000");

                                        SimpleDateFormat targetSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        TimeZone timeZone = TimeZone.getTimeZone(userInfo.getTimezone());

                                        targetSDF.setTimeZone(timeZone);
                                        String targetStr = targetSDF.format(date);

                                        builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + targetStr + " )\n\n : " + loginDenyMessage);
                                    } catch (Exception e) {
                                        builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + userInfo.getAccountPauseStopDateGMT() + " )\n\n : " + loginDenyMessage);
                                    }
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            });
                        }
                        else {
                            // false marks an existing account for the listener.
                            if (mListener != null)
                                mListener.onUserCheck(false);
                        }
                    }
                } catch (Exception e) {
                    CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(LoginFragment.this.isAdded()) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // 404 shows the wrong-login toast, 403 the stopped-user toast and 500 the
                    // retry toast. Any status code dismisses loading while the fragment is
                    // attached.
                    if (statusCode == 404) {
                        Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                    } else if (statusCode == 403) {
                        Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                    } else if (statusCode == 500) {
                        Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_RETRY));
                    }
                    if (mListener != null)
                        mListener.dismissLoading();
                }
            }
        });
    }

    /**
     * Email sign-up. On success it stores the new user and calls onUserCheck(true).
     */
    private void userRegist(String email, String password, String birthYear, String gender) {

        if(mListener != null)
            mListener.showLoading();

        // The form's F is sent as genderCode U in any letter case, while M passes through
        // unchanged.
        if("F".equalsIgnoreCase(gender))
            gender = "U";

        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        params.add("birthYear", birthYear);
        params.add("genderCode", gender);
        // Language, network country and the device's default timezone id are sent with the new
        // account.
        params.add("languageCode", ArgoConstants.LANGUAGE_CODE);
        params.add("countryCode", ArgoConstants.NETWORK_COUNTRY_CODE);
        params.add("timezone", TimeZone.getDefault().getID());
        params.put("appType", ArgoConstants.APP_TYPE);
        params.add("imei", DeviceInfo.getInstance().getImei());

        ApiHelper.getInstance().userRegist(params, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = new String(responseBody);
                CustomLog.d("ARGO", "CALL : "+jsonStr);
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    UserInfo userInfo = Utils.parseJsonData(jsonObject, UserInfo.class);
                    // The new user is inserted directly, without the isInserted check used by the
                    // login paths.
                    DBHelper.getInstance().insertUser(userInfo);
                    myUserCallNumber = userInfo.getUserCallNumber();
                    ArgoConstants.setMyCallNumber(myUserCallNumber);

                    String emailStr = jsonObject.getString("email");
                    Utils.putSharedPrefString("loginEmail", emailStr);
                    Utils.putSharedPrefString("myUserCallNumber", myUserCallNumber);
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), "TYPE_NORMAL");
                    Utils.putSharedPrefBoolean("AutoLogin", true);
                    // true marks a newly created account.
                    if(mListener != null)
                        mListener.onUserCheck(true);

                } catch (Exception e) {
                    CustomLog.d("ARGO", "CALL CATCH : "+e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A detached fragment gets no toast, and loading is not dismissed.
                if(!LoginFragment.this.isAdded())
                    return;

                super.onFailure(statusCode, headers, responseBody, error);

                // Posted to the main looper so the toasts and the listener call run there.
                mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if(statusCode == 400) {
                            Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_LOGIN_EMAIL_CORRECT));
                        }
                        else if(statusCode == 403) {
                            Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                        }
                        else if(statusCode == 409) {
                            Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_LOGIN_INFO_EXIST));
                        }
                        else if(statusCode == 500) {
                            Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_RETRY));
                        }
                        if(mListener != null)
                            mListener.dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * Returns false at the first rule that fails. The email must be non-blank. The password must
     * be non-empty and 4 to 12 characters long, so 3 fails while 4 and 12 pass. Sign-up also needs
     * a non-blank birth and gender. An empty password fails without a toast of its own.
     */
    private boolean checkRegistValue(boolean isSignUp, String email, String password, String birth, String gender) {

        if(email == null || email.trim().equals("")) {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_INPUT_EMAIL), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(password == null || password.equals("")) {
            return false;
        }
        if(password.length() > 12 || password.length() < 4) {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_PASSWORD_DEGIT), Toast.LENGTH_SHORT).show();
            return false;
        }

        if(isSignUp) {
            if(birth == null  || birth.trim().equals("")) {
                Toast.makeText(getContext(), getString(R.string.LN_LOGIN_BIRTH_NO_YEAR), Toast.LENGTH_SHORT).show();
                return false;
            }
            // getGender always returns M or F, so during sign-up this is true whenever a birth
            // year is set.
            return gender != null && (!gender.trim().equals("")); // true 면 체크 완료.
        }

        return true;
    }

    private void userForgotPassword(String email) {

        RequestParams params = new RequestParams();
        params.add("email", email);
        params.put("appType", ArgoConstants.APP_TYPE);


        // Success needs no action because the dialog has already told the user an email was sent.
        // Failures map 404, 403 and 500 to toasts.
        ApiHelper.getInstance().userForgotPassword(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(LoginFragment.this.isAdded()) {
                    super.onFailure(statusCode, headers, responseBody, error);

                    if (statusCode == 404) {
                        Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                    } else if (statusCode == 403) {
                        Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                    } else if (statusCode == 500) {
                        Utils.showSimpleToast(LoginFragment.this.getContext(), getString(R.string.LN_RETRY));
                    }
                }
            }
        });
    }



    /**
     * Writes the image bytes to a file named tempFile under the image storage path, uploads it as
     * multipart, and finishes the login with onUserCheck(true) whatever the upload result.
     */
    public void uploadProfileImg(byte[] imgData) {
        /**
         * profile 을 byte 형태로 전달받은 경우에 하나의 파일로 만들어 업로드한다.
         */

        File dirImage = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
        File imgFile = null;
        // Creates the storage directory when it is missing, so the file can be opened.
        if(!dirImage.exists())
        {
            dirImage.mkdirs();
        }
        imgFile = new File(new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH), "tempFile");
        // The same file name is reused each time, so any leftover copy is removed first.
        if(imgFile.exists())
            imgFile.delete();

        try (FileOutputStream stream = new FileOutputStream(imgFile)) {
            stream.write(imgData);
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final File file = imgFile;
        RequestParams params = new RequestParams();

        try {
            BufferedOutputStream stream = new BufferedOutputStream(new java.io.FileOutputStream(file));
            stream.write(imgData);
            stream.flush();
            stream.close();

            long fLength = file.length();
            CustomLog.e("ARGO", "file size : "+fLength+" , "+(fLength/1024)+" KB");

            // Sent as the part profileImage with type image/jpeg. setUseJsonStreamer(false) keeps
            // the request a form upload instead of a JSON body.
            params.put("profileImage", file, "image/jpeg");

            params.setUseJsonStreamer(false);

            try{
                if(getContext()!=null){
                    // ExternalLoginCallback returns before saving these when an image is pending,
                    // so they are written here from ArgoConstants.LOGIN_TYPE.
                    Utils.putSharedPrefString(getContext().getString(R.string.pref_login_type), ArgoConstants.LOGIN_TYPE);
                    Utils.putSharedPrefBoolean("AutoLogin", true);
                }
            }catch (Exception e){
                e.printStackTrace();
            }


            // Success and failure both dismiss loading, delete the temp file and call
            // onUserCheck(true), so a failed upload does not stop the login.
            ApiHelper.getInstance().uploadProfileImg(params, new CallbackHandler(getContext()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    CustomLog.e("ARGO", "facebook uploadProfileImg onSuccess");
                    try{
                        if(mListener != null)
                            mListener.dismissLoading();
                        file.delete();
                        if(mListener != null)
                            mListener.onUserCheck(true);

                    }catch (Exception e){
                        e.printStackTrace();
                        if(LoginFragment.this.isAdded())
                            Utils.showSimpleToast(getActivity(), R.string.LN_RETRY);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(LoginFragment.this.isAdded()) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        CustomLog.e("ARGO", "facebook uploadProfileImg onFailure");
                        if(mListener != null)
                            mListener.dismissLoading();
                        file.delete();
                        if(mListener != null)
                            mListener.onUserCheck(true);


                    }
                }
            });
        }catch (Exception e){
            // An error before the request is sent ends the login the same way, without an upload.
            e.printStackTrace();
            if(mListener != null) {
                mListener.dismissLoading();
                mListener.onUserCheck(true);
            }
        }
    }

    /**
     * A null email fails at once.
     */
    private boolean checkEmailForm(String email) {

        if(email == null)
            return false;

        // Requires a local part of letters, digits, _ - or dot, then @, then a domain whose last
        // dot is followed only by letters. A value with no dot after the @ fails.
        Pattern emailPattern = Pattern.compile("^[_a-zA-Z0-9-.]+@[.a-zA-Z0-9-]+\\.[a-zA-Z]+$");

        return emailPattern.matcher(email).matches();
    }
    /**
     * Shared by both pause dialogs and set just before each builds its message.
     */
    private String loginDenyMessage;
    /**
     * Shows a dialog that cannot be cancelled and whose only button finishes the task, after
     * dismissing loading.
     */
    public void showLoginDenyDialog(final UserInfo userInfo) {
        if(mListener != null)
            mListener.dismissLoading();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                getActivity().finishAffinity();
            }
        });
        try
        {
            // Only LEAVE and SUSPEND get a message; any other status shows the dialog with just
            // the button.
            if(userInfo.getUserStatus().equals("LEAVE")) {
                builder.setMessage(getActivity().getString(R.string.LN_FRIEND_LEAVE_USER));
            }
            else if(userInfo.getUserStatus().equals("SUSPEND")) {
                builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued posts and messages so nothing acts on the fragment after destruction.
        // handleMessage also checks isAdded for messages that are already running.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Bound to the main looper, so the login steps that other threads or callbacks post here run
     * on the UI thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the fragment is detached are dropped.
            if(LoginFragment.this.isAdded()) {
                switch (msg.what) {
                    // 102: facebook, 103: google, 104: kakaotalk
                    case 102:
                    case 103:
                    case 104:

                        // The message code both selects the login type inside userExternalLogin
                        // and carries the account JSON in obj.
                        userExternalLogin((JSONObject)msg.obj, msg.what);

                        break;
                    // profile image bytes
                    case 101:
                        byte[] profileData = (byte[])msg.obj;
                        // Null bytes mean the download failed, so the login finishes without an
                        // image.
                        if(profileData != null)
                            uploadProfileImg(profileData);
                        else if(mListener != null) {
                            mListener.dismissLoading();
                            mListener.onUserCheck(true);
                        }
                        break;
                }
            }

        }
    };


    public void addLoginFragmentEventListener(LoginFragmentEventListener listener) {
        mListener = listener;
    }

    /**
     * Fetches the profile picture at url off the main thread and hands its bytes to mHandler as
     * message 101, which uploads them and then completes the login.
     */
    static void downloadProfileImg(LoginFragment fragment, String url) {
        // The network read blocks, so it runs on a new thread.
        new Thread(() -> {
            byte[] data = null;
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Utils.copy(in, out);
                data = out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result always returns as message 101, with null data after an IOException, so
            // the handler finishes the login either way.
            fragment.mHandler.obtainMessage(101, data).sendToTarget();
        }).start();
    }

    private void hideKeyboard()
    {
        // Uses the email field's window token; imm is set in initComponent, so this works only
        // after the view exists.
        imm.hideSoftInputFromWindow(mEmailInputView.getWindowToken(), 0);
    }
    /**
     * Logs a base64 SHA digest of each signing certificate. Base64 flag 0 is DEFAULT, which adds a
     * line break, and any failure is only logged.
     */
    private void getAppKeyHash() {
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("ARGO", "getAppKeyHash > Hash key:" + new String(Base64.encode(md.digest(), 0)));
            }
        } catch (Exception e) {

            Log.e("ARGO", "getAppKeyHash > name not found : "+e.toString());
        }
    }
    /**
     * what selects the provider: 102 gives TYPE_FACEBOOK, 103 gives TYPE_GOOGLE, and any other
     * value gives TYPE_KAKAOTALK.
     */
    private void userExternalLogin(JSONObject jsonObject, int what)
    {
        String externalType;
        if(what == 102) {
            externalType = "TYPE_FACEBOOK";
        }
        else if(what == 103){
            externalType = "TYPE_GOOGLE";
        }
        else
        {
            externalType = "TYPE_KAKAOTALK";
        }
        if(mListener != null)
            mListener.showLoading();


        String userId = null;
        String firstName = null;
        String registerType = null;
        String email = null;
        // Defaults sent when the account lacks these fields: gender N and birth year 1997.
        String gender = "N";
        String birthday = "1997";
        String profileUrl = null;

        try {
            CustomLog.d("ARGO", "userExternalLogin : "+jsonObject.toString());
            if(externalType.equals("TYPE_FACEBOOK")) {
                registerType = "FACEBOOK";
            }
            else if(externalType.equals("TYPE_GOOGLE")){
                registerType = "GOOGLE";
            }
            else if(externalType.equals("TYPE_KAKAOTALK")) {
                registerType = "KAKAOTALK";
            }

            // id and first_name are required. A missing one throws into the catch, which posts the
            // error toast and returns without sending a request.
            userId = jsonObject.getString("id");
            firstName = jsonObject.getString("first_name");

            // A missing email only shows the retry toast; registration continues with a null
            // email.
            if(!jsonObject.isNull("email"))
                email = jsonObject.getString("email");
            else
                Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            if(!jsonObject.isNull("birthday")) {
                birthday = jsonObject.getString("birthday");
                // Keeps the text after the last slash, so a/b/1990 becomes 1990. A value without a
                // slash is sent as it is.
                if(birthday.contains("/"))
                    birthday = birthday.substring(birthday.lastIndexOf("/")+1);
            }
            if(!jsonObject.isNull("gender")) {
                // Matched after lowercasing: male gives M, female or unknown gives U, and anything
                // else gives N.
                gender = jsonObject.getString("gender").toLowerCase();
                if(gender.equals("male"))
                    gender = "M";
                else if(gender.equals("female") || gender.equals("unknown"))
                    gender = "U";
                else
                    gender = "N";
            }
            if(jsonObject.has("profileUrl")) {
                profileUrl = jsonObject.getString("profileUrl");
            }


        }catch (Exception e) {
             mHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                     if(mListener != null)
                         mListener.dismissLoading();
                 }
             });
             e.printStackTrace();
             return;
        }

        // A different email from the stored one clears all local tables and preferences before
        // registering.
        if(mPreviewEmail!=null && !mPreviewEmail.equals(email)) {
            DBHelper.getInstance().dropAllTable();
            Utils.deletePrefData();
        }

        RequestParams params = new RequestParams();
        params.add("userId", userId);
        params.add("userName", firstName);
        params.add("email", email);
        params.add("birthYear", birthday);
        params.add("genderCode", gender);
        params.add("languageCode", ArgoConstants.LANGUAGE_CODE);
        params.add("countryCode", ArgoConstants.NETWORK_COUNTRY_CODE);
        params.add("timezone", TimeZone.getDefault().getID());
        params.add("registerType", registerType);
        params.put("appType", ArgoConstants.APP_TYPE);
        params.add("imei", DeviceInfo.getInstance().getImei());
        params.add("osType", "ANDROID");
        // The device imei is sent twice, under imei and deviceImei.
        params.add("osVersion", ""+ArgoConstants.OS_VERSION);
        params.add("deviceModel", ArgoConstants.DEVICE_MODEL);
        params.add("deviceToken", FirebaseInstanceId.getInstance().getToken());
        params.add("deviceImei", DeviceInfo.getInstance().getImei());
        params.add("appVersion", "2.5.2aA");


        CustomLog.d("ARGO userExternalLogin", params.toString());


        // Copied into finals for ExternalLoginCallback, which decides from the type and the
        // profileUrl whether to finish the login itself or leave it to the image step.
        final String externalTypeParam = externalType;
        final String profileUrlParam = profileUrl;
        ApiHelper.getInstance().userExternalRegist(params, new ExternalLoginCallback(this, getContext(), externalTypeParam, profileUrlParam));

    }

}
