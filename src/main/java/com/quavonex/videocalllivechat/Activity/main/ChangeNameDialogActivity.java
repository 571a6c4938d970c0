/*
 * A full-screen dialog-style screen for editing the signed-in user's display name. It opens
 * prefilled with the cached user name. A text watcher keeps a length counter and a clear button in
 * step with the input. On confirm, the name goes through blank and prohibited-word checks before
 * an update request is sent. A successful response updates the in-memory user info and the local
 * database, then posts UPDATE_DONE to the main-thread handler, which returns RESULT_OK and closes
 * the screen.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

public class ChangeNameDialogActivity extends BaseActivity {
    private final String TAG = ChangeNameDialogActivity.class.getSimpleName();
    /**
     * MAX_NAME_LENGTH is a compile-time constant, so although it is declared below, this evaluates
     * to "0/20".
     */
    private final String DEFAULT_COUNT = "0/" + Integer.toString(MAX_NAME_LENGTH);
    private InputMethodManager imm;
    private static final int UPDATE_DONE = 200;
    private static final int MAX_NAME_LENGTH = 20;

    public EditText mNameInputView;
    public ImageView mClearTextBtn;
    public TextView mTextCountView;

    /**
     * Bound to the main looper, so work sent here runs on the UI thread whichever thread sends it.
     * The isFinishing guard drops messages that arrive while the screen is already closing.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Only the network success path sends this message. It reports RESULT_OK to the
                // caller and closes the screen.
                case UPDATE_DONE: {
                    setResult(RESULT_OK);
                    finishActivity();
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while BaseActivity's onCreate
        // runs.
        isMainSubActivity = true;
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
        setContentView(R.layout.dialog_activity_change_name);
        // Stretches the dialog-themed window to fill the screen in both directions.
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT);

        initComponent();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void initComponent() {
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Tapping the background outside the input only dismisses the soft keyboard.
        LinearLayout layout_dialog = (LinearLayout)findViewById(R.id.layout_dialog_activity_change_name);
        layout_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        mNameInputView = (EditText)findViewById(R.id.edit_name);
        mNameInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key only hides the keyboard; saving happens solely through the confirm
                // button. Returning false leaves the default IME handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String userName = mNameInputView.getText().toString();
                    hideKeyboard();
                    return false;
                }
                return false;
            }
        });
        mNameInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (mNameInputView.getText().toString().length() != 0)
                    mClearTextBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
                // The update is posted rather than done inline, so it runs after the edit is
                // applied. It reads the field's current length instead of the callback arguments;
                // for example, typing "Alex" shows "4/20".
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int count = mNameInputView.getText().length();
                        mTextCountView.setText(String.valueOf(count)+"/"+MAX_NAME_LENGTH);
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button appears whenever the field holds text and disappears when it is
                // empty, including after a programmatic setText.
                if (mNameInputView.getText().toString().length() == 0)
                    mClearTextBtn.setVisibility(View.GONE);
                else
                    mClearTextBtn.setVisibility(View.VISIBLE);
            }
        });
        mTextCountView = findViewById(R.id.text_count_view);
        mTextCountView.setText(DEFAULT_COUNT);
        mClearTextBtn = (ImageView)findViewById(R.id.clear_text);
        mClearTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") also fires the watcher, which hides the clear button. The counter is
                // reset here directly as well.
                mNameInputView.setText("");
                mTextCountView.setText(DEFAULT_COUNT);
            }
        });

        // This must stay after the watcher is added, so that the posted counter update reflects
        // the prefilled name, and after mClearTextBtn is set, which the watcher uses.
        mNameInputView.setText(ArgoConstants.MY_USER_INFO.getUserName());

        findViewById(R.id.change_name_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        findViewById(R.id.change_name_title_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mNameInputView.getText().toString();
                // A name that is empty or only whitespace is ignored silently, with no message
                // shown. A name that passes is sent untrimmed.
                if (name.trim().length() <= 0) {
                    return;
                }

                // If the prohibited-word filter returns anything other than the unchanged input,
                // the name is rejected with a toast and no request is made.
                if(!name.equals(Utils.parseProhibitedWords(name))){
                    Utils.showSimpleToast(ChangeNameDialogActivity.this, getString(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER));
                    return;
                }

                updateUserName(name);
            }
        });
    }

    private void updateUserName(final String userName) {
        CustomLog.d(TAG, "updateUserName");

        RequestParams params = new RequestParams();
        params.put("userName", userName);

        // On success the cached user object and the local user row are updated before the screen
        // closes. This lets later reads see the new name without another fetch.
        CallbackHandler handler = new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "updateUserName success.");
                ArgoConstants.MY_USER_INFO.setUserName(userName);
                DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
                mHandler.sendEmptyMessage(UPDATE_DONE);
            }

            // Failure only delegates to the base handler, so the screen stays open and the user
            // can retry.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        };

        ApiHelper.getInstance().updateUserInfo(params, handler);
    }

    private void hideKeyboard() {
        // Any view attached to this window can supply the token; the clear button is used here.
        imm.hideSoftInputFromWindow(mClearTextBtn.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending UPDATE_DONE messages and posted counter updates, so none of them touch
        // views after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }
}
