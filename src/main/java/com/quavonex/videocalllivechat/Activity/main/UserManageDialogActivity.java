/*
 * Lists the signed-in user's friends whose stored status is either "HIDE" or "CUTOUT", chosen by
 * the "manageType" intent extra, and lets the user move each one to another status. Rows are built
 * from local database records at start-up, sorted by name, and any missing thumbnail is fetched in
 * the background. A row's button opens a state dialog, and the chosen action goes through
 * friendStatusChange or userAddFriend to the server. On success the local record is updated and
 * mHandler drops the row on the main thread. Restoring a friend also notifies MainActivity's
 * fragments when that activity exists.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Adapter.UserManageAdapter;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.UserStateControlDialog;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Model.UserListItem;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds one adapter and one backing list shared by the UI code, the network callbacks and the
 * handler; all list and adapter changes are routed through mHandler or the UI thread.
 */
public class UserManageDialogActivity extends BaseActivity {
    private UserManageAdapter adapter;

    private static final int REMOVE_USER = 11;
    /**
     * Built without an explicit Looper, so it binds to the thread that creates the activity, which
     * is the main thread; network callbacks post here before touching the adapter.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A REMOVE_USER message carries a friend's call number in obj, and each adapter row
            // with that number is removed, after which the empty-state view is refreshed.
            if (msg.what == REMOVE_USER) {
                String userCallNumber = msg.obj.toString();
                for (int i = 0; i < adapter.getCount(); i++) {
                    UserListItem userItem = adapter.getItem(i);
                    String callNumber = userItem.getFriendItem().getFriendUserCallNumber();
                    if(userCallNumber.equals(callNumber)) {
                        adapter.remove(userItem);
                        adapter.notifyDataSetChanged();
                        renewFriendsListVisibility();
                    }
                }
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag already reads true while the base class's
        // onCreate runs.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);

        setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));

        setContentView(R.layout.dialog_activity_user_manage);

        initComponent();
    }

    /**
     * Backing list handed to the adapter; it is sorted in place and the adapter is then told to
     * refresh, so both always show the same order.
     */
    private ArrayList<UserListItem> mUserList;
    /**
     * Orders rows by user name with a Collator for the default locale, so the order follows that
     * locale's text rules rather than raw code points; it is static and shared by every instance.
     */
    private static final Comparator<UserListItem> comparator = new Comparator<UserListItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(UserListItem o1, UserListItem o2) {
            return collator.compare(o1.getUserName(), o2.getUserName());
        }
    };

    private void initComponent()
    {
        HashMap<String, FriendItem> allFriendUsers = DBHelper.getInstance().getAllJoinedFriendUser();

        Intent intent = getIntent();
        // A missing extra defaults to 0, which means hide mode; any other value, for example 1,
        // selects the cut-out list instead.
        final boolean isHideUser = intent.getIntExtra("manageType", 0) == 0;

        mUserList = new ArrayList<>();

        // When the database returns null, the list stays empty and the screen later shows the "no
        // friends" view.
        if(allFriendUsers != null) {
            HashMap<String, byte[]> thumbImgMap = DBHelper.getInstance().getAllUserThumbImg();

            for (String key : allFriendUsers.keySet()) {
                FriendItem friendItem = allFriendUsers.get(key);
                String friendStatusCode = friendItem.getFriendStatusCode();

                // In hide mode only "HIDE" rows pass; otherwise only "CUTOUT" rows pass, so a
                // friend whose status is "NORMAL" is never listed here.
                boolean statusCodeCheck = isHideUser ? friendStatusCode.equals("HIDE") : friendStatusCode.equals("CUTOUT");
                if (!statusCodeCheck) {
                    continue;
                }

                // The thumbnail map is keyed the same way as the friend map, so a friend with no
                // stored image gets a null entry here.
                byte[] thumbBytes = thumbImgMap.get(key);
                if (thumbBytes != null) {
                    UserListItem userListItem = new UserListItem(thumbBytes, friendItem);
                    mUserList.add(userListItem);
                } else {
                    // The row is added at once with no image, and the download started below fills
                    // it in later through updateUserProfile.
                    UserListItem userListItem = new UserListItem(null, friendItem);
                    mUserList.add(userListItem);

                    userProfileImgDownload(friendItem.getFriendUserCallNumber());
                }
            }
        }

        adapter = new UserManageAdapter(this, android.R.layout.simple_list_item_1, mUserList, isHideUser, new UserManageAdapter.UserListAdapterListener() {
            @Override
            public void showManageDialog(String name, final String friendUserCallNumber) {
                // The state type is stored in DataCash before the dialog is built, so the dialog
                // can read which set of actions to offer.
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_HIDE");
                UserStateControlDialog seUserStateDialog = new UserStateControlDialog(UserManageDialogActivity.this, name, new UserStateControlDialog.UserStateControlListener() {
                    @Override
                    public void onUserHide() {

                    }

                    @Override
                    public void onUserCutout() {
                        friendStatusChange(friendUserCallNumber, "CUTOUT");
                    }

                    @Override
                    public void onUserBackToFriendList() {
                        friendStatusChange(friendUserCallNumber, "NORMAL");
                    }
                });
                seUserStateDialog.show();
            }

            @Override
            public void onCancleCutout(final String friendUserName ,final String friendUserCallNumber) {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_CUTOUT");
                UserStateControlDialog seUserStateDialog = new UserStateControlDialog(UserManageDialogActivity.this, friendUserName, new UserStateControlDialog.UserStateControlListener() {
                    @Override
                    public void onUserHide() {
                    }

                    @Override
                    public void onUserCutout() {
                    }

                    @Override
                    public void onUserBackToFriendList() {
                        final FriendItem friendItem = DBHelper.getInstance().getFriendUser(friendUserCallNumber);

                        // If the relation status is IGNORE or RECV, restoring the friend is not
                        // enough, so the user is asked whether to send a friend request as well;
                        // any other relation goes straight back to "NORMAL".
                        if(friendItem.getRelationStatus() == ArgoConstants.FriendRequestSubType.IGNORE.ordinal() || friendItem.getRelationStatus() == ArgoConstants.FriendRequestSubType.RECV.ordinal()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(UserManageDialogActivity.this);

                            alert.setMessage(String.format(getString(R.string.LN_SETTING_CUTOUT_RELEASE), friendUserName))
                                    .setPositiveButton(getString(R.string.LN_FRIEND_ADD), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            userAddFriend(friendItem.getFriendUserCallNumber());
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining the request still lifts the cut-out, but
                                            // the status becomes "NONE" rather than "NORMAL".
                                            friendStatusChange(friendUserCallNumber, "NONE");
                                        }
                                    });

                            AlertDialog alertDialog = alert.create();
                            // The window feature is requested before show, since features cannot
                            // be requested once the dialog's window content exists.
                            alertDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                            alertDialog.show();
                        }
                        else {
                            friendStatusChange(friendUserCallNumber, "NORMAL");
                        }
                    }
                });
                seUserStateDialog.show();
            }
        });

        TextView titleText = findViewById(R.id.title_text);
        ImageView noFriendsImg = findViewById(R.id.no_friends_img);
        TextView noFriendsText = findViewById(R.id.no_friends_text);

        if(isHideUser)
        {
            titleText.setText(getString(R.string.LN_SETTING_FRIEND_HIDDEN));
            noFriendsImg.setImageResource(R.drawable.bfriends_no);
            noFriendsText.setText(R.string.LN_SETTING_FRIEND_HIDDEN_NONE);
        }
        else
        {
            titleText.setText(getString(R.string.LN_SETTING_FRIEND_CUTOUT));
            noFriendsImg.setImageResource(R.drawable.xfriends_no);
            noFriendsText.setText(R.string.LN_SETTING_FRIEND_CUTOUT_NONE);
        }

        ListView userListView = findViewById(R.id.user_container);
        userListView.setAdapter(adapter);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserManageDialogActivity.this.finish();
            }
        });

        // Sorting happens after the adapter is attached, so notifyDataSetChanged is needed to
        // redraw the rows in name order.
        Collections.sort(mUserList, comparator);
        adapter.notifyDataSetChanged();

        renewFriendsListVisibility();
    }

    /**
     * Sends the new status to the server and changes local state only after a success reply, so a
     * failed request leaves both the database and the list untouched.
     */
    private void friendStatusChange(final String friendUserCallNumber, final String statusCode) {
        CustomLog.e("ARGO", "friendStatusChange : " + friendUserCallNumber + " , " + statusCode);

        RequestParams params = new RequestParams();
        params.add("friendStatusCode", statusCode);

        ApiHelper.getInstance().friendStatusChange(friendUserCallNumber, params, new CallbackHandler(UserManageDialogActivity.this) {
            @Override
            public void onSuccess(final int responseCode, Header[] headers, byte[] response) {
                try {
                    // Any exception in this block is logged and swallowed; if it happens before
                    // the message is sent, the row stays in the list even though the server
                    // accepted the change.
                    FriendItem friendItem = DBHelper.getInstance().getFriendUser(friendUserCallNumber);
                    friendItem.setFriendStatusCode(statusCode);
                    DBHelper.getInstance().updateFriendUser(friendItem);

                    // The row is removed for every new status, because after any change the friend
                    // no longer matches the filter of this screen.
                    Message msg = new Message();
                    msg.what = REMOVE_USER;
                    msg.obj = friendUserCallNumber;
                    mHandler.sendMessage(msg);

                    // Only a return to "NORMAL" asks MainActivity's user list fragment to add the
                    // friend back; it is posted through mHandler so it runs on the main thread.
                    if(statusCode.equals("NORMAL")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                HashMap<String, Object> sendData = new HashMap<String, Object>();
                                sendData.put("userCallNumber", friendUserCallNumber);

                                MainActivity mainActivity = MainActivity.getThis();
                                // MainActivity.getThis() can return null, and in that case the
                                // notification is skipped.
                                if (mainActivity != null) {
                                    mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, sendData);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    CustomLog.d("ARGO", "CATCH : " + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                CustomLog.e("ARGO", "onFailure");
            }
        });
    }

    private void userProfileImgDownload(final String callNumber) {
        ApiHelper.getInstance().userProfileImgDownload(callNumber, new CallbackHandler(UserManageDialogActivity.this) {
            @Override
            public void onSuccess(final int statusCode, Header[] headers, byte[] response) {
                // A null body is ignored, so the row keeps its placeholder image and nothing is
                // saved.
                if(response != null) {
                    // The image is saved to the database first, so a later start of this screen
                    // finds it in getAllUserThumbImg and does not download it again.
                    DBHelper.getInstance().insertProfileImg(callNumber, response);
                    updateUserProfile(callNumber, response);
                }
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
            }
        });
    }

    private void updateUserProfile(final String callNumber, final byte[] response) {
        // Posted to the main thread because it changes the list that backs the adapter.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mUserList.size(); i++) {
                    UserListItem userItem = mUserList.get(i);
                    // Only the first row with a matching call number gets the image, and the loop
                    // stops there.
                    if (userItem.getFriendItem().getFriendUserCallNumber().equals(callNumber)) {
                        userItem.setUserImage(response);
                        mUserList.set(i, userItem);
                        break;
                    }
                }
                // The list is sorted again before the refresh, although changing an image does not
                // change the name order.
                Collections.sort(mUserList, comparator);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the empty-state view when the adapter has no rows and the list view otherwise; it runs
     * once at start-up and again after each removal.
     */
    private void renewFriendsListVisibility() {
        if (adapter.getCount() == 0) {
            findViewById(R.id.no_friends).setVisibility(View.VISIBLE);
            findViewById(R.id.user_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_friends).setVisibility(View.GONE);
            findViewById(R.id.user_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread after a friend request succeeds, and completes the accept flow on
     * this device: it notifies the friend, logs a chat line, marks the relation ACCEPT and
     * refreshes the chat fragment.
     */
    private void saveUserData(final String friendUserCallNumber) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo userInfo = DBHelper.getInstance().getUser(friendUserCallNumber);
                    // The friend's language code selects the resources for the outgoing message,
                    // so the friend reads it in their own language, while the local chat line
                    // below uses this app's own locale.
                    Locale locale = new Locale(userInfo.getLanguageCode());
                    Resources resources = Utils.getLocalizedResources(UserManageDialogActivity.this, locale);
                    sendAddFriendMessage(friendUserCallNumber, String.format(resources.getString(R.string.LN_FRIEND_RECV_ACCEPT), ArgoConstants.MY_USER_INFO.getUserName()));

                    String name = userInfo.getUserName();
                    saveChatMessage(String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), name), friendUserCallNumber);

                    // The relation is set to ACCEPT only after the message and the chat entry, so
                    // if either step throws, the catch skips this update.
                    DBHelper.getInstance().updateFriendRelation(friendUserCallNumber, ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());

                    HashMap<String, Object> sendData = new HashMap<String, Object>();
                    sendData.put("userCallNumber", friendUserCallNumber);

                    MainActivity mainActivity = MainActivity.getThis();
                    if (mainActivity != null) {
                        mainActivity.sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, sendData);
                    }

                } catch (Exception e) {
                    CustomLog.d("ARGO", "CATCH : " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The XMPP message is sent only when isInserted reports -25535 for this number in
     * BeCutoutTable; any other return value leaves integer non-null and nothing is sent.
     */
    private void sendAddFriendMessage(String friendUserCallNumber, String message) {
        //차단당한 주소록인지 검사
        Integer integer = null;
        if (DBHelper.getInstance().isInserted("BeCutoutTable", friendUserCallNumber) != -25535)
            integer = 1;
        if (integer == null) {
            ChatXMPP.getInstance().sendFriendRelationMsg(friendUserCallNumber, message, ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
        }
    }

    private void saveChatMessage(String message, String friendUserCallNumber) {
        // The same ChatContent is written to the archive and used as the last-chat entry, so both
        // stores hold the same text.
        ChatContent lastChatContent = new ChatContent(false, 10, message);
        DBHelper.getInstance().saveChatArchive(friendUserCallNumber, lastChatContent);

        // This acts as an upsert: a return of -25535 from isInserted leads to an insert, and any
        // other value updates the existing last-chat row.
        if (DBHelper.getInstance().isInserted("LastChatHistory", friendUserCallNumber) == -25535) {
            DBHelper.getInstance().insertLastChat(friendUserCallNumber, lastChatContent);
        } else {
            DBHelper.getInstance().updateLastChat(friendUserCallNumber, lastChatContent);
        }
    }

    private void userAddFriend(final String callNumber) {
        CustomLog.d("ARGO", "userAddFriend CALL");
        // The request is sent with null parameters.
        ApiHelper.getInstance().userAddFriend(callNumber, null, new CallbackHandler(UserManageDialogActivity.this) {
            @Override
            public void onSuccess(final int statusCode, Header[] headers, byte[] response) {
                // Only an exact 200 continues; other success codes do nothing.
                if (statusCode == 200) {
                    // The status change and saveUserData both run asynchronously and are not
                    // ordered against each other, so the row can disappear before the chat entry
                    // is saved or after it.
                    friendStatusChange(callNumber, "NORMAL");
                    saveUserData(callNumber);
                }
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                // A 403 reply and a 404 reply each show their own toast; any other failure code is
                // handled only by the base callback.
                if (statusCode == 403) {
                    Utils.showSimpleToast(UserManageDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(UserManageDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }
}
