/*
 * Shows the user's recent match history as a horizontal strip of entries, with a detail panel for
 * the selected entry offering report, delete, chat and like actions. On creation it prunes old
 * rows from the local history table and builds one icon item per remaining row. It then selects
 * the first item, and updateUI fills the panel from database rows. Selection state lives in
 * currentPosition, currentCallNumber and mCurrentUser, and the button handlers read it. The chat
 * button either charges tokens first through useToken or goes straight to startChatAndAddUser,
 * which may add the friend on the server, write friend, user and chat rows locally, and open the
 * chat screen. Messages from other fragments insert, refresh or clear entries, and UI work is
 * posted to a main-looper handler that is emptied on destroy.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Activity.main.ChatDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.UserProfileDialogActivity;
import com.quavonex.videocalllivechat.AdHelper.AdsUtils;
import com.quavonex.videocalllivechat.Adapter.HistoryRecyclerViewAdapter;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.ReportDialog;
import com.quavonex.videocalllivechat.Interface.FragmentLifeCycle;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.HistoryIconItem;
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

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Implements FragmentLifeCycle so the hosting pager can forward pause and resume calls and route
 * FragmentMessage events into onMessage.
 */
public class HistoryFragment extends BaseFragment implements FragmentLifeCycle {

    /**
     * The what value of the Message that likeItUser sends to mHandler after a like succeeds on the
     * server.
     */
    private final int LIKE_CHANGED = 101;

    private final String TAG = "HistoryFragment";

    /**
     * Bound to the main looper, so network callbacks and other fragments can post UI work here
     * from any thread; deleteUser, onMessage and useToken all post Runnables through it.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment has been detached are dropped here; posted
            // Runnables do not pass through this check.
            if (!isAdded()) return;
            switch (msg.what) {
                case LIKE_CHANGED: {

                }
                break;
            }
        }
    };
    /**
     * Call number of the entry shown in the detail panel, set by updateUI and read by the report,
     * chat and token flows; it is set to null once the last entry is deleted.
     */
    public String currentCallNumber;
    /**
     * Set by updateUI only when the call number is found in the history table, so it can keep an
     * older user if the lookup fails; the like button checks it for null.
     */
    public UserInfo mCurrentUser;
    private View mView;
    /**
     * Index of the selected strip item, starting at 0; it changes only through item taps, deletion
     * and insertion of a new history entry.
     */
    private int currentPosition;
    private ArrayList<HistoryIconItem> dataList;
    private ReportDialog mReportDialog;
    private HistoryRecyclerViewAdapter mRecyclerAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Set when the delete confirmation is accepted and cleared when deleteUser finishes, so
     * repeated confirmations cannot start a second delete while one is queued on mHandler.
     */
    private boolean isDeleting;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so a later call to onCreateView returns the same layout
        // without repeating initComponent, the listeners or the database pruning.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_history, container, false);
            // FLAG_SECURE is set on the whole activity window, which stops screenshots and hides
            // the content in the recent-apps preview while the flag stays on.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            initComponent();
        }

        return mView;

    }

    private void initComponent() {

        AdsUtils.AdMost_Banner(getActivity(), (RelativeLayout) mView.findViewById(R.id.relative_native));


        // The DBHelper singleton has to exist before deleteHistoryData and updateUI query it, so
        // it is created here from this context if it is still missing.
        if (DBHelper.getInstance() == null) {
            DBHelper.setInstance(getContext());
        }

        // Pruning runs before dataList is built, so rows deleted here never get an icon item.
        ArrayList<HistoryItem> historyList = deleteHistoryData();

        dataList = new ArrayList<>();
        for (int i = 0; i < historyList.size(); i++) {
            HistoryItem current = historyList.get(i);
            // Each icon item keeps only the call number, matching time and gender code; updateUI
            // later reads the full user data back from the database.
            dataList.add(new HistoryIconItem(current.getUserInfo().getUserCallNumber(), current.getMatchingTime(), current.getUserInfo().getGenderCode()));
        }

        mRecyclerView = mView.findViewById(R.id.history_profile_list);
        // Horizontal layout, not reversed, so dataList index 0 is shown as the first item in the
        // strip.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        initHistoryRecyclerView();

        mView.findViewById(R.id.history_find_new_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).movePreviewPage();
            }
        });
        mView.findViewById(R.id.history_image_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CustomLog.v(TAG, "history_user_img touched");
                Intent intent = new Intent(getContext(), UserProfileDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("userCallNumber", currentCallNumber);
                intent.putExtra("isHistory", true);
                // The profile screen is started through the interstitial ad helper, which receives
                // the intent, with the current call number and an isHistory flag attached.
                AdsUtils.AdMost_Interstitial(getActivity(),intent);
            }
        });
        // With at least one entry, the first item is selected and shown. currentPosition is not
        // set here, so it keeps its default of 0, which matches this selection on the first run.
        if (mRecyclerAdapter.getItemCount() != 0) {
            mView.findViewById(R.id.default_history_container).setVisibility(View.GONE);
            mRecyclerAdapter.setSelected(0);
            HistoryIconItem item = mRecyclerAdapter.getItem(0);
            if (item != null) {
                updateUI(item.getUserCallNumber(), item.getMatchingTime());
            }
            mRecyclerAdapter.notifyDataSetChanged();

        } else {
            mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
        }

        // All four action buttons share one listener, which switches on the view id.
        mView.findViewById(R.id.history_report_btn).setOnClickListener(onClickListener);
        mView.findViewById(R.id.history_delete_btn).setOnClickListener(onClickListener);
        mView.findViewById(R.id.history_chat_btn).setOnClickListener(onClickListener);
        mView.findViewById(R.id.history_like_btn).setOnClickListener(onClickListener);


    }

    private void initHistoryRecyclerView() {

        // Built on dataList. DELETE_ALL_HISTORY calls this again after replacing dataList, so the
        // adapter always matches the current list object.
        mRecyclerAdapter = new HistoryRecyclerViewAdapter(getContext(), dataList);
        mRecyclerAdapter.setOnItemClickListener(new HistoryRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemSelected(View v, int position) {
                // Tapping the already selected item does nothing. Otherwise the selection moves,
                // the panel is refilled from the database, and the strip redraws to show the new
                // highlight.
                if (currentPosition != position) {
                    currentPosition = position;
                    mRecyclerAdapter.setSelected(position);
                    HistoryIconItem item = mRecyclerAdapter.getItem(position);
                    if (item != null) {
                        updateUI(item.getUserCallNumber(), item.getMatchingTime());
                        mRecyclerAdapter.notifyDataSetChanged();
                    }
                }

            }
        });

        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    /**
     * Reads every history row, then deletes rows whose matching time is more than 7 days old from
     * both the database and the returned list. On any exception the stack trace is printed and
     * whatever list was read so far is returned, which is null if the first query itself failed.
     */
    private ArrayList<HistoryItem> deleteHistoryData() {

        ArrayList<HistoryItem> historyList = null;

        try {

            historyList = DBHelper.getInstance().getAllHistoryUserList();
            ArrayList<HistoryItem> removeList = new ArrayList<>();

            // The scan runs from the last row toward the first and stops at the first row that is
            // 7 days old or newer, so only a trailing run of older rows is removed. For example,
            // ages of 1, 3, 9 and 12 days delete the 12- and 9-day rows, stop at 3, and return the
            // 1- and 3-day rows.
            for (int i = historyList.size() -1; i >=0 ; i--) {
                HistoryItem item = historyList.get(i);
                CustomLog.e(TAG, "target : " + item.getUserInfo().getUserCallNumber() + " , " + item.getMatchingTime());


                // The matching time is parsed with the pattern "yyyy-MM-dd HH:mm:ss", the same
                // pattern the report callbacks use to format their dates.
                long diffDay = Utils.calcDiffDay("yyyy-MM-dd HH:mm:ss", item.getMatchingTime());

                if (diffDay <= 7) {
                    break;
                } else {
                    CustomLog.e(TAG, "Delete over 5 days, " + item.getUserInfo().getUserCallNumber());
                    removeList.add(item);
                    // A row is identified by both call number and matching time, so other matches
                    // with the same user stay in place.
                    DBHelper.getInstance().deleteHistoryUser(item.getUserInfo().getUserCallNumber(), item.getMatchingTime());
                }
            }

            // Rows are removed from the in-memory list after the scan, not during it, so the
            // loop's index is never shifted under it.
            if (!removeList.isEmpty()) {
                for (HistoryItem removeItem : removeList) {
                    historyList.remove(removeItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return historyList;


    }

    /**
     * Fills the detail panel for one user. A null matching time is shown as an empty string, and
     * the empty-state and list containers are switched according to whether dataList has entries.
     */
    private void updateUI(String callNumber, String matchingTime) {
        if (matchingTime == null) {
            matchingTime = "";
        }
        // currentCallNumber is set before the database lookup, so the buttons target this call
        // number even if no matching row is found and the panel keeps the previous user's details.
        currentCallNumber = callNumber;


        CustomLog.e(TAG, "updateUI, " + callNumber);

        if (!dataList.isEmpty()) {
            mView.findViewById(R.id.default_history_container).setVisibility(View.GONE);
            mView.findViewById(R.id.history_list_container).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.history_list_container).setVisibility(View.GONE);
        }

        final ImageView userImage = (ImageView) mView.findViewById(R.id.history_user_img);
        final ImageView flagImage = mView.findViewById(R.id.history_flag_img);
        final TextView userNameTextView = (TextView) mView.findViewById(R.id.history_user_name);
        final TextView flagTextView = (TextView) mView.findViewById(R.id.history_user_flag_text);
        final TextView historyTimeTextView = (TextView) mView.findViewById(R.id.history_matching_time);

        // look up the user's info in the history table
        ArrayList<HistoryItem> historyList = DBHelper.getInstance().getAllHistoryUserList();
        if (historyList != null) {

            int pos = -1;
            // The loop does not break, so if the same call number appears in several rows, the
            // last match supplies the user info.
            for (int i = 0; i < historyList.size(); i++) {
                HistoryItem item = historyList.get(i);
                if (item.getUserInfo().getUserCallNumber().equals(callNumber)) {
                    pos = i;
                }
            }
            if (pos != -1) {

                UserInfo mCurrentUserInfo = historyList.get(pos).getUserInfo();
                mCurrentUser = mCurrentUserInfo;
                userNameTextView.setText(mCurrentUserInfo.getUserName());
                if (mCurrentUserInfo.getCountryCode() != null) {
                    flagTextView.setText(UserInfo.getDisplayCountryCode(mCurrentUserInfo.getCountryCode()));
                    // The country code is passed to FlagData.valueOf, so it has to match one of
                    // that enum's constant names exactly.
                    Glide.with(getActivity()).load(FlagData.valueOf(mCurrentUserInfo.getCountryCode()).getDrawableId()).fitCenter().into(flagImage);
                }

                historyTimeTextView.setText(matchingTime);

                // The profile picture is read from the database as raw bytes. Its presence decides
                // between the real photo and the gender-based default avatar.
                byte[] profileImg = DBHelper.getInstance().getUserProfileImg(callNumber);
                if (profileImg != null) {

                    mView.findViewById(R.id.default_profile_img_container).setVisibility(View.GONE);
                    userImage.setVisibility(View.VISIBLE);
                    // The bytes are decoded to a Bitmap and applied through a SimpleTarget, so the
                    // image view is set only when Glide delivers the result.
                    Glide.with(getActivity()).load(profileImg).asBitmap().dontAnimate().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    userImage.setImageBitmap(resource);
                                }
                            });
                    // The scale is reset to 1 on both axes so any earlier scaling on this shared
                    // view does not carry over to the next user.
                    userImage.setScaleX(1);
                    userImage.setScaleY(1);
                } else {

                    final ImageView defaultImageView = (ImageView) mView.findViewById(R.id.default_profile_img);
                    // default avatar for the user's gender
                    Glide.with(getActivity()).load(GlobalApplication.getDefaultProfileResId(mCurrentUserInfo.getGenderCode(), true, false)).dontAnimate().into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            defaultImageView.setImageDrawable(resource);
                        }
                    });
                    userImage.setVisibility(View.GONE);
                    mView.findViewById(R.id.default_profile_img_container).setVisibility(View.VISIBLE);

                }
                userImage.invalidate();
            }
        }

    }

    /**
     * check the user in the friend list, and start the chatting with this user
     */
    public void startChatAndAddUser(String userCallNumber) {

        // If isInserted on FriendTable returns -25535, the user is added on the server first and
        // the chat opens only from that request's success path. Any other value opens the chat at
        // once.
        int isExistInFriends = DBHelper.getInstance().isInserted("FriendTable", userCallNumber);

        if (isExistInFriends == -25535) {
            // add/insert the user to the database & start the chatting..
            addFriendFromHistoryUser(userCallNumber);
        } else {
            startChatActivity(userCallNumber);
        }

    }

    private void startChatActivity(String userCallNumber) {
        Intent intent = new Intent(getContext(), ChatDialogActivity.class);
        intent.putExtra("userCallNumber", userCallNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Started through the activity with request code 2020, so the result goes to the
        // activity's onActivityResult, not to this fragment's.
        getActivity().startActivityForResult(intent, 2020);
    }

    private void addFriendFromHistoryUser(final String userCallNumber) {

        // The add-friend request is sent with null params. Only a 200 status leads to
        // saveUserData, so no local friend rows are written unless the server accepts.
        RequestParams params = null;
        final CallbackHandler callbackHandler = new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {

                if (statusCode == 200) {
                    saveUserData(userCallNumber);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The base handler runs first. Then a 403 or 404 status shows its own toast, and
                // other failure codes add nothing here.
                super.onFailure(statusCode, headers, errorResponse, e);

                if (statusCode == 403) {
                    Utils.showSimpleToast(HistoryFragment.this.getContext(), R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(HistoryFragment.this.getContext(), R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        };

        ApiHelper.getInstance().userAddFriend(userCallNumber, params, callbackHandler);


    }

    /**
     * Runs only if a joined history row exists for the call number. It copies that user into the
     * friend, user and profile-image tables, notifies the user-list and chat fragments, sends the
     * friend request over chat, stores a local message, and opens the chat.
     */
    public void saveUserData(String userCallNumber) {
        HistoryItem item = DBHelper.getInstance().getJoinedHistoryUser(userCallNumber);
        if (item != null) {
            UserInfo historyUser = item.getUserInfo();
            FriendItem newItem = new FriendItem();
            newItem.setModDateGMT(historyUser.getModDateGMT());
            newItem.setFriendStatusCode("NORMAL");
            newItem.setFriendUserCallNumber(userCallNumber);
            newItem.setFriendUser(historyUser);

            // The new friend row starts with status "NORMAL" and the REQ relation ordinal, the
            // same ordinal sendFriendRelationMsg carries below.
            newItem.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());

            // get the profile image from History
            byte[] historyProfileImage = DBHelper.getInstance().getUserProfileImg(userCallNumber);
            if (historyProfileImage != null) {
                // store the profile image to the user profile image table.
                DBHelper.getInstance().insertProfileImg(historyUser.getUserCallNumber(), historyProfileImage);
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("userCallNumber", userCallNumber);
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                // Both fragments receive the same params map, keyed by "userCallNumber". If the
                // fragment is already detached, getActivity returns null and the notices are
                // skipped.
                mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, params);
                mainActivity.sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, params);
            }


            // The message to the other user is built from resources localized to that user's
            // language code and filled with this user's name; the local copy below uses this
            // device's locale and the friend's name.
            String recvMsg = String.format(Utils.getLocalizedResources(getContext(), new Locale(historyUser.getLanguageCode())).getString(R.string.LN_FRIEND_RECV_FRIEND), ArgoConstants.MY_USER_INFO.getUserName());
            sendAddFriendMessage(userCallNumber, recvMsg);

            String sendMsg = String.format(getResources().getString(R.string.LN_FRIEND_SEND_FRIEND), historyUser.getUserName());

            // put user into the User Table
            DBHelper.getInstance().insertUser(historyUser);
            DBHelper.getInstance().insertFriend(newItem);
            // The line is filed under userCallNumber, whatever entry is selected now.
            saveChatMessage(userCallNumber, sendMsg);
            // move to chat activity

            startChatActivity(userCallNumber);
        }

    }

    private void sendAddFriendMessage(String userCallNumber, String message) {

        // The XMPP friend request is sent only when both lookups, the friend relation and the
        // BeCutoutTable entry, return -25535.
        int friendRelation = DBHelper.getInstance().getFriendRelation(userCallNumber);
        int existFriendResult = DBHelper.getInstance().isInserted("BeCutoutTable", userCallNumber);

        if (existFriendResult == -25535 && friendRelation == -25535
                && friendRelation != ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
            ChatXMPP.getInstance()
                    .sendFriendRelationMsg(userCallNumber, message, ArgoConstants.FriendRequestSubType.REQ.ordinal());
        }
    }

    /**
     * save msg to DB
     *
     * @param sendMsg
     */
    private void saveChatMessage(String callNumber, String sendMsg) {

        // The message is appended to the archive every time. The single last-chat row per call
        // number is inserted the first time and updated afterwards, depending on what isInserted
        // returns for LastChatHistory.
        ChatContent chatItem = new ChatContent(false, 10, sendMsg);
        DBHelper.getInstance().saveChatArchive(callNumber, chatItem);
        if (DBHelper.getInstance().isInserted("LastChatHistory", callNumber) == -25535) {
            DBHelper.getInstance().insertLastChat(callNumber, chatItem);
        } else {
            DBHelper.getInstance().updateLastChat(callNumber, chatItem);
        }
    }


    // ask before spending tokens
    private void showUseTokenDialog(String msg) {

        AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
        ad.setCancelable(false);
        ad.setPositiveButton(getString(R.string.LN_CONTINUE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                useToken("P004");
            }
        });
        ad.setNegativeButton(R.string.LN_CANCEL, HistoryUseTokenCancelListener.INSTANCE);
        ad.setMessage(msg);
        ad.create().show();
    }

    static void onUseTokenDialogCancel(DialogInterface dialog, int which) {
    }

    /**
     * delete user
     */
    private synchronized void deleteUser(final int position) {
        CustomLog.e("ARGO", "deleteUser, " + position);
        if (mRecyclerAdapter.getItemCount() != 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    HistoryIconItem item = mRecyclerAdapter.getItem(position);
                    if (item != null) {
                        // The database row is matched by call number and matching time from the
                        // item at the position passed in.
                        DBHelper.getInstance().deleteHistoryUser(item.getUserCallNumber(), item.getMatchingTime());

                    }
                    mRecyclerAdapter.removeItem(currentPosition);
                    mRecyclerAdapter.notifyDataSetChanged();
                    // After a removal the first remaining entry becomes the selection. With none
                    // left, the empty state is shown and both current fields are cleared, so the
                    // chat, report and like handlers no longer see a user.
                    if (mRecyclerAdapter.getItemCount() != 0) {
                        currentPosition = 0;
                        HistoryIconItem updateItem = mRecyclerAdapter.getItem(0);

                        mRecyclerAdapter.setSelected(currentPosition);
                        if (updateItem != null) {
                            updateUI(updateItem.getUserCallNumber(), updateItem.getMatchingTime());
                        }
                    } else {
                        mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
                        currentCallNumber = null;
                        mCurrentUser = null;
                    }

                    isDeleting = false;
                }
            });
        } else {
            mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            isDeleting = false;
        }
    }

    /**
     * report, delete, chat and like button click listener
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.history_report_btn:
                    showReportDialog();
                    break;
                case R.id.history_delete_btn:
                    // The delete confirmation cannot be dismissed by tapping outside; Cancel has
                    // no listener, so it only closes the dialog.
                    AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                    ad.setCancelable(false);
                    ad.setPositiveButton(getString(R.string.LN_DELETE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The guard ignores a second confirmation until the queued deleteUser
                            // Runnable has finished.
                            if (!isDeleting) {
                                isDeleting = true;
                                deleteUser(currentPosition);
                            }

                        }
                    });
                    ad.setNegativeButton(getString(R.string.LN_CANCEL), null);
                    ad.setMessage(getString(R.string.LN_MATCH_DELETE_QUESTION));
                    ad.create().show();
                    break;
                case R.id.history_chat_btn:
                    // When getFriendRelation returns -25535, the chat needs tokens. The cost for
                    // key "P004" is read from the DataCash token-cost map and shown in the prompt.
                    // Any other relation value goes straight to startChatAndAddUser.
                    int friendRelation = DBHelper.getInstance().getFriendRelation(currentCallNumber);
                    if (friendRelation == -25535) {


                        HashMap<String, Integer> tokenCost = (HashMap<String, Integer>) DataCash.getInstance()
                                .get(DataCashKeys.CASH_KEY_TOKEN_COST);

                        int needToken = tokenCost.get("P004");
                        String dialogText = String.format(getString(R.string.LN_MATCH_PAYMENT), needToken);

                        // The confirmation dialog appears only if Utils.checkToken accepts the
                        // needed amount; otherwise nothing more happens in this handler.
                        if (Utils.checkToken(getContext(), needToken)) {
                            showUseTokenDialog(dialogText);
                        }

                    } else {
                        startChatAndAddUser(currentCallNumber);
                    }

                    break;
                case R.id.history_like_btn:
                    // mCurrentUser is null after the last entry has been deleted.
                    if (mCurrentUser != null) {
                        likeItUser(mCurrentUser);
                    }
            }
        }
    };

    /**
     * Spends tokens on the server. On success, it stores the new balance, notifies the call pager,
     * shows a toast and continues with startChatAndAddUser.
     */
    private void useToken(String useCode) {

        RequestParams params = new RequestParams();
        if (useCode != null) {
            params.add("whereUseCode", useCode);
        }

        final CallbackHandler callbackHandler = new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {

                try {

                    JSONArray jsonArray = new JSONArray(new String(rawResponse));
                    String result = jsonArray.getJSONObject(0).getString("result");


                    // Only the text "SUCCESS" continues. Any other result, or a parsing error
                    // caught below, leaves the balance and the chat untouched and only logs.
                    if (result.equals("SUCCESS")) {
                        // The new balance goes into shared preferences under the pref_remain_token
                        // key, and the call pager fragment is then told to refresh its token
                        // display from it.
                        Utils.putSharedPrefInt(HistoryFragment.this.getString(R.string.pref_remain_token)
                                , jsonArray.getJSONObject(0).getInt("tokenBalances"));
                        MainActivity mainActivity = (MainActivity) HistoryFragment.this.getActivity();
                        if (mainActivity != null) {
                            mainActivity.sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
                        }

                        // The toast reads mCurrentUser when the Runnable runs on the main thread,
                        // after this callback has returned.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Utils.showSimpleToast(HistoryFragment.this.getContext(),String.format(HistoryFragment.this.getString(R.string.LN_FRIEND_SEND_FRIEND),mCurrentUser.getUserName()));
                            }
                        });

                        // The chat target is read from currentCallNumber when the response
                        // arrives, not from the value at the time the dialog was shown.
                        startChatAndAddUser(currentCallNumber);
                    }
                } catch (Exception e) {
                    CustomLog.e("ARGO", "Exception : " + e.toString());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                // Status 402 shows the not-enough-cash toast after the base failure handling;
                // other statuses add nothing here.
                if (statusCode == 402) {
                    Utils.showSimpleToast(HistoryFragment.this.getContext(),HistoryFragment.this.getString(R.string.LN_CASH_NEED));
                }
            }
        };

        ApiHelper.getInstance().useToken(params, callbackHandler);

    }

    private void showReportDialog() {

         // The dialog is built for currentCallNumber with the history report type. A report shows
         // a toast right away, before the request is sent, then sends the report and dismisses the
         // dialog.
         mReportDialog = new ReportDialog(getContext(), currentCallNumber, ReportDialog.ReportType.history, new ReportDialog.ReportDialogListener() {

            @Override
            public void onReport(String userCallNumber, String reportCode) {
                Utils.showSimpleToast(getActivity(), R.string.LN_CALL_REPORT_RESULT, Toast.LENGTH_SHORT);
                reportUser(userCallNumber, reportCode);
                mReportDialog.dismiss();
            }
        });
        mReportDialog.show();

        if (mReportDialog != null) {
            // ready() is called after show(), once the dialog is on screen.
            mReportDialog.ready();
        }
    }

    private void reportUser(final String userCallNumber, final String reportType) {
        // An IMPROPER_PHOTO report sends the stored profile picture resized to 720 by 480. If
        // resizing fails, the report still goes out with a null stream; other report codes go out
        // without a picture.
        if (reportType.equals("IMPROPER_PHOTO")) {
            try {

                Utils.resizeImageWithSize(DBHelper.getInstance().getUserProfileImg(userCallNumber),
                        720, 480, new Utils.ImageResizeListener() {
                    @Override
                    public void onComplete(InputStream is) {
                        CustomLog.e("ARGO", "create report image");
                        uploadReportPicture(userCallNumber, reportType, is);

                    }

                    @Override
                    public void onFail() {
                        CustomLog.e("ARGO", "Failed creating report image");
                        uploadReportPicture(userCallNumber, reportType, null);
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            RequestParams params = new RequestParams();
            params.add("reportCode", reportType);

            CallbackHandler callbackHandler = new CallbackHandler(getContext()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = sdf.format(new Date());

                    // On success the report time, formatted as "yyyy-MM-dd HH:mm:ss", is recorded
                    // under the reported call number in the cached report map, which is then put
                    // back under the same key.
                    HashMap<String, String> reportUserList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                    reportUserList.put(userCallNumber, date);

                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportUserList);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    super.onFailure(statusCode, headers, errorResponse, e);
                    // Any failure only shows the retry toast, and the report map is left
                    // unchanged.
                    Utils.showSimpleToast(HistoryFragment.this.getContext(),R.string.LN_RETRY);
                }
            };

            ApiHelper.getInstance().reportUser(userCallNumber, params, callbackHandler, null);
        }
    }

    /**
     * report the user together with the resized profile picture
     */
    public void uploadReportPicture(final String userCallNumber, String reportType, InputStream is) {

        RequestParams params = new RequestParams();
        params.add("reportCode", reportType);

        CallbackHandler callbackHandler = new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = sdf.format(new Date());

                HashMap<String, String> reportUserList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                reportUserList.put(userCallNumber, date);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportUserList);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                Utils.showSimpleToast(HistoryFragment.this.getContext(),R.string.LN_RETRY);
            }
        };

        ApiHelper.getInstance().reportUser(userCallNumber, params, callbackHandler, is);
    }

    @Override
    public void onPauseFragment() {
        // The pager calls these instead of the normal lifecycle, so they call the fragment's own
        // onPause and onResume directly.
        onPause();
    }

    @Override
    public void onResumeFragment() {
        onResume();
    }

    @Override
    public void onMessage(final FragmentMessage msg, final HashMap<String, Object> params) {
        CustomLog.e("ARGO", "onMessage : " + msg.name());

        // Messages for a fragment that is not attached are ignored, so the lookups below never run
        // against a missing view.
        if (!isAdded()) return;

        if (msg == FragmentMessage.HISTORY_INSERTED) {

            // Insert and profile-update work is posted to the main thread, since the sender may be
            // on another thread. The call number is read from the params map under
            // "userCallNumber".
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    insertCallHistory((String) params.get("userCallNumber"));
                }
            });

        } else if (msg == FragmentMessage.HISTORY_PROFILE_UPDATE) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateCallHistory((String) params.get("userCallNumber"));
                }
            });

        } else if (msg == FragmentMessage.DELETE_ALL_HISTORY) {
            // The clear-all case runs on the calling thread without posting. It replaces dataList
            // with an empty list and builds a new adapter for it before showing the empty state.
            dataList = new ArrayList<>();
            initHistoryRecyclerView();
            mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.history_list_container).setVisibility(View.GONE);
        }

    }

    /**
     * The new entry is put at index 0, selected, and shown in the panel; if the history row cannot
     * be read, nothing changes.
     */
    private void insertCallHistory(String userCallNumber) {
        CustomLog.e("ARGO", "historyInserted, " + userCallNumber);
        HistoryItem item = DBHelper.getInstance().getJoinedHistoryUser(userCallNumber);
        if (item != null) {
            String matchingTime = item.getMatchingTime();
            dataList.add(0, new HistoryIconItem(userCallNumber, matchingTime, item.getUserInfo().getGenderCode()));
            currentPosition = 0;
            mRecyclerAdapter.setSelected(0);
            mRecyclerAdapter.notifyDataSetChanged();

            updateUI(userCallNumber, matchingTime);
        }
    }

    private void updateCallHistory(String userCallNumber) {
        CustomLog.e("ARGO", "historyUpdated, " + userCallNumber);
        HistoryItem item = DBHelper.getInstance().getJoinedHistoryUser(userCallNumber);
        if (item != null) {
            String matchingTime = item.getMatchingTime();
            // The strip is redrawn only when the updated user is the first entry, but the panel is
            // always switched to that user, which also makes them the current selection.
            if (dataList.size() != 0) {
                HistoryIconItem iconItem = dataList.get(0);
                if (iconItem.getUserCallNumber().equals(userCallNumber)) {
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            }

            updateUI(userCallNumber, matchingTime);
        }
    }

    private void likeItUser(final UserInfo user) {
        // The toast appears as soon as the request is sent, before the server answers.
        Utils.showSimpleToast(getContext(), R.string.LN_CALL_SEND_LIKEIT, 0);
        ApiHelper.getInstance().likeItUser(user.getUserCallNumber(), new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {

                // All local updates and the XMPP notice depend on a non-null like count. Text that
                // does not parse counts as 0, so "7" becomes "8" and "abc" becomes "1".
                if (user.getLikeItCount() != null) {
                    int likeCount = 0;
                    try {
                        likeCount = Integer.parseInt(user.getLikeItCount());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    user.setLikeItCount(Integer.toString(likeCount + 1));
                    // The user row is updated only when isInserted on UserTable returns 25535.
                    if (DBHelper.getInstance().isInserted("UserTable", user.getUserCallNumber()) == 25535) {
                        DBHelper.getInstance().updateUser(user.getUserCallNumber(), user);
                    }
                    LikeItModel item = new LikeItModel();
                    item.setReceiver(user.getUserCallNumber());
                    item.setSender(ArgoConstants.MY_CALL_NUMBER);
                    // Each like is recorded as a single like from this user's call number to the
                    // receiver.
                    item.setLikeItCount(1);
                    DBHelper.getInstance().updateUserLikeCount(item);

                    ChatXMPP.getInstance().sendLikeItMsg(user.getUserCallNumber());
                    CustomLog.v(TAG, "historyFragment like it User, " + user.getUserCallNumber());

                    Message message = new Message();
                    message.what = LIKE_CHANGED;
                    mHandler.sendMessage(message);

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending Runnable and Message, so queued deletes, inserts,
        // toasts and like messages do not run after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
