/*
 * Shows another user's profile as a dialog-style screen and runs the actions offered on it: like,
 * call, chat, favorite and hide or cut out. onCreate reads the target's call number from the
 * intent, then initComponent fills the views from the local database and wires every button
 * through a single click listener into onButtonClick. Server calls go through ApiHelper with
 * CallbackHandler subclasses. On success they update DBHelper and, when MainActivity.getThis() is
 * non-null, send a FragmentMessage so its fragments refresh. Starting a paid chat chains
 * startChat, a confirm alert, useToken, startChatAndAddUser, then either addFriendFromHistoryUser
 * and saveUserData or startChatActivity, which launches the chat from MainActivity and always
 * finishes this screen.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.UserStateControlDialog;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.HistoryItem;
import com.quavonex.videocalllivechat.Model.LikeItModel;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FlagData;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;

/**
 * userInfo and mUserCallNumber are public fields shared with the network callbacks. mBitmap holds
 * the last decoded profile image so onDestroy can recycle it.
 */
public class UserProfileDialogActivity extends BaseActivity {
    public UserInfo userInfo;
    public String mUserCallNumber;
    private Bitmap mBitmap;
    private LikeItModel likeItModel;
    /**
     * Message code that likeItUser posts to mHandler after a successful like.
     */
    private final int LIKE_CHANGED = 100;
    private final String TAG = "UserProfileDialogActivity";
    /**
     * mIsChecked mirrors the favorite button's selected state. mIsChat decides whether the message
     * button just closes this screen.
     */
    private boolean mIsChecked, mIsHistory, mIsMatching, mIsChat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag already holds while the base class setup runs.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_user_profile);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
        // Each missing extra falls back to null or false. A null call number makes initComponent
        // finish the activity.
        if (getIntent() != null) {
            mUserCallNumber = getIntent().getStringExtra("userCallNumber");
            mIsHistory = getIntent().getBooleanExtra("isHistory", false);
            mIsMatching = getIntent().getBooleanExtra("isMatching", false);
            mIsChat = getIntent().getBooleanExtra("isChat", false);
        }
        // FLAG_SECURE blocks screenshots and showing this window on non-secure displays while the
        // profile is open.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        initComponent();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly instead of running the default back handling.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the last bitmap decoded by setUserImage. Earlier bitmaps it replaced are not kept
        // in mDocument state.
        if (mBitmap != null)
            mBitmap.recycle();
    }

    private void initComponent() {
        // Creates the database singleton with this activity when nothing has set it up yet,
        // because every lookup below goes through it.
        if (DBHelper.getInstance() == null) {
            DBHelper.setInstance(this);
        }

        // Without the signed-in user's info there is no caller for the like count or actions, so
        // the screen closes before touching any view.
        if (ArgoConstants.MY_USER_INFO == null) {
            finish();
            return;
        }

        userInfo = DBHelper.getInstance().getUser(mUserCallNumber);
        // Finish and return keep the rest of setup from dereferencing a null userInfo.
        if (StringUtils.isNullOrEmpty(mUserCallNumber) || userInfo == null) {
            finish();
            return;
        }

        // Like count for the pair of the current user and the viewed user. A null result is shown
        // as "0" below.
        likeItModel = DBHelper.getInstance().getUserLikeCount(ArgoConstants.MY_USER_INFO.getUserCallNumber(), mUserCallNumber);

        // true lets setUserImage start a download when the stored user is flagged as needing a
        // profile image.
        setUserImage(DBHelper.getInstance().getUserProfileImg(userInfo.getUserCallNumber()), true);
        ((TextView) findViewById(R.id.profile_user_name)).setText(userInfo.getUserNameWithAppType());
        ((TextView) findViewById(R.id.profile_region_name)).setText(UserInfo.getDisplayCountryCode(userInfo.getCountryCode()));

        Glide.with(this).load(FlagData.valueOf(userInfo.getCountryCode()).getDrawableId()).fitCenter().into((ImageView) findViewById(R.id.profile_region_flag));
        TextView likeCountTV = findViewById(R.id.like_count_tv);
        if (likeItModel != null)
            likeCountTV.setText(String.valueOf(likeItModel.getLikeItCount()));
        else
            likeCountTV.setText("0");

        // These five buttons share mOnclickListener, which dispatches on view id in onButtonClick.
        findViewById(R.id.btn_like).setOnClickListener(mOnclickListener);
        findViewById(R.id.call_btn).setOnClickListener(mOnclickListener);
        findViewById(R.id.message_btn).setOnClickListener(mOnclickListener);
        findViewById(R.id.user_profile_dismiss).setOnClickListener(mOnclickListener);
        findViewById(R.id.show_user_status_dialog).setOnClickListener(mOnclickListener);

        Button favoriteBtn = (Button) findViewById(R.id.profile_favorite);
        // Only users with a friend record get their favorite state loaded. For others the button
        // stays unselected and onFavoriteClick ignores taps.
        FriendItem user = DBHelper.getInstance().getFriendUser(mUserCallNumber);
        if (user != null) {
            mIsChecked = user.getFriendStatusCode().equals("FAVORITES");
            favoriteBtn.setSelected(mIsChecked);
        }
        favoriteBtn.setOnClickListener(v -> onFavoriteClick(v));
    }

    public void onFavoriteClick(View view) {
        // Bails out before toggling, so the button state never flips for a user who has no friend
        // record.
        if (DBHelper.getInstance().getFriendUser(mUserCallNumber) == null)
            return;
        mIsChecked = !mIsChecked;
        view.setSelected(mIsChecked);
        changeFavorite(mIsChecked);
    }

    /**
     * This acts only on an existing friend record. Marking a favorite shows a confirm-only dialog,
     * and unmarking is silent. Both persist the record and ask the friend list to refresh when
     * MainActivity is alive.
     */
    private void changeFavorite(boolean isFavorite) {
        FriendItem friendItem = DBHelper.getInstance().getFriendUser(mUserCallNumber);
        if (friendItem != null) {
            if (isFavorite) {
                friendItem.setFriendStatusCode("FAVORITES");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), UserProfileDialogChangeFavoriteListener.INSTANCE);
                builder.setMessage(getString(R.string.LN_FRIEND_ADD_FAVORITE));
                AlertDialog mAlertDialog;
                mAlertDialog = builder.create();
                mAlertDialog.show();
            } else {
                friendItem.setFriendStatusCode("NORMAL");
            }
            // The changed status is written before the friend-list fragment is told to refresh.
            DBHelper.getInstance().updateFriendUser(friendItem);
            HashMap<String, Object> resultHashMap = new HashMap<String, Object>();
            resultHashMap.put("userCallNumber", mUserCallNumber);
            MainActivity ma = MainActivity.getThis();
            if (ma != null)
                ma.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.REFRESH_STATUS, resultHashMap);
        }
    }

    public void onButtonClick(View view) {
        // An unmatched id falls through to the shared re-enable logic below and does nothing else.
        switch (view.getId()) {
            case R.id.btn_like:
                likeItUser();
                break;
            case R.id.call_btn:
                // Starts a paid direct call in the target's language code, tagged with the
                // FRIEND_PAY_DIRECT_CALL event type.
                procDirectCall(mUserCallNumber, userInfo.getLanguageCode(), ArgoConstants.AppEventType.FRIEND_PAY_DIRECT_CALL, null);
                break;
            case R.id.message_btn:
                startChat();
                break;
            case R.id.user_profile_dismiss:
                finish();
                break;
            case R.id.show_user_status_dialog:
                // Puts the normal state type into the shared cache before the state dialog opens.
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_NORMAL");
                showStateControlDialog();
                break;
        }
        // Each tapped button is disabled for 1000 ms to absorb double taps. This also runs after
        // the dismiss button has called finish.
        view.setEnabled(false);
        view.postDelayed(() -> {
            view.setEnabled(true);
        }, 1000);
    }

    private void likeItUser() {
        // The toast appears at once, before the server answers.
        Utils.showSimpleToast(this, R.string.LN_CALL_SEND_LIKEIT, 0);
        ApiHelper.getInstance().likeItUser(mUserCallNumber, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The stored count is a string. For example, "5" is parsed, incremented and stored
                // back as "6". A null count skips the local update, but the chat notice is still
                // sent.
                if (userInfo.getLikeItCount() != null) {
                    userInfo.setLikeItCount(Integer.toString(Integer.parseInt(userInfo.getLikeItCount()) + 1));
                    DBHelper.getInstance().updateUser(mUserCallNumber, userInfo);
                    Message msg = new Message();
                    msg.what = LIKE_CHANGED;
                    msg.obj = userInfo.getLikeItCount();
                    // mHandler only logs the new count. The like-count TextView is not changed
                    // here.
                    mHandler.sendMessage(msg);
                }
                // Tells the liked user over XMPP once the server has accepted the like.
                ChatXMPP.getInstance().sendLikeItMsg(userInfo.getUserCallNumber());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    private void startChat() {
        // Opened from a chat, so closing returns the user to that chat instead of opening another
        // one.
        if (mIsChat) {
            finish();
        } else {
            // Any friend-relation value other than -25535 opens the chat for free. -25535 leads to
            // the paid path priced by product "P004".
            if (DBHelper.getInstance().getFriendRelation(mUserCallNumber) != -25535) {
                startChatActivity(mUserCallNumber);
            } else {
                // Price comes from a cached map of product code to token cost.
                int price = ((HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST)).get("P004");
                String msg = String.format(getString(R.string.LN_MATCH_PAYMENT), price);
                // The confirm alert only appears when Utils.checkToken accepts the price.
                // Confirming runs onPaymentConfirmed. Cancelling does nothing.
                if (Utils.checkToken(this, price)) {
                    Utils.createContinueAlert(this, msg, (dialog, which) -> onPaymentConfirmed(dialog, which), UserProfileDialogStartChatListener.INSTANCE);
                }
            }
        }
    }

    /**
     * The favorite notice's confirm and the payment prompt's cancel only close the dialog.
     */
    static void onChangeFavoriteConfirm(DialogInterface dialog, int which) {
    }

    static void onStartChatCancel(DialogInterface dialog, int which) {
    }

    public void onPaymentConfirmed(DialogInterface dialog, int which) {
        // The chat opens only after the token spend succeeds, via the done callback.
        useToken("P004", () -> onTokenUsed());
    }

    public void onTokenUsed() {
        startChatAndAddUser(mUserCallNumber);
    }

    public void showFriendSentToast() {
        Utils.showSimpleToast(this, String.format(getString(R.string.LN_FRIEND_SEND_FRIEND), userInfo.getUserName()));
    }

    private void showStateControlDialog() {
        // The dialog's three choices map to the status codes HIDE, CUTOUT and NORMAL sent by
        // friendStatusChange.
        final UserStateControlDialog userStateControlDialog = new UserStateControlDialog(this, userInfo.getUserName(), new UserStateControlDialog.UserStateControlListener() {
            @Override
            public void onUserHide() {
                // 숨김 처리
                friendStatusChange(mUserCallNumber, "HIDE");
                // Finishes right after starting the request. The callback holds this activity
                // through CallbackHandler and still runs when the server replies.
                finish();
            }

            @Override
            public void onUserCutout() {
                // 잘라내기 처리
                friendStatusChange(mUserCallNumber, "CUTOUT");
                finish();
            }

            @Override
            public void onUserBackToFriendList() {
                // 친구목록으로 복귀 처리
                friendStatusChange(mUserCallNumber, "NORMAL");
            }
        });
        userStateControlDialog.show();
    }

    /**
     * Sends the new status to the server and, on success, mirrors it into the local friend record.
     */
    public void friendStatusChange(String userCallNumber, final String status) {
        CustomLog.e("ARGO", "friendStatusChange : " + userCallNumber + " , HIDE");
        RequestParams params = new RequestParams();
        params.add("friendStatusCode", status);
        ApiHelper.getInstance().friendStatusChange(userCallNumber, params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Looks up the record by mUserCallNumber, not by the parameter. A missing
                    // record throws here and is caught below, so nothing is stored or sent.
                    FriendItem friendItem = DBHelper.getInstance().getFriendUser(mUserCallNumber);
                    friendItem.setFriendStatusCode(status);
                    DBHelper.getInstance().updateFriendUser(friendItem);
                    HashMap<String, Object> userData = new HashMap<>();
                    userData.put("userCallNumber", userCallNumber);
                    MainActivity ma = MainActivity.getThis();
                    // The local record is already updated even when MainActivity is gone. Only the
                    // fragment message is skipped.
                    if (ma == null)
                        return;
                    // Only HIDE and CUTOUT remove the user from the friend list. NORMAL is stored
                    // locally with no fragment message.
                    if (status.equals("HIDE") || status.equals("CUTOUT")) {
                        ma.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.REMOVE_USER, userData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Sends a friend request, then turns the target's history record into a local friend through
     * saveUserData.
     */
    private void addFriendFromHistoryUser(final String userCallNumber) {
        ApiHelper.getInstance().userAddFriend(userCallNumber, null, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                // Only status 200 counts as success here. Any other status handled by onSuccess
                // leaves the local data unchanged.
                if (statusCode == 200) {
                    saveUserData(userCallNumber);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                // 403 and 404 get their own toasts. Other failures only get the base
                // CallbackHandler handling.
                if (statusCode == 403) {
                    Utils.showSimpleToast(UserProfileDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(UserProfileDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    public void saveUserData(String userCallNumber) {
        // Needs a joined history record for the user. Without one, nothing is saved, sent or
        // opened.
        HistoryItem historyItem = DBHelper.getInstance().getJoinedHistoryUser(userCallNumber);
        if (historyItem != null) {
            // This local userInfo shadows the field and comes from the history record.
            UserInfo userInfo = historyItem.getUserInfo();
            FriendItem friendItem = new FriendItem();
            friendItem.setModDateGMT(userInfo.getModDateGMT());
            friendItem.setFriendStatusCode("NORMAL");
            friendItem.setFriendUserCallNumber(userCallNumber);
            friendItem.setFriendUser(userInfo);
            // New friends start as NORMAL with relation status REQ, stored as the enum ordinal.
            friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());
            byte[] image = DBHelper.getInstance().getUserProfileImg(userCallNumber);
            if (image != null)
                DBHelper.getInstance().insertProfileImg(userInfo.getUserCallNumber(), image);

            HashMap<String, Object> userData = new HashMap<>();
            userData.put("userCallNumber", userCallNumber);
            MainActivity ma = MainActivity.getThis();
            if (ma != null)
                ma.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, userData);

            // The request text is localized in the target's language code, so the receiver reads
            // it in their own language, filled with the sender's name.
            sendAddFriendMessage(userCallNumber, String.format(Utils.getLocalizedResources(ma, new Locale(userInfo.getLanguageCode())).getString(R.string.LN_FRIEND_RECV_FRIEND), ArgoConstants.MY_USER_INFO.getUserName()));
            // The local confirmation text uses this screen's own resources and the target's name.
            // It is archived as a chat entry and shown as a toast.
            String msg = String.format(getResources().getString(R.string.LN_FRIEND_SEND_FRIEND), userInfo.getUserName());
            DBHelper.getInstance().insertUser(userInfo);
            DBHelper.getInstance().insertFriend(friendItem);
            saveChatMessage(msg, userCallNumber);
            // Posts the toast through the main-looper handler, since this method runs from a
            // network callback.
            mHandler.post(() -> showFriendSentToast());
            // The last step, because startChatActivity finishes this activity.
            startChatActivity(userCallNumber);
        }
    }

    private void sendAddFriendMessage(String userCallNumber, String msg) {
        int relData = DBHelper.getInstance().getFriendRelation(userCallNumber);
        int hasCutoutData = DBHelper.getInstance().isInserted("BeCutoutTable", userCallNumber);
        // The request is sent over XMPP only when both the cutout lookup and the friend-relation
        // lookup return -25535.
        if (hasCutoutData == -25535 && relData == -25535 && relData != ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
            ChatXMPP.getInstance().sendFriendRelationMsg(userCallNumber, msg, ArgoConstants.FriendRequestSubType.REQ.ordinal());
        }
    }

    private void saveChatMessage(String msg, String userCallNumber) {
        // The same entry goes to the full archive and to the last-chat record.
        ChatContent cc = new ChatContent(false, 10, msg);
        DBHelper.getInstance().saveChatArchive(userCallNumber, cc);
        // Inserts a last-chat row when isInserted returns -25535 and overwrites the existing row
        // otherwise.
        if (DBHelper.getInstance().isInserted("LastChatHistory", userCallNumber) == -25535) {
            DBHelper.getInstance().insertLastChat(userCallNumber, cc);
        } else {
            DBHelper.getInstance().updateLastChat(userCallNumber, cc);
        }
    }

    private void useToken(final String productCode, final DoneListener doneListener) {
        RequestParams params = new RequestParams();
        // A null product code sends the request without whereUseCode.
        if (productCode != null) {
            params.add("whereUseCode", productCode);
        }
        ApiHelper.getInstance().useToken(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Expects a JSON array whose first object has "result" and "tokenBalances".
                    // Any other result silently skips the balance update and the done callback.
                    JSONArray res = new JSONArray(new String(responseBody));
                    if (res.getJSONObject(0).getString("result").equals("SUCCESS")) {
                        // Stores the server's new balance in shared preferences and then tells the
                        // call pager to redraw its token preview.
                        Utils.putSharedPrefInt(getString(R.string.pref_remain_token), res.getJSONObject(0).getInt("tokenBalances"));
                        MainActivity ma = MainActivity.getThis();
                        if (ma != null)
                            ma.sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
                        if (doneListener != null)
                            doneListener.done();
                    }
                } catch (Exception e) {
                    // A parse error or missing key is only logged, so the caller's done step never
                    // runs.
                    e.printStackTrace();
                    CustomLog.e("ARGO", "Exception UserProfileDialogActivity useToken: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // 402 is treated as not having enough tokens and shows a toast.
                if (statusCode == 402) {
                    Utils.showSimpleToast(UserProfileDialogActivity.this, getString(R.string.LN_CASH_NEED));
                }
            }
        });
    }

    private void startChatAndAddUser(String userCallNumber) {
        // A -25535 result from the friend table check goes to the friend-request path. Otherwise
        // the chat opens directly.
        if (DBHelper.getInstance().isInserted("FriendTable", userCallNumber) == -25535) {
            addFriendFromHistoryUser(userCallNumber);
        } else {
            startChatActivity(userCallNumber);
        }
    }

    private void startChatActivity(String userCallNumber) {
        MainActivity ma = MainActivity.getThis();
        if (ma != null) {
            // Launched from MainActivity, so request code 2020 returns its result there, not here.
            Intent intent = new Intent(ma, ChatDialogActivity.class);
            intent.putExtra("userCallNumber", userCallNumber);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            ma.startActivityForResult(intent, 2020);
        }
        // Finishes even when MainActivity is gone and no chat was started.
        finish();
    }

    public void setUserImage(byte[] img, boolean isDownload) {
        ImageView userImg = (ImageView) this.findViewById(R.id.user_profile_img);
        ImageView defaultImg = (ImageView) this.findViewById(R.id.default_profile_img);
        // A null or zero-length array shows the gender-based default image instead of decoding.
        if (img != null && img.length != 0) {
            mBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
            userImg.setImageBitmap(mBitmap);
            userImg.setVisibility(View.VISIBLE);
            defaultImg.setVisibility(View.GONE);
        } else {
            defaultImg.setImageResource(GlobalApplication.getDefaultProfileResId(userInfo.getGenderCode(), true, false));
            userImg.setVisibility(View.GONE);
            defaultImg.setVisibility(View.VISIBLE);
        }
        // The download callback passes false, so a downloaded image never triggers another
        // download.
        if (userInfo.getNeedProfileImg() && isDownload) {
            profileImgDownload(userInfo.getUserCallNumber(), userInfo);
        }
    }

    private void profileImgDownload(final String userNum, final UserInfo userInfo) {
        CustomLog.d("ARGO", "profileImgDownload CALL : " + userNum + " " + userInfo.getUserName());
        // Uses the application context, so the request does not hold onto this activity.
        ApiHelper.getInstance().userProfileImgDownload(userNum, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    try {
                        // The downloaded bytes are stored before being shown, so the next open can
                        // use the database copy.
                        DBHelper.getInstance().updateUserProfileImg(userNum, responseBody);
                        CustomLog.d("ARGO", "profileImgDownload onSuccess : " + userNum + " === user : " + userInfo.getUserCallNumber());
                        setUserImage(responseBody, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d("ARGO", "userThumbImgDownload onFailure : " + userNum + " === user : " + userInfo.getUserCallNumber());
            }
        });
    }

    /**
     * Runs on the main looper, so network callbacks can post UI work here. Messages arriving after
     * finish has started are dropped.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {

            if (isFinishing()) {
                return;
            }

            super.handleMessage(msg);

            switch (msg.what) {
                case LIKE_CHANGED:
                    CustomLog.i(TAG, "like count : " + msg.obj);
                    break;
            }
        }
    };

    /**
     * A single listener instance shared by all five buttons, assigned in initComponent.
     */
    View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick(v);
        }
    };
}
