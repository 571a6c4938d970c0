/*
 * Runs a two-step phone check. A number typed in the field is confirmed in a dialog and posted to
 * a send endpoint, and an HTTP 200 reply unlocks the code field and button. The code is then
 * posted, with the same number and ArgoConstants.MY_CALL_NUMBER, to a verify endpoint, and success
 * returns RESULT_OK and closes the screen. phoneNumSendCount is shared by the send dialog and the
 * verify error handler: it blocks sends after three successes and turns later verify errors into a
 * dialog that ends the task.
 */
package com.quavonex.videocalllivechat.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CertifyPhoneActivity extends BaseActivity {
    private static final String TAG = "CertifyPhoneActivity";

    public static final String PHONE_NUM_KEY = "phoneNum";
    public static final String IS_MAIN_STATUS_KEY = "isMainSubActivity";

    private static final int PHONE_NUM_SEND_MAX_COUNT = 3;
    /**
     * Counts successful sends only. It is raised in the send success callback and read by both the
     * confirm dialog and the verify failure handler.
     */
    public int phoneNumSendCount = 0;

    public Button phone_num_btn;
    private EditText phone_num_et;
    private EditText auth_num_et;
    private Button auth_num_btn;

    private String mPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is assigned before super.onCreate, so the field already holds the intent value when
        // the base onCreate runs. It defaults to false when the extra is absent.
        isMainSubActivity = getIntent().getBooleanExtra(IS_MAIN_STATUS_KEY, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certify_phone);
        setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        initComponent();
        setComponentEvent();
    }

    private void initComponent() {
        phone_num_et = findViewById(R.id.phone_num_et);
        phone_num_btn = findViewById(R.id.phone_num_btn);
        auth_num_et = findViewById(R.id.cert_num_et);
        auth_num_btn = findViewById(R.id.cert_num_btn);

        // Every control starts disabled. The text watcher enables the send button, and a
        // successful send enables the code field and button.
        phone_num_btn.setEnabled(false);

        auth_num_et.setEnabled(false);
        auth_num_btn.setEnabled(false);
    }

    private void setComponentEvent() {
        // The formatter inserts dashes for Korean numbers as the user types, so the length check
        // below strips them before counting.
        phone_num_et.addTextChangedListener(new PhoneNumberFormattingTextWatcher("KR") {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // The button needs at least 10 characters once dashes are removed. For example,
                // "010-1234-5678" gives 11 characters and enables it, while "010-123" gives 6 and
                // disables it.
                phone_num_btn.setEnabled(s.toString().replace("-", "").length() >= 10);
            }
        });

        phone_num_btn.setOnClickListener(v -> {

            // The dashes are stripped again for the request, and mPhone keeps the number for the
            // later verify call.
            mPhone = phone_num_et.getText().toString().replaceAll("-", "");
            CustomLog.d(TAG, "phoneNumber : "+mPhone);

            AlertDialog.Builder builder = new AlertDialog.Builder(CertifyPhoneActivity.this);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialogInterface, i) -> {
                // After the maximum number of sends, the phone number can no longer be changed
                if (phoneNumSendCount >= PHONE_NUM_SEND_MAX_COUNT) {
                    // The count is checked before this send and raised only on success. Once the
                    // limit is reached, no further code is sent.
                    phone_num_et.setEnabled(false);
                    phone_num_btn.setEnabled(false);
                    return;
                }
                // The count rises and the code controls open only after an HTTP 200 reply. The
                // send button stays disabled until the number text changes again.
                sendPhoneNum(mPhone, () -> {
                    phoneNumSendCount++;
                    phone_num_btn.setEnabled(false);

                    auth_num_et.setEnabled(true);
                    auth_num_btn.setEnabled(true);
                    auth_num_et.requestFocus();
                });
            });

            builder.setMessage(getString(R.string.LN_CERTIFY_NUM_SEND));
            builder.create().show();
        });

        auth_num_btn.setOnClickListener(v -> {
            String authNumber = auth_num_et.getText().toString();
            // An empty code, or a missing call number, is ignored silently, with no request and no
            // message.
            if(authNumber.isEmpty() || ArgoConstants.MY_CALL_NUMBER == null) {
                return;
            }
            confirmAuthNum(mPhone, authNumber, ArgoConstants.MY_CALL_NUMBER, () -> {
                finish(true);
            });
        });
    }

    /**
     * Success callback. Each request method calls done only on its success path and never on
     * failure.
     */
    interface CheckListener {
        void done();
    }

    private void sendPhoneNum(String phone, final CheckListener checkListener) {
        CustomLog.d(TAG, "ARGOCERTIFY sendPhoneNum");

        RequestParams params = new RequestParams();
        params.put("phone", phone);

        ApiHelper.getInstance().postCertifyPhoneAuthNumSend(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "ARGOCERTIFY sendPhoneNum success code : "+code);
                // Any other success code, such as 204, leaves the screen unchanged. Failures go
                // only to CallbackHandler's handling.
                if(code == HttpsURLConnection.HTTP_OK) {
                    checkListener.done();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    private void confirmAuthNum(String phone, String authNum, String userCallNumber, final CheckListener checkListener) {
        CustomLog.d(TAG, "ARGOCERTIFY confirmAuthNum");

        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("authNum", authNum);
        params.put("userCallNumber", userCallNumber);

        ApiHelper.getInstance().postCertifyPhoneAuthNumVerity(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "ARGOCERTIFY authNum success code : "+code);
                // Unlike sendPhoneNum, any success status counts as verified here.
                checkListener.done();
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(code, headers, responseBody, error);
                // A failure with no body gets only the base handling, with no message.
                if (responseBody == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    CustomLog.e(TAG, "ARGOCERTIFY authNum error : "+jsonObject);
                    if(jsonObject.has("error")) {
                        String errorType = jsonObject.getString("error");
                        String message = null;
                        // Error types other than these two leave message null.
                        switch (errorType) {
                            case "not_match_authNum":
                                message = getString(R.string.LN_CERTIFY_NUM_NOT_MATCH);
                                break;
                            case "expired_authNum":
                                message = getString(R.string.LN_CERTIFY_NUM_EXPIRED);
                                break;
                        }

                        // Once three codes have been sent, any error reply shows a blocking
                        // dialog, even when message is null. Its confirm button closes every
                        // activity in the task. Below the limit, only the known errors show a
                        // toast.
                        if(phoneNumSendCount >= PHONE_NUM_SEND_MAX_COUNT) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CertifyPhoneActivity.this);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialogInterface, i) -> {
                                finishAffinity();
                            });
                            builder.setMessage(message);
                            builder.create().show();
                        } else {
                            if(message != null)
                                Utils.showSimpleToast(getApplicationContext(), message);
                        }

                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is only printed, and the user sees nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    private void finish(boolean success) {
        Intent intent = new Intent();
        // The extra stored under PHONE_NUM_KEY is the boolean result, not the number.
        intent.putExtra(PHONE_NUM_KEY, success);

        setResult(RESULT_OK, intent);

        closeScreen();
    }

    /**
     * The body is empty and super is not called, so the back key has no effect on this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
