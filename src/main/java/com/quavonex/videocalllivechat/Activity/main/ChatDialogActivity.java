/*
 * Runs a one-to-one chat screen for the contact whose call number arrives in the launching intent.
 * It loads that contact from DBHelper, pages stored messages into a ChattingAdapter-backed list,
 * and sends text, images and files through ChatXMPP and the upload helper. Incoming messages,
 * saved outgoing text and finished images reach the list through mHandler, which appends them on
 * the handler's thread, whether they come from the MainActivity chatting listener, from
 * saveChatMessage or from the background image thread. Outgoing text may pass through a
 * translation request first, and outgoing pictures are resized, rotated, saved, archived and then
 * uploaded. initComponent must run before onPostCreate loads the archive and attaches the scroll
 * listener that fetches older pages.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.AdHelper.AdsUtils;
import com.quavonex.videocalllivechat.Adapter.ChattingAdapter;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Async.FileTransferHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.ChatItemControlDialog;
import com.quavonex.videocalllivechat.Dialog.FullImageDialog;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.FlagData;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.MediaStoreCopyUtil;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatDialogActivity extends BaseActivity {
    private static final String TAG = "ChatDialogActivity";

    /**
     * Number of rows read by the first archive query. It also seeds totalChatCount, and onScroll
     * requests twice that value for the next older page.
     */
    private static final int FIRST_CHAT_LOAD_SIZE = 50;

    /**
     * Request codes for the two picker activities; onActivityResult switches on them.
     */
    private static final int REQUEST_SELECT_PICTURE = 1001;
    private static final int REQUEST_SELECT_FILE = 1002;
    /**
     * Permission request codes; onRequestPermissionsResult reopens the matching picker when the
     * permission is granted.
     */
    private static final int REQUEST_SELECT_PICTURE_PERMISSION = 1011;
    private static final int REQUEST_SELECT_FILE_PERMISSION = 1012;
    /**
     * Message.what codes handled by mHandler: UPDATE_CHAT_UI carries a ChatContent in obj, and
     * IMAGE_ROTATE_JOB_DONE carries the saved image path as a String.
     */
    private static final int UPDATE_CHAT_UI = 100;
    private static final int IMAGE_ROTATE_JOB_DONE = 101;

    public UserInfo userInfo;
    /**
     * Set while onScroll loads an older page, so further onScroll calls near the top do not start
     * a second load before the first has finished.
     */
    public boolean isScrolling;
    /**
     * Drives the next page size in onScroll, which asks for twice this value. It is 50 after the
     * first non-empty load and the adapter's count after each older page.
     */
    public int totalChatCount;
    public ChattingAdapter mChatAdapter;
    public ListView mChatListView;
    public EditText mEditText;
    public DrawerLayout mDrawerLayout;
    /**
     * Contact's call number, read from the "userCallNumber" intent extra; every DB query and
     * network send in this class keys on it.
     */
    public String mUserCallNumber;
    /**
     * Held while onScroll reads a page from the database and inserts it into the adapter.
     */
    public final Object threadLock = new Object();
    /**
     * Mirrors the translate switch; checkTranslate only calls translateMessage when it is true.
     */
    private boolean isTranslateChecked;
    /**
     * Computed once in initComponent: true when DBHelper.isInserted for BeCutoutTable returns
     * anything other than -25535. While true, text is archived but not sent, and picked files are
     * refused.
     */
    private boolean isBeCutout;
    /**
     * Recomputed from the friend relation before each send. When the relation is RES_IGNORE, typed
     * text is still archived locally but not sent, and files are refused.
     */
    private boolean isResIgnore;
    /**
     * Initial state of the alarm switch, read from the friend record's alarm string.
     */
    private boolean isAlarmOn;
    private ActionBarDrawerToggle mDrawerToggle;
    private InputMethodManager inputMethodManager;
    /**
     * Registered with MainActivity in initComponent. It drops events for other call numbers and
     * posts the rest to mHandler, so the adapter only changes on the handler's thread, whichever
     * thread calls the listener. Received items are built with true as the first ChatContent
     * argument, while items sent from here use false.
     */
    private final MainActivity.ChattingListener chattingListener = new MainActivity.ChattingListener() {
        @Override
        public void recvChatMsg(String userCallNumber, String message) {
            if (userCallNumber.equals(mUserCallNumber)) {
                Message chatUiMessage = new Message();
                chatUiMessage.what = UPDATE_CHAT_UI;
                // Received text uses type 10, the same type saveChatMessage uses for outgoing
                // text.
                chatUiMessage.obj = new ChatContent(true, 10, message);
                mHandler.sendMessage(chatUiMessage);
            }
        }

        @Override
        public void recvFile(String userCallNumber, String fileName, int contentTypeCode) {
            if (userCallNumber.equals(mUserCallNumber)) {
                Message chatUiMessage = new Message();
                chatUiMessage.what = UPDATE_CHAT_UI;
                // Files keep the type code supplied by the caller rather than a fixed type.
                chatUiMessage.obj = new ChatContent(true, contentTypeCode, fileName);
                mHandler.sendMessage(chatUiMessage);
            }
        }

        @Override
        public String getUserCallNumber() {
            return mUserCallNumber;
        }
    };
    /**
     * Registered in initBroadCastReciver and unregistered in onDestroy. For
     * ACTION_CLOSE_SYSTEM_DIALOGS it reads the "reason" extra and logs it.
     */
    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {

        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        CustomLog.e(TAG, "receive action:" + action + ",reason:" + reason);

                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            // HOME KEY
                        } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                            // RECENT BUTTON
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any check the base class makes during its own
        // onCreate already sees true.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens and resizes the window when it appears,
        // so the input row stays above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
        setContentView(R.layout.dialog_activity_chat);
        CustomLog.e("ARGO", "chat Start");

        // initComponent can finish the activity early, but initBroadCastReciver still runs
        // afterwards, so the onDestroy unregister always has a registration to match.
        initComponent();
        initBroadCastReciver();
    }

    /**
     * Builds the screen from the stored contact: it resolves the user, wires the adapter
     * callbacks, header, input, drawer and switches, and shows the friend-request banner. When
     * either the user or the friend record is missing, it shows a toast, calls onBackPressed and
     * returns, leaving the later views unwired.
     */
    private void initComponent() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Creates the DB singleton if this activity is the first to need it, since every step
        // below reads through DBHelper.getInstance().
        if (null == DBHelper.getInstance()) {
            DBHelper.setInstance(this);
        }

        Intent intent = getIntent();
        mUserCallNumber = intent.getStringExtra("userCallNumber");

        userInfo = DBHelper.getInstance().getUser(mUserCallNumber);
        // A call number with no stored user closes the screen at once. onBackPressed tolerates the
        // adapter still being null at this point.
        if (null == userInfo) {
            Utils.showSimpleToast(this, R.string.LN_FRIEND_FAIL_ADD);
            onBackPressed();
            return;
        }

        CustomLog.e("ARGO", "ChatDialog initComponent : " + mUserCallNumber + " , " + userInfo.toString());

        mChatAdapter = new ChattingAdapter(this, userInfo.getUserNameWithAppType(), android.R.layout.simple_list_item_1);

        mChatAdapter.setChatItemListener(new ChattingAdapter.ChatItemListener() {
            @Override
            public void showFullImg(String fileName, boolean sent) {
                // The full-screen viewer opens the file by name from the download image folder,
                // which is also where rotateImage writes sent pictures.
                FullImageDialog dialog = new FullImageDialog(ChatDialogActivity.this, android.R.style.Theme);

                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

                if (sent)
                    dialog.setFileName(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + fileName);
                else
                    dialog.setFileName(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + fileName);
                dialog.show();

            }

            @Override
            public void onImageExpired() {
                // The toast is posted through mHandler, so it shows on the handler's thread
                // whatever thread the adapter reports from.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_CHAT_EXPIRE_FILE);
                    }
                });
            }

            @Override
            public void onDelete(final int position) {
                // Opens a confirm dialog. The deletion below runs only when the dialog's onDelete
                // fires, and it reads the item at the position captured when the row asked for
                // deletion.
                ChatItemControlDialog controlDialog = new ChatItemControlDialog(ChatDialogActivity.this,
                        new ChatItemControlDialog.CustomListDialogListener() {

                            @Override
                            public void onDelete() {
                                ChatContent content = mChatAdapter.getItem(position);
                                int type = content.getType();
                                String time = content.getTime();

                                // Types 10, 11 and 14 are the ones this class creates for text,
                                // sent images and files, and they are removed with deleteChatItem.
                                // Any other type goes through deleteDirectCallItem. Both deletes
                                // match the row by its time string.
                                boolean isDirectCall = type != 10 && type != 14 && type != 11;
                                boolean isLastMessage = (position == mChatAdapter.getCount() - 1);

                                CustomLog.i(TAG, "onDelete : " + isDirectCall + " , " + isLastMessage + " , " + time);
                                if (isDirectCall) {
                                    DBHelper.getInstance().deleteDirectCallItem(mUserCallNumber, time);
                                } else {
                                    DBHelper.getInstance().deleteChatItem(mUserCallNumber, time);
                                }

                                // Deleting the newest item must also refresh the stored last-chat
                                // entry. At position 0 the list held only this item, so the entry
                                // is deleted. Otherwise the previous item becomes the last chat;
                                // for example, deleting position 5 of 6 stores position 4.
                                if (isLastMessage) {
                                    if (position == 0) {
                                        DBHelper.getInstance().deleteLastChat(mUserCallNumber);
                                    } else {
                                        ChatContent preContent = mChatAdapter.getItem(position - 1);
                                        DBHelper.getInstance().updateLastChat(mUserCallNumber, preContent);
                                    }
                                }

                                // The adapter row is removed last, so the positions used above
                                // still point at the right items.
                                mChatAdapter.remove(content);
                            }
                        });
                controlDialog.show();


            }

        });
        mChatListView = (ListView) findViewById(R.id.chat_listview);
        mChatListView.setAdapter(mChatAdapter);
        // Any touch on the list hides the keyboard. Returning false leaves the event to the list,
        // so scrolling and item taps still work.
        mChatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        TextView nameTextView = (TextView) findViewById(R.id.chat_profile_user_name);

        // Team conversations show the fixed team name and hide the country row instead of using
        // the stored user name.
        if (ArgoConstants.isArgoTeam(userInfo.getUserCallNumber())) {
            nameTextView.setText(getString(R.string.team_name));
            findViewById(R.id.country_layer).setVisibility(View.GONE);
        } else {
            nameTextView.setText(userInfo.getUserNameWithAppType());
        }

        findViewById(R.id.chat_title_menu).setOnClickListener(onClickListener);
        findViewById(R.id.chat_title_back).setOnClickListener(onClickListener);

        findViewById(R.id.chat_profile_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChatDialogActivity.this, UserProfileDialogActivity.class);
                intent.putExtra("userCallNumber", mUserCallNumber);
                intent.putExtra("isChat", true);
                // The profile intent is handed to the AdsUtils helper instead of being started
                // directly here.
                AdsUtils.AdMost_Interstitial(ChatDialogActivity.this, intent);
            }
        });

        RadiusImageView profileImageImageView = (RadiusImageView) findViewById(R.id.chat_profile_user_image);
        // Uses the stored thumbnail bytes when there are any; null or empty data falls back to the
        // default drawable for the contact's gender code.
        byte[] imgData = DBHelper.getInstance().getUserThumbImg(mUserCallNumber);
        if (null == imgData || imgData.length == 0) {
            profileImageImageView.setImageDrawable(getResources().getDrawable(GlobalApplication.getDefaultProfileResId(userInfo.getGenderCode())));
        } else {
            profileImageImageView.setImageBitmap(Utils.createThumbnail(imgData));
        }

        ImageView countryImageView = (ImageView) findViewById(R.id.chat_profile_country_image);
        // The flag drawable is looked up through FlagData by the stored country code and loaded
        // into the header with Glide.
        int countryDrawableId = FlagData.valueOf(userInfo.getCountryCode()).getDrawableId();
        Glide.with(this).load(countryDrawableId).fitCenter().into(countryImageView);

        findViewById(R.id.send_content_image).setOnClickListener(onClickListener);
        // The file button is hidden, so the attachment menu offers only the image picker.
        findViewById(R.id.send_content_file).setVisibility(View.GONE);

        mEditText = (EditText) findViewById(R.id.chat_edit_text);
        findViewById(R.id.btn_send_message).setOnClickListener(onClickListener);
        findViewById(R.id.bound_content_send).setOnClickListener(onClickListener);

        if (DBHelper.getInstance().isInserted("BeCutoutTable", mUserCallNumber) != -25535) {
            isBeCutout = true;
        }

        // Shows the contact's local time once, formatted HH:mm in their stored time zone, and does
        // not update it while the screen stays open. TimeZone.getTimeZone returns GMT for an ID it
        // does not recognise.
        Date currentDate = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(userInfo.getTimezone()));
        String currentTime = simpleDateFormat.format(currentDate);
        TextView currentTimeTextView = (TextView) findViewById(R.id.chat_profile_current_time);
        currentTimeTextView.setText(currentTime);

        // From here on, MainActivity can deliver this contact's messages and files to
        // chattingListener.
        MainActivity.addChattingListener(chattingListener);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Disables the input field while the drawer is open and enables it again when the drawer
        // closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_open, R.string.navigation_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mEditText.setEnabled(true);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mEditText.setEnabled(false);
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.slide_menu_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.slide_menu_back_btn).setOnClickListener(onClickListener);
        findViewById(R.id.slide_menu_back_with_cutout).setOnClickListener(onClickListener);

        // In team conversations the drawer exit actions are hidden. Typing and sending are enabled
        // only when the call number equals the literal compared below.
        if (ArgoConstants.isArgoTeam(mUserCallNumber)) {
            findViewById(R.id.slide_menu_back_btn).setVisibility(View.GONE);
            findViewById(R.id.slide_menu_back_with_cutout).setVisibility(View.GONE);

            boolean inputEnabled = userInfo.getUserCallNumber().equals("YYYYYYYY");

            findViewById(R.id.chat_edit_text).setEnabled(inputEnabled);
            findViewById(R.id.btn_send_message).setEnabled(inputEnabled);

        }

        Switch translateSwitch = (Switch) findViewById(R.id.translate_switch);
        // The listener is attached before the block below, so setChecked(true) there also sets
        // isTranslateChecked.
        translateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isTranslateChecked = b;
            }
        });

        try {
            // Translation is switched off and locked when the contact has no language code or
            // shares ArgoConstants.LANGUAGE_CODE. Otherwise it starts switched on.
            if (null == userInfo.getLanguageCode() || ArgoConstants.LANGUAGE_CODE.equals(userInfo.getLanguageCode())) {
                findViewById(R.id.translate_switch).setEnabled(false);
                isTranslateChecked = false;
            } else {
                translateSwitch.setEnabled(true);
                translateSwitch.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FriendItem item = DBHelper.getInstance().getFriendUser(mUserCallNumber);
        if (null == item) {
            Utils.showSimpleToast(this, R.string.LN_FRIEND_FAIL_ADD);
            onBackPressed();
            return;
        }
        // The accept/decline banner appears only for a received request (RECV) from a non-team
        // contact; its text joins the formatted request line and the accept prompt.
        if (item.getRelationStatus() == ArgoConstants.FriendRequestSubType.RECV.ordinal() && !ArgoConstants.isArgoTeam(userInfo.getUserCallNumber())) {
            String txtTmp = String.format(getString(R.string.LN_FRIEND_RECV_FRIEND), userInfo.getUserName());
            txtTmp += " " + getString(R.string.LN_FRIEND_ACCEPT);
            ((TextView) findViewById(R.id.chat_addfriend_text)).setText(txtTmp);
            findViewById(R.id.chat_addfriend_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);
        }

        Switch alarmSwitch = (Switch) findViewById(R.id.alarm_switch);
        alarmSwitch.setOnClickListener(onClickListener);

        // Only the exact strings "true" and "false" change isAlarmOn; any other value keeps the
        // field's default of false.
        if (item.getAlarm().equals("true")) {
            isAlarmOn = true;
        } else if (item.getAlarm().equals("false")) {
            isAlarmOn = false;
        }

        alarmSwitch.setChecked(isAlarmOn);

        // The relation is read again at tap time. If it is no longer RECV, a fresh friend request
        // is sent through userAddFriend; otherwise the pending request is accepted.
        findViewById(R.id.chat_approval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);
                if (DBHelper.getInstance().getFriendRelation(mUserCallNumber) != ArgoConstants.FriendRequestSubType.RECV.ordinal()) {
                    userAddFriend();
                } else {
                    addRequestApproval();
                }
            }
        });
        // Hides the banner and declines the pending request through the server.
        findViewById(R.id.chat_disapproval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);
                addRequestDisapproval();
            }
        });
    }

    /**
     * Hides the keyboard and returns false, so the touch is not consumed and still reaches the
     * view.
     */
    public boolean onTouchHideKeyboard(View view, MotionEvent event) {
        hideKeyboard();
        return false;
    }

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS until onDestroy unregisters the receiver.
     */
    private void initBroadCastReciver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mBroadCastReceiver, iFilter);
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loadChatArchive();
        mChatListView.setOnScrollListener(onScrollListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration and menu events to the drawer toggle so it stays in step with the
        // drawer.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Reads up to FIRST_CHAT_LOAD_SIZE rows from offset 0 and appends them in the order returned.
     * Types 15 and 16 get their text replaced with the localized direct-call cancel and reject
     * strings. It then scrolls to the end and tells the chat fragment that this conversation is
     * open.
     */
    private void loadChatArchive() {
        ArrayList<ChatContent> chattingContentList = DBHelper.getInstance().loadChatArchiveLimited(0, FIRST_CHAT_LOAD_SIZE, mUserCallNumber);
        if (chattingContentList != null && !chattingContentList.isEmpty()) {
            for (ChatContent content : chattingContentList) {
                if (content.getType() == 15) {
                    content.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL));
                } else if (content.getType() == 16) {
                    content.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
                }
                mChatAdapter.add(content);
            }
            // Set to the page size, not to the number of rows returned. With 12 stored rows it is
            // still 50, so the first older-page query asks for 100 rows.
            totalChatCount = FIRST_CHAT_LOAD_SIZE;
        }
        CustomLog.d(TAG, "setSelection 3");
        // Selecting the count, one past the last index, scrolls the list to its bottom.
        mChatListView.setSelection(mChatAdapter.getCount());

        MainActivity mainActivity = MainActivity.getThis();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("userCallNumber", mUserCallNumber);
        if (mainActivity != null) {
            mainActivity.sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.OPEN_CHAT, hashMap);
        }
    }

    /**
     * Created during field initialization, so it uses the looper of the thread that constructs the
     * activity. Returning false lets Handler's own handleMessage run after the callback.
     */
    public final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case UPDATE_CHAT_UI: {
                    ChatContent chatContent = (ChatContent) message.obj;
                    CustomLog.e("ARGO", "UPDATE_CHAT_UI, " + chatContent.getMsg());
                    // Appends the item, refreshes the list and jumps to the bottom so the newest
                    // message is visible.
                    mChatAdapter.add(chatContent);
                    mChatAdapter.notifyDataSetChanged();
                    CustomLog.d(TAG, "setSelection 2");
                    mChatListView.setSelection(mChatAdapter.getCount());
                }
                break;
                case IMAGE_ROTATE_JOB_DONE: {
                    String resultFilePath = (String) message.obj;
                    // Keeps only the name after the last separator; for example, a path ending in
                    // "/img/a.jpg" gives "a.jpg".
                    int index = resultFilePath.lastIndexOf(File.separator);
                    String resultFileName = resultFilePath.substring(index + 1);
                    CustomLog.d(TAG, "IMAGE_ROTATE_JOB_DONE , " + resultFilePath);

                    // The list and archive store only the file name, which showFullImg resolves
                    // against the download image folder. The upload below uses the full path.
                    final ChatContent content = new ChatContent(false, 11, resultFileName);

                    mChatAdapter.add(content);
                    mChatAdapter.notifyDataSetChanged();
                    CustomLog.d(TAG, "setSelection 5");
                    mChatListView.setSelection(mChatAdapter.getCount());

                    DBHelper.getInstance().saveChatArchive(mUserCallNumber, content);

                    // Inserts the last-chat entry when isInserted returns -25535 for
                    // LastChatHistory and updates it otherwise. saveChatMessage and the file
                    // branch of onActivityResult use the same rule.
                    if (DBHelper.getInstance().isInserted("LastChatHistory", mUserCallNumber) == -25535) {
                        DBHelper.getInstance().insertLastChat(mUserCallNumber, content);
                    } else {
                        DBHelper.getInstance().updateLastChat(mUserCallNumber, content);
                    }

                    // The image is already shown and archived before the upload starts;
                    // sendFileMessage only reports upload failure with a toast.
                    sendFileMessage(mUserCallNumber, resultFilePath, ArgoConstants.TransFileSubType.TRANS_TYPE_IMAGE.ordinal());
                }
                break;
            }

            return false;
        }
    });

    /**
     * Runs on a new thread. It decodes the picked image, shrinks images above about a million
     * pixels, applies the EXIF rotation, and writes the result as JPEG into the download image
     * folder under the original file name. It then posts IMAGE_ROTATE_JOB_DONE with the saved
     * path. If decoding returns null, it stops without posting anything.
     */
    private void rotateImage(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap resultBitmap, bitmap;
                int[] bitmapSize = Utils.getBitmapSize(path);
                int picWidth = bitmapSize[0];
                int picHeight = bitmapSize[1];
                // This is a pixel count, not a byte size; the limit is 1,024,000 pixels.
                int fileSize = picWidth * picHeight;
                float picResultWidth, picResultHeight;
                int MAX_FILE_SIZE = 1024 * 1000;
                if (fileSize > MAX_FILE_SIZE) {
                    CustomLog.e(TAG, "리사이즈 하고 보냄");
                    // Scales both sides by the square root of the pixel ratio, which keeps the
                    // aspect ratio. For 4000x3000 = 12,000,000 px, the ratio is about 0.0853 and
                    // its root about 0.2921, giving a target of about 1168x876.
                    float ratio = (float) MAX_FILE_SIZE / fileSize;
                    picResultWidth = picWidth * (float) Math.sqrt(ratio);
                    picResultHeight = picHeight * (float) Math.sqrt(ratio);

                    // In that example both ratios round to 3. BitmapFactory rounds inSampleSize
                    // down to a power of two, so the image decodes at 2000x1500 before any final
                    // scaling.
                    int heightRatio = Math.round((float) picHeight / picResultHeight);
                    int widthRatio = Math.round((float) picWidth / picResultWidth);
                    int inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = inSampleSize;
                    options.inPurgeable = true;
                    options.inDither = true;

                    bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap == null) {
                        return;
                    }

                    int degree = Utils.getExifOrientation(path);
                    // With an EXIF rotation, the subsampled bitmap is rotated about its centre at
                    // its decoded size. Without one, it is scaled to the exact target, for example
                    // 1168x876.
                    if (degree != 0) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                        resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    } else {
                        resultBitmap = Bitmap.createScaledBitmap(bitmap, (int) picResultWidth, (int) picResultHeight, true);
                    }
                } else {
                    // Images at or under the limit, for example 1000x1000 = 1,000,000 px, decode
                    // at full size and are only rotated when EXIF reports an angle.
                    bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap == null) {
                        return;
                    }
                    int degree = Utils.getExifOrientation(path);
                    if (degree != 0) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                        resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    } else {
                        resultBitmap = bitmap;
                    }
                }

                // The output keeps the picked file's name inside the download image folder. mkdirs
                // creates the folder when it is missing, and a failure is only logged.
                String lastFileName = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
                File fileCacheItem = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
                if (!fileCacheItem.exists()) {
                    if (fileCacheItem.mkdirs()) {
                        CustomLog.e(TAG, "폴더 생성 성공");
                    } else {
                        CustomLog.e(TAG, "폴더 생성 실패");
                    }
                }
                String resultFilePath = ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + lastFileName;
                Utils.saveImage(resultFilePath, resultBitmap, Bitmap.CompressFormat.JPEG);
                bitmap.recycle();
                resultBitmap.recycle();

                // Hands the saved path back to the handler's thread, where the image is added to
                // the list, archived and uploaded.
                Message postMessage = new Message();
                postMessage.what = IMAGE_ROTATE_JOB_DONE;
                postMessage.obj = resultFilePath;
                mHandler.sendMessage(postMessage);
            }
        }).start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            try {
                File selectedFile = new File(MediaStoreCopyUtil.copyMediaImage(this, data.getData()).getPath());
                String filePath = selectedFile.getPath();

                // The relation is read fresh here rather than trusting isResIgnore from an earlier
                // send.
                int myRelation = DBHelper.getInstance().getFriendRelation(mUserCallNumber);
                isResIgnore = myRelation == ArgoConstants.FriendRequestSubType.RES_IGNORE.ordinal();

                switch (requestCode) {
                    case REQUEST_SELECT_PICTURE:
                        // A picture is sent only when the contact is not cut out, the relation is
                        // not RES_IGNORE, and it is ACCEPT or RES_ACCEPT. Every branch closes the
                        // attachment menu afterwards.
                        if (isBeCutout || isResIgnore) {
                            Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_SEND_FILE);
                        } else if (myRelation == ArgoConstants.FriendRequestSubType.ACCEPT.ordinal() || myRelation == ArgoConstants.FriendRequestSubType.RES_ACCEPT.ordinal()) {
                            rotateImage(filePath);
                        } else {
                            Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_SEND_FILE);
                        }
                        toggleSubMenu();
                        break;
                    case REQUEST_SELECT_FILE:
                        if (isBeCutout || isResIgnore) {
                            Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_SEND_FILE);
                        } else if (myRelation == ArgoConstants.FriendRequestSubType.ACCEPT.ordinal() || myRelation == ArgoConstants.FriendRequestSubType.RES_ACCEPT.ordinal()) {

                            int fileIndex = filePath.lastIndexOf(File.separator);
                            CustomLog.e("ARGO", "File name : " + filePath.substring(fileIndex + 1, filePath.length()) + " , path : " + filePath);

                            // Unlike sent images, a file item stores its full path, and it is
                            // added to the adapter directly rather than through mHandler.
                            final ChatContent fileContent = new ChatContent(false, 14, filePath);
                            mChatAdapter.add(fileContent);

                            DBHelper.getInstance().saveChatArchive(mUserCallNumber, fileContent);

                            if (DBHelper.getInstance().isInserted("LastChatHistory", mUserCallNumber) == -25535) {
                                DBHelper.getInstance().insertLastChat(mUserCallNumber, fileContent);
                            } else {
                                DBHelper.getInstance().updateLastChat(mUserCallNumber, fileContent);
                            }

                            sendFileMessage(mUserCallNumber, filePath, ArgoConstants.TransFileSubType.TRANS_TYPE_FILE.ordinal());
                        } else {
                            Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_SEND_FILE);
                        }
                        toggleSubMenu();
                        break;

                }
            } catch (IOException e) {
                e.printStackTrace();
                Utils.showSimpleToast(this, "Cannot retrieve selected image");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SELECT_PICTURE_PERMISSION:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery();
                }
                break;
            case REQUEST_SELECT_FILE_PERMISSION:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromStorage();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void pickFromGallery() {
        //Check if storage permissions are given
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    "Storage read permission is needed to pick files.", REQUEST_SELECT_PICTURE_PERMISSION);
        } else {
            //Create an intent with action as ACTION_GET_CONTENT
            Intent intent = new Intent();
            //Sets the type as image/*. This ensures only components of type image are selected
            intent.setType("image/*");
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the chooser to content that can be
            // opened as a stream, which the copy in onActivityResult needs.
            intent.setAction(android.content.Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Launching the Intent
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_PICTURE);

        }
    }

    public void pickFromStorage() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    "Storage read permission is needed to pick files.", REQUEST_SELECT_FILE_PERMISSION);
        } else {
            Intent chooseFile;
            Intent intent;
            chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFile.setType("*/*");
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_LOCAL_ONLY asks pickers to offer only content already on the device.
            chooseFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent = Intent.createChooser(chooseFile, "Select a file");
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        }
    }

    /* Show user a rationale dialog for why this permission is needed and then ask for this permission again
     */

    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // When the system says a rationale should be shown, the request is made only after the
        // user confirms the dialog. Otherwise it is requested directly with the same request code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog("Permission needed", rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ChatDialogActivity.this, new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.LN_CONFIRM), null, getString(R.string.LN_CANCEL));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Builds and shows a two-button dialog; a null listener leaves that button to simply close it.
     */
    private void showAlertDialog(String title, String msg, DialogInterface.OnClickListener onPositiveButtonClickListener, String positiveText, DialogInterface.OnClickListener onNegativeButtonClickListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatDialogActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends a new friend request for this contact. On success it marks the relation ACCEPT and the
     * friend status NORMAL, sends an acceptance notice, and asks the user list fragment to add the
     * contact.
     */
    private void userAddFriend() {
        CustomLog.d("ARGO", "userAddFriend CALL");

        ApiHelper.getInstance().userAddFriend(userInfo.getUserCallNumber(), null, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DBHelper.getInstance().updateFriendRelation(mUserCallNumber, ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
                FriendItem item = DBHelper.getInstance().getFriendUser(mUserCallNumber);
                item.setFriendStatusCode("NORMAL");
                DBHelper.getInstance().updateFriendUser(item);

                // The notice is formatted from resources in the contact's own language, so they
                // read it in that language, and it is filled with this user's name.
                Resources resources = Utils.getLocalizedResources(ChatDialogActivity.this, new Locale(userInfo.getLanguageCode()));
                String localizeMessage = resources.getString(R.string.LN_FRIEND_RECV_ACCEPT);
                String serverMessage = String.format(localizeMessage, ArgoConstants.MY_USER_INFO.getUserName());

                sendFriendRelationMessage(mUserCallNumber, serverMessage, ArgoConstants.FriendRequestSubType.ACCEPT);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("userCallNumber", mUserCallNumber);
                MainActivity mainActivity = MainActivity.getThis();
                if (mainActivity != null) {
                    mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, hashMap);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Only 403 and 404 get specific toasts; other failures rely on the base
                // CallbackHandler.onFailure.
                if (statusCode == 403) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * Accepts the contact's pending request. The success path matches userAddFriend: the local
     * relation becomes ACCEPT, the notice is sent, and the user list is told to add the contact.
     */
    private void addRequestApproval() {
        RequestParams params = new RequestParams();
        // The server receives the enum constant's name, while the local database stores its
        // ordinal.
        params.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.ACCEPT.name());
        ApiHelper.getInstance().responseAddFriend(mUserCallNumber, params, new CallbackHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");

                DBHelper.getInstance().updateFriendRelation(mUserCallNumber, ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
                FriendItem item = DBHelper.getInstance().getFriendUser(mUserCallNumber);
                item.setFriendStatusCode("NORMAL");
                DBHelper.getInstance().updateFriendUser(item);

                Resources resources = Utils.getLocalizedResources(ChatDialogActivity.this, new Locale(userInfo.getLanguageCode()));
                String localizeMessage = resources.getString(R.string.LN_FRIEND_RECV_ACCEPT);
                String serverMessage = String.format(localizeMessage, ArgoConstants.MY_USER_INFO.getUserName());

                sendFriendRelationMessage(mUserCallNumber, serverMessage, ArgoConstants.FriendRequestSubType.ACCEPT);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("userCallNumber", mUserCallNumber);
                MainActivity mainActivity = MainActivity.getThis();
                if (mainActivity != null) {
                    mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, hashMap);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 403) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * Declines the pending request. On success the local relation becomes IGNORE and a relation
     * message with empty text is sent, which also archives the local reject line.
     */
    private void addRequestDisapproval() {
        RequestParams params = new RequestParams();
        params.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.IGNORE.name());
        ApiHelper.getInstance().responseAddFriend(mUserCallNumber, params, new CallbackHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");
                DBHelper.getInstance().updateFriendRelation(mUserCallNumber, ArgoConstants.FriendRequestSubType.IGNORE.ordinal());

                sendFriendRelationMessage(mUserCallNumber, "", ArgoConstants.FriendRequestSubType.IGNORE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 403) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    private void checkTranslate(String message) {
        // Sends untranslated unless this user has a language code, it differs from the contact's,
        // and the switch is on. For example, codes "ko" and "en" with the switch on go through
        // translateMessage. If reading this user's code throws, the text is sent as is.
        String myCode = null;
        String userCode = null;
        try {
            myCode = ArgoConstants.MY_USER_INFO.getLanguageCode();
        } catch (Exception e) {
            e.printStackTrace();
            sendChatMessage(mUserCallNumber, message);
            return;
        }

        try {
            // If reading the contact's code throws, userCode stays null, which never equals
            // myCode.
            userCode = userInfo.getLanguageCode();
        } catch (Exception e) {
        }

        if (null == myCode || myCode.equals(userCode) || !isTranslateChecked) {
            sendChatMessage(mUserCallNumber, message);
        } else {
            translateMessage(message, userCode);
        }
    }

    /**
     * Archives the text as an outgoing type-10 item, updates the last-chat entry, and posts
     * UPDATE_CHAT_UI so the list changes on the handler's thread. It is used both for typed text
     * and for the local friend-relation notices.
     */
    private void saveChatMessage(String message) {
        ChatContent content = new ChatContent(false, 10, message);
        DBHelper.getInstance().saveChatArchive(mUserCallNumber, content);

        if (DBHelper.getInstance().isInserted("LastChatHistory", mUserCallNumber) == -25535) {
            DBHelper.getInstance().insertLastChat(mUserCallNumber, content);
        } else {
            DBHelper.getInstance().updateLastChat(mUserCallNumber, content);
        }

        Message chatUiMessage = new Message();
        chatUiMessage.what = UPDATE_CHAT_UI;
        chatUiMessage.obj = content;
        mHandler.sendMessage(chatUiMessage);
    }

    /**
     * The message is always saved and shown first. It goes out over ChatXMPP only when the contact
     * is not cut out, the relation is not RES_IGNORE, and MY_USER_INFO is set; a missing
     * MY_USER_INFO shows a retry toast.
     */
    public void sendChatMessage(String userCallNumber, String msg) {
        saveChatMessage(msg);
        int myRelation = DBHelper.getInstance().getFriendRelation(mUserCallNumber);
        isResIgnore = myRelation == ArgoConstants.FriendRequestSubType.RES_IGNORE.ordinal();

        if (!isBeCutout && !isResIgnore) {
            if (null != ArgoConstants.MY_USER_INFO) {
                ChatXMPP.getInstance().sendMsg(userCallNumber, msg, ArgoConstants.MY_USER_INFO.getUserName());
            } else {
                Utils.showSimpleToast(this, R.string.LN_RETRY);
            }
        }
    }

    /**
     * Sends the relation change with the subtype's ordinal, then archives a local line naming the
     * contact for ACCEPT or IGNORE only.
     */
    public void sendFriendRelationMessage(String userCallNumber, String msg, ArgoConstants.FriendRequestSubType friendRequestSubType) {
        ChatXMPP.getInstance().sendFriendRelationMsg(userCallNumber, msg, friendRequestSubType.ordinal());
        if (friendRequestSubType == ArgoConstants.FriendRequestSubType.ACCEPT) {
            saveChatMessage(String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName()));
        } else if (friendRequestSubType == ArgoConstants.FriendRequestSubType.IGNORE) {
            saveChatMessage(String.format(getString(R.string.LN_FRIEND_REJECT_FRIEND), userInfo.getUserName()));
        }
    }


    /**
     * Uploads the file and, on success, reads "fileUUID" and the optional "downloadUrl" from the
     * JSON reply. It then sends a file message carrying them and a notice text chosen by
     * transType. A missing file shows a toast before any request is made.
     */
    public void sendFileMessage(final String userCallNumber, String path, final int transType) {

        try {
            File f = new File(path);
            RequestParams params = new RequestParams();
            params.put("file", f);
            FileTransferHelper.getInstance().fileUpload(params, new CallbackHandler(this) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String bodyString = new String(responseBody);
                    CustomLog.e("ARGO", "File Upload result : " + bodyString);
                    try {
                        JSONObject jsonObject = new JSONObject(bodyString);

                        String fileId = jsonObject.getString("fileUUID");
                        String pushUrl = null;
                        if (jsonObject.has("downloadUrl")) {
                            pushUrl = jsonObject.getString("downloadUrl");
                        }

                        String serverMessage;
                        // Images get a notice localized into the contact's language with this
                        // user's name, files get a fixed string, and any other type gets a null
                        // notice.
                        if (transType == ArgoConstants.TransFileSubType.TRANS_TYPE_IMAGE.ordinal()) {
                            Resources resources = Utils.getLocalizedResources(ChatDialogActivity.this, new Locale(userInfo.getLanguageCode()));
                            String localizeMessage = resources.getString(R.string.LN_CHAT_RECV_IMAGE2);
                            serverMessage = String.format(localizeMessage, ArgoConstants.MY_USER_INFO.getUserName());
                        } else if (transType == ArgoConstants.TransFileSubType.TRANS_TYPE_FILE.ordinal()) {
                            serverMessage = "file send String";
                        } else {
                            ChatXMPP.getInstance().sendFileMsg("", transType, fileId, "", pushUrl);
                            serverMessage = null;
                        }
                        ChatXMPP.getInstance().sendFileMsg(userCallNumber, transType, fileId, serverMessage, pushUrl);
                    } catch (Exception e) {
                        // Any JSON or send error after a successful upload is only printed.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // Upload failures only show a retry toast; the item already in the list and
                    // archive stays there.
                    Toast.makeText(getApplicationContext(), getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "file not found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches between two states. Opening the menu shows the send container, turns the button
     * into an "x" and places the chat container above the menu. Closing it restores the attach
     * icon and pins the chat container to the bottom again.
     */
    public void toggleSubMenu() {
        if (findViewById(R.id.chat_send_container).getVisibility() == View.GONE) {
            ((Button) findViewById(R.id.btn_content_send)).setText("x");
            findViewById(R.id.btn_content_send).setBackground(null);
            findViewById(R.id.chat_send_container).setVisibility(View.VISIBLE);

            LinearLayout chatContainer = (LinearLayout) findViewById(R.id.chat_container);

            RelativeLayout.LayoutParams chatContainerParam = (RelativeLayout.LayoutParams) chatContainer.getLayoutParams();
            // The old rule is removed before the new one is added, so the container is never both
            // bottom-aligned and placed above the menu.
            chatContainerParam.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            chatContainerParam.addRule(RelativeLayout.ABOVE, R.id.chat_send_container);

            chatContainer.setLayoutParams(chatContainerParam);
        } else if (findViewById(R.id.chat_send_container).getVisibility() == View.VISIBLE) {
            ((Button) findViewById(R.id.btn_content_send)).setText(null);
            findViewById(R.id.btn_content_send).setBackgroundResource(R.drawable.icon_file_attach);
            findViewById(R.id.chat_send_container).setVisibility(View.GONE);

            LinearLayout chatContainer = (LinearLayout) findViewById(R.id.chat_container);
            RelativeLayout.LayoutParams chatContainerParam = (RelativeLayout.LayoutParams) chatContainer.getLayoutParams();
            chatContainerParam.removeRule(RelativeLayout.ABOVE);
            chatContainerParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            chatContainer.setLayoutParams(chatContainerParam);
        }
    }

    /**
     * Requests a translation into userCode and sends the result. Any failure, or a reply that
     * cannot be parsed, falls back to sending the original text, so the message is never lost.
     */
    private void translateMessage(final String text, String userCode) {
        ApiHelper.getInstance().translateMessage(text, userCode, new CallbackHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    JSONObject rootObj = new JSONObject(new String(responseBody));
                    // Reads data.translations[0].translatedText from the reply.
                    JSONObject dataObj = rootObj.getJSONObject("data");
                    JSONArray jsonArray = dataObj.getJSONArray("translations");
                    JSONObject obj = jsonArray.getJSONObject(0);

                    String resultText = obj.getString("translatedText");
                    CustomLog.d("ARGO", "testTranslate CALL : " + resultText);

                    // An unchanged result sends the original once. Otherwise the original and the
                    // translation are joined by the separator character in the literal, for
                    // example "hi" plus separator plus the translated text.
                    if (text.equals(resultText)) {
                        sendChatMessage(mUserCallNumber, text);
                    } else {
                        String combineString = text + "\u11A0" + resultText;
                        sendChatMessage(mUserCallNumber, combineString);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    sendChatMessage(mUserCallNumber, text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                sendChatMessage(mUserCallNumber, text);
            }
        });
    }

    /**
     * Sends the new alarm setting to the server. The local friend record changes only after the
     * server accepts it, and a 403 shows a network toast.
     */
    public void changeFriendAlarmStatus(final boolean isAlarmOn) {
        RequestParams params = new RequestParams();
        params.add("alarm", isAlarmOn ? "true" : "false");
        ApiHelper.getInstance().changeFriendAlarmStatus(mUserCallNumber, params, new CallbackHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");

                FriendItem item = DBHelper.getInstance().getFriendUser(mUserCallNumber);
                item.setAlarm(isAlarmOn ? "true" : "false");
                DBHelper.getInstance().updateFriendUser(item);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 403) {
                    Toast.makeText(ChatDialogActivity.this, getString(R.string.LN_LOGIN_NETWORK_BAD), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * One listener serves every clickable control on the screen and picks the action by view id.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.alarm_switch:
                    Switch alarmSwitch = (Switch) v;
                    // CompoundButton toggles itself before calling the click listener, so
                    // isChecked() already reports the new state.
                    if (alarmSwitch.isChecked()) {
                        changeFriendAlarmStatus(true);
                    } else {
                        changeFriendAlarmStatus(false);
                    }
                    break;
                case R.id.bound_content_send:
                    toggleSubMenu();
                    break;
                case R.id.btn_send_message:
                    // Only a completely empty field is skipped; whitespace-only text is still
                    // sent. The field is cleared before checkTranslate so the same text is not
                    // sent twice.
                    String id_consume = mEditText.getText().toString();
                    if (!id_consume.equals("")) {
                        mEditText.setText("");
                        checkTranslate(id_consume);
                    }
                    break;
                case R.id.chat_title_back:
                    // A plain close returns result code 2021 with the contact's call number and
                    // whether the list is empty.
                    Intent intent = new Intent();
                    intent.putExtra("userCallNumber", mUserCallNumber);
                    intent.putExtra("isEmpty", mChatAdapter.isEmpty());
                    setResult(2021, intent);
                    finish();
                    break;
                case R.id.chat_title_menu:
                    if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
                        mDrawerLayout.openDrawer(Gravity.END);
                    }
                    break;
                case R.id.send_content_image:
                    pickFromGallery();
                    break;
                case R.id.send_content_file:
                    pickFromStorage();
                    break;
                case R.id.slide_menu_back_btn:
                    // The drawer exit asks for confirmation first and then returns result code
                    // 2022 instead of 2021.
                    makeAlertDialog(getString(R.string.LN_CHAT_EXIT_MSG), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("userCallNumber", mUserCallNumber);
                            intent.putExtra("isEmpty", mChatAdapter.isEmpty() ? false : true);
                            setResult(2022, intent);
                            finish();
                        }
                    }).show();
                    break;
                case R.id.slide_menu_back_with_cutout:
                    makeAlertDialog(getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only after the user confirms the cut-out prompt.
                            backWithCutout();
                        }
                    }).show();
                    break;
            }
        }
    };

    /**
     * Loads older messages when the user scrolls near the top of the list.
     */
    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Calls with no visible rows happen before layout and are ignored.
            if (visibleItemCount == 0) {
                return;
            }
            // Loading starts once the first visible row is among the top three. isScrolling blocks
            // re-entry while a page is being inserted.
            if (firstVisibleItem < 3 && !isScrolling) {
                isScrolling = true;

                synchronized (threadLock) {
                    // The offset is the number of rows already listed and the limit is twice
                    // totalChatCount. After the first page of 50, it reads from offset 50 with
                    // limit 100, and the next read uses twice the new adapter count. If the first
                    // load found nothing, totalChatCount is still 0 here.
                    ArrayList<ChatContent> chatList = DBHelper.getInstance().loadChatArchiveLimited(totalItemCount, totalChatCount * 2, mUserCallNumber);
                    if (null != chatList && !chatList.isEmpty()) {
                        // Walking the page backwards while inserting at 0 leaves the rows at the
                        // top in the same order chatList returned them.
                        for (int i = chatList.size() - 1; i >= 0; i--) {
                            ChatContent chatContent = chatList.get(i);
                            if (chatContent.getType() == 15) {
                                chatContent.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL));
                            } else if (chatContent.getType() == 16) {
                                chatContent.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
                            }
                            mChatAdapter.insert(chatContent, 0);
                        }


                        // Selecting the number of inserted rows keeps the row the user was looking
                        // at in place instead of jumping to the new top.
                        mChatListView.setSelection(chatList.size());
                        totalChatCount = mChatAdapter.getCount();
                    }
                    isScrolling = false;
                }
            }
        }
    };

    /**
     * Builds a cancelable confirm dialog with exit and cancel buttons around the given message.
     * The caller must call show() on the returned dialog.
     */
    public AlertDialog makeAlertDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setPositiveButton(getString(R.string.LN_CHAT_EXIT), listener);
        alert.setNegativeButton(getString(R.string.LN_CANCEL), ChatDialogActivityMakeAlertDialogListener.INSTANCE);
        alert.setMessage(message);
        return alert.create();
    }

    /**
     * Has an empty body, so the cancel button just lets the dialog close.
     */
    static void onMakeAlertDialogClick(DialogInterface dialogInterface, int i) {
    }

    /**
     * Tells the user list fragment to apply CUTOUT to this contact, then closes with result code
     * 2022 and the contact's call number.
     */
    public void backWithCutout() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("userCallNumber", mUserCallNumber);
        MainActivity mainActivity = MainActivity.getThis();
        if (mainActivity != null) {
            mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.CUTOUT, hashMap);
        }

        Intent intent = new Intent();
        intent.putExtra("userCallNumber", mUserCallNumber);
        intent.putExtra("isEmpty", mChatAdapter.isEmpty() ? false : true);
        setResult(2022, intent);
        finish();
    }

    private void hideKeyboard() {
        // Uses the input field's window token, so it works whichever view currently has focus in
        // this window.
        inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that initBroadCastReciver registered in onCreate.
        super.onDestroy();
        CustomLog.e("ARGO", "Chat Activity onDestroy");
        unregisterReceiver(mBroadCastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        CustomLog.e("ARGO", "Chat Activity onStop");
    }

    @Override
    public void onBackPressed() {
        CustomLog.e("ARGO", "Chat Activity onBackPressed");
        Intent intent = new Intent();
        intent.putExtra("userCallNumber", mUserCallNumber);
        intent.putExtra("isEmpty", null != mChatAdapter && mChatAdapter.isEmpty());
        setResult(2021, intent);
        finish();
    }

}
