/*
 * Looks up another user by call number and shows the result in a full-screen dialog with an option
 * to add them as a friend. Input from the search field is checked to be letters and digits, then
 * sent through ApiHelper.lookupUserInfo. The response callback parses it into mUserInfo and checks
 * the status and the locally stored friend relation. It then posts one message code to mHandler,
 * which updates the views on the main thread. A successful lookup starts a profile image download,
 * whose bytes are saved to DBHelper and shown via a later CHANGE_PROFILE message. The add button
 * depends on mUserInfo being set by an earlier lookup.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.app.ActionBar;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

public class AddUserDialogActivity extends BaseActivity {
    /**
     * Message codes for mHandler; each maps to one view update in handleMessage, and the lookup
     * and image callbacks pick among them.
     */
    private static final int LOOKUP_FINISH_SUCCESS = 100;
    private static final int LOOKUP_FINISH_FAIL = 101;
    private static final int INVALID_CALLNUMBER = 102;
    private static final int CHANGE_PROFILE = 200;
    private static final int ALREADY_FRIEND = 300;
    private static final int SUSPEND_USER = 400;
    private static final int LEAVE_USER = 500;
    /**
     * Last parsed lookup result, set even when the status is SUSPEND, LEAVE or CUTOUT; the add
     * button acts only when this is non-null.
     */
    public UserInfo mUserInfo;
    public TextView mSearchResultView;
    public TextView mFriendNameView;
    /**
     * Raw bytes from the last profile image download, read by the CHANGE_PROFILE case.
     */
    public byte[] mImageByte;
    public RadiusImageView mImageView;
    /**
     * Bound to the main looper so all view updates run on the UI thread; messages that arrive once
     * the activity is finishing are dropped.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!AddUserDialogActivity.this.isFinishing()) {
                switch (msg.what) {
                    case LOOKUP_FINISH_SUCCESS:
                        mSearchResultView.setVisibility(View.GONE);
                        mFriendNameView.setVisibility(View.VISIBLE);
                        mFriendNameView.setText(mUserInfo.getUserName());
                        // The image download starts only after a successful lookup, and its result
                        // comes back later as CHANGE_PROFILE.
                        userProfileImgDownload(mUserInfo.getUserCallNumber());
                        // When the found number is the user's own, the add button is shown but
                        // disabled, so nobody can add themselves.
                        if (mUserInfo.getUserCallNumber().equals(ArgoConstants.MY_CALL_NUMBER)) {
                            findViewById(R.id.btn_add_user).setEnabled(false);
                        } else {
                            findViewById(R.id.btn_add_user).setEnabled(true);
                        }

                        findViewById(R.id.btn_add_user).setVisibility(View.VISIBLE);

                        break;
                    case LOOKUP_FINISH_FAIL:
                        showErrorView(getString(R.string.LN_FRIEND_NO_RESULT));
                        break;
                    case INVALID_CALLNUMBER:
                        showErrorView(getString(R.string.LN_FRIEND_VALID_CALLNUMBER));
                        break;
                    case CHANGE_PROFILE:
                        if (!isFinishing()) {
                            Glide.with(AddUserDialogActivity.this)
                                    .load(mImageByte)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(mImageView);
                        }
                        break;
                    case ALREADY_FRIEND:
                        showErrorView(getString(R.string.LN_FRIEND_EXIT_FRIEND));
                        break;
                    case SUSPEND_USER:
                        showErrorView(getString(R.string.LN_FRIEND_STOP_USER));
                        break;
                    case LEAVE_USER:
                        showErrorView(getString(R.string.LN_FRIEND_LEAVE_USER));
                        break;
                }
            }
        }
    };
    private InputMethodManager imm;
    private ImageView mSearchUserBtn;
    public ImageView mClearTextBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        // A window feature must be requested before setContentView adds content, so this call
        // stays ahead of it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        int clr = getResources().getColor(R.color.statusbar_color_1);
        setStatusBarColor(clr);

        setContentView(R.layout.dialog_activity_add_user);

        // Make the dialog window fill the screen
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        initComponent();
    }

    private void initComponent() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        LinearLayout mRootLayout = findViewById(R.id.layout_dialog_activity_add_user);
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AddUserDialogActivity.this.hideKeyboard();
            }
        });

        final EditText editText = findViewById(R.id.search_id);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // 3 is EditorInfo.IME_ACTION_SEARCH; other editor actions return false and keep
                // their default handling.
                if (actionId != 3) {
                    return false;
                }

                String result = editText.getText()
                        .toString();
                // An alphanumeric entry runs the lookup; anything else posts INVALID_CALLNUMBER,
                // the same check the search button uses.
                if (validCheck(result)) {
                    lookupUserInfo(result);
                } else {
                    mHandler.sendEmptyMessage(INVALID_CALLNUMBER);
                }

                AddUserDialogActivity.this.hideKeyboard();
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            // The clear button is shown when the text was non-empty before a change. Typing "a"
            // into an empty field does not show it, because the field was still empty; typing "b"
            // next does, because the field held "a".
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (editText.getText()
                        .toString()
                        .length() != 0) {
                    mClearTextBtn.setVisibility(View.VISIBLE);
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String t = editText.getText()
                        .toString();
                // This forces lowercase. setText re-enters this watcher, but the second pass sees
                // lowercase text and stops. The cursor is placed at start + 1, just after one
                // typed character: typing "A" at index 2 of "ab" gives "aba" with the cursor at 3.
                if (StringUtils.isNotEmpty(t) && !t.equals(t.toLowerCase())) {
                    editText.setText(t.toLowerCase());
                    editText.setSelection(start + 1);
                }
            }

            public void afterTextChanged(Editable s) {
                if (editText.getText()
                        .toString()
                        .length() == 0) {
                    mClearTextBtn.setVisibility(View.GONE);
                }
            }
        });

        mSearchUserBtn = (ImageView) findViewById(R.id.search_user_btn);
        mSearchUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String result = editText.getText()
                        .toString();
                if (validCheck(result)) {
                    lookupUserInfo(result);
                } else {
                    mHandler.sendEmptyMessage(INVALID_CALLNUMBER);
                }

                AddUserDialogActivity.this.hideKeyboard();
            }
        });

        mClearTextBtn = (ImageView) findViewById(R.id.clear_text);
        mClearTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides this button again.
                editText.setText("");
            }
        });

        mSearchResultView = (TextView) findViewById(R.id.search_result_view);
        mFriendNameView = (TextView) findViewById(R.id.friend_name_view);
        mImageView = (RadiusImageView) findViewById(R.id.friend_img_view);

        findViewById(R.id.btn_add_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Nothing happens before a lookup has parsed a user. Otherwise the add request is
                // issued, result code 2011 goes to the caller, and the screen closes.
                if (mUserInfo != null) {
                    checkRelationAndAddFriend(mUserInfo.getUserCallNumber(), false, null);

                    setResult(2011);
                    closeScreen();
                }
            }
        });

        findViewById(R.id.chat_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AddUserDialogActivity.this.closeScreen();
            }
        });

        TextView myCallNumberView = (TextView) findViewById(R.id.my_id_view);
        myCallNumberView.setText(ArgoConstants.MY_CALL_NUMBER);
    }

    private void lookupUserInfo(String searchId) {
        ApiHelper.getInstance()
                .lookupUserInfo(searchId, new CallbackHandler(this) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // The bytes are decoded with the platform default charset.
                            String response = new String(responseBody);
                            CustomLog.d("ARGO", "CALL : " + response);
                            mUserInfo = Utils.parseJsonData(response, UserInfo.class);

                            // Statuses are checked in order: SUSPEND, LEAVE and CUTOUT each post
                            // their own message, and CUTOUT is shown with the already-friend text.
                            if (mUserInfo.getUserStatus()
                                    .equals("SUSPEND")) {
                                mHandler.sendEmptyMessage(SUSPEND_USER);
                            } else if (mUserInfo.getUserStatus()
                                    .equals("LEAVE")) {
                                mHandler.sendEmptyMessage(LEAVE_USER);
                            } else if (mUserInfo.getUserStatus()
                                    .equals("CUTOUT")) {
                                mHandler.sendEmptyMessage(ALREADY_FRIEND);
                            } else {
                                // The user is inserted locally first, and then the stored relation
                                // for that call number decides the message.
                                DBHelper.getInstance()
                                        .checkInsertUser(mUserInfo);
                                int relation = DBHelper.getInstance()
                                        .getFriendRelation(mUserInfo.getUserCallNumber());
                                // Only -25535 and the IGNORE and RECV subtypes let the lookup
                                // succeed; any other stored relation is reported as already a
                                // friend.
                                if (relation != -25535 &&
                                        relation != ArgoConstants.FriendRequestSubType.IGNORE.ordinal() &&
                                        relation != ArgoConstants.FriendRequestSubType.RECV.ordinal()) {
                                    mHandler.sendEmptyMessage(ALREADY_FRIEND);
                                } else {
                                    mHandler.sendEmptyMessage(LOOKUP_FINISH_SUCCESS);
                                }

                            }
                        } catch (Exception ex) {
                            // Parse failures or a missing status are printed and shown as no
                            // result, which also hides the add button.
                            ex.printStackTrace();
                            mHandler.sendEmptyMessage(LOOKUP_FINISH_FAIL);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // The superclass handling runs first; then a failed request shows the same
                        // no-result view as a parse error.
                        super.onFailure(statusCode, headers, responseBody, error);

                        Message msg = new Message();
                        msg.what = LOOKUP_FINISH_FAIL;
                        mHandler.sendMessage(msg);
                    }
                });


    }

    public void userProfileImgDownload(final String userCallNumber) {
        ApiHelper.getInstance()
                .userProfileImgDownload(userCallNumber, new CallbackHandler(this) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // A null body posts nothing, so the image already shown stays in place.
                        if (responseBody != null) {
                            mImageByte = responseBody;

                            if (mImageByte != null) {
                                // The bytes are stored under the looked-up call number before the
                                // view is told to show them.
                                DBHelper.getInstance()
                                        .insertProfileImg(userCallNumber, mImageByte);
                            }

                            Message msg = new Message();
                            msg.what = CHANGE_PROFILE;
                            mHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // The gender-based default image is set here directly rather than through
                        // mHandler, using the mUserInfo from the lookup that started this
                        // download.
                        mImageView.setImageResource(GlobalApplication.getDefaultProfileResId(mUserInfo.getGenderCode()));
                    }
                });
    }

    /**
     * Accepts only ASCII letters and digits. Because of the *, an empty string also matches, so an
     * empty field still runs a lookup.
     */
    private boolean validCheck(String id) {
        String IDPattern = "^[a-zA-Z0-9]*$";
        return Pattern.compile(IDPattern)
                .matcher(id)
                .matches();
    }

    public void showErrorView(String result) {
        try {
            if (!isFinishing()) {
                // Every error resets the picture to the placeholder, shows the message in place of
                // the name, and hides the add button. INVISIBLE keeps its layout space.
                Glide.with(AddUserDialogActivity.this)
                        .load(R.drawable.img_photo)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mImageView);
                mSearchResultView.setVisibility(View.VISIBLE);
                mFriendNameView.setVisibility(View.GONE);
                mSearchResultView.setText(result);

                findViewById(R.id.btn_add_user).setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            // Failures while updating views are printed and not rethrown.
            ex.printStackTrace();
        }
    }

    private void hideKeyboard() {
        // The search button's window token is used; it shares the window with the text field.
        this.imm.hideSoftInputFromWindow(mSearchUserBtn.getWindowToken(), 0);
    }


    @Override
    public void onBackPressed() {
        // Back goes through closeScreen, the same as the title bar's back view.
        closeScreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are removed so that no queued view update runs against the destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
    }
}
