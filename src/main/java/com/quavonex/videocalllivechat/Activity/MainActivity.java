/*
 * Runs the app's main screen: a five-page pager holding the chat list, user list, history, call
 * preview and settings pages, plus a side drawer and the chat connection that feeds those pages.
 * Chat and HTTP callbacks pack their data into Message objects for mHandler on the main looper.
 * From there each one goes to the open chat screen through the static chattingListener, to a page
 * through sendMessageToFragment, or to a toast through notifyRecvMessage. onCreate must build the
 * pager before anything messages a page. Its startup requests run as a chain of callbacks that
 * ends by connecting chat and starting the keep-alive timer. The static mActivity, set in onCreate
 * and cleared in onDestroy, is what getThis returns and what mHandler checks before acting.
 */
package com.quavonex.videocalllivechat.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Activity.main.DirectCallActivity;
import com.quavonex.videocalllivechat.Activity.main.MyProfileDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.UserManageDialogActivity;
import com.quavonex.videocalllivechat.AdHelper.AdsUtils;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Async.FileTransferHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Dialog.LoadingDialog;
import com.quavonex.videocalllivechat.Dialog.NoticeDialog;
import com.quavonex.videocalllivechat.Fragment.CallPagerFragment;
import com.quavonex.videocalllivechat.Fragment.ChatRoomFragment;
import com.quavonex.videocalllivechat.Fragment.HistoryFragment;
import com.quavonex.videocalllivechat.Fragment.SettingFragment;
import com.quavonex.videocalllivechat.Fragment.UserListFragment;
import com.quavonex.videocalllivechat.Interface.FragmentLifeCycle;
import com.quavonex.videocalllivechat.Manager.DirectCallBridgeManger;
import com.quavonex.videocalllivechat.Model.FilterItemElement;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.CustomDrawerLayout;
import com.quavonex.videocalllivechat.Others.CustomViewPager;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.Others.ItemContentManager;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.RecycleUtils;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.unity3d.ads.UnityAds;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Pager with positions 0 to 4. Position 3 is the call preview page: movePreviewPage selects
	 * it, and onBackPressed treats it as the page from which back opens the exit dialog.
	 */
	private CustomViewPager mViewPager;

	/**
	 * Passed to UnityAds.initialize as its test-mode flag.
	 */
	private Boolean testMode = false;

	/**
	 * Stays null until initDrawer runs, which is why onBackPressed and the friends-list button
	 * check it before use.
	 */
	public CustomDrawerLayout mRootDrawerLayout = null;

	/**
	 * One Toast instance reused by showCustomToast, which swaps in a new view for every chat
	 * notification. It is created in initComponent from the application context.
	 */
	public Toast mToast;

	private Switch main_drawer_blurry_option_switch, main_drawer_all_alarm_switch;

	private ViewGroup main_drawer_my_info_btn, main_drawer_coin_btn, main_drawer_shop_btn, main_drawer_friends_btn, main_drawer_settings_btn;
	private ViewGroup main_drawer_friends_layout, main_drawer_settings_layout;
	private ViewGroup main_drawer_friends_list_btn, main_drawer_friends_hidden_btn, main_drawer_friends_blocked_btn;
	private ViewGroup main_drawer_introduce_btn, main_drawer_remove_history_btn, main_drawer_logout_btn, main_drawer_review_btn;
	private RadiusImageView main_drawer_my_image;
	private TextView main_drawer_name_tv, main_drawer_coin_tv, main_drawer_like_tv;

	/**
	 * Set by the broadcast receiver when the system reports a home or recent-apps press, and
	 * cleared only in onResumeProc. While it is set, reconnectXmpp and the keep-alive timer skip
	 * their work.
	 */
	public boolean isHomeKeyPressed;

	/**
	 * Raised by disconnectXmpp(true). It is static, so it outlives this activity instance, and
	 * nothing in this class lowers it again.
	 */
	public static boolean XMPP_RECONNECT_TRY = false;
	/**
	 * Measured in timer ticks of one second each, so the keep-alive in startXmppTimer fires every
	 * 600 seconds, which is ten minutes.
	 */
	public static final int XMPP_KEEP_ALIVE_TERM = 600;
	public static final int XMPP_RECONNECT_DELAY = 30;

	/**
	 * Besides feeding the pager, this adapter is how the activity reaches page instances:
	 * sendMessageToFragment, getHostOption and receivePrivateChat call getItem directly and cast
	 * the result, for example getItem(3) to CallPagerFragment.
	 */
	public SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Created by startXmppTimer and cancelled and nulled in onDestroy.
	 */
	private Timer xmppTimer;
	/**
	 * Kept so that onDestroy can unregister the same listener with LISTEN_NONE.
	 */
	private PhoneStateListener phoneStateListener;

	/**
	 * Logical page ids for sendMessageToFragment, not pager positions. That method maps them to
	 * positions; for example, CHAT_FRAGMENT maps to 0 or 1 depending on ArgoConstants.isGuroja.
	 */
	public static final int	USER_LIST_FRAGMENT	= 11;
	public static final int CHAT_FRAGMENT		= 12;
	public static final int HISTORY_FRAGMENT	= 13;
	public static final int CALL_PAGER_FRAGMENT	= 14;
	public static final int SETTING_FRAGMENT	= 15;

	/**
	 * Private message codes handled by mHandler. The chat callbacks use the bare literals 903,
	 * 904, 907 and 908 alongside these.
	 */
	private static final int FILE_DOWNLOAD_DONE		= 1002;
	private static final int FILE_DOWNLOAD_START	= 1003;
	private static final int REFRESH_CHAT_FRAGMENT	= 1004;
	private static final int SHOW_NOTICE			= 1005;
	private static final int XMPP_RECONNECT			= 1006;

	/**
	 * Request and result codes exchanged with started activities; onActivityResult switches on
	 * them.
	 */
	public static final int REQUEST_ADD_FRIEND				= 2010;
	public static final int RESULT_ADD_FRIEND				= 2011;
	public static final int REQUEST_CHAT_ROOM				= 2020;
	public static final int RESULT_CHAT_ROOM_CLOSE			= 2021;
	public static final int RESULT_CHAT_ROOM_EXIT			= 2022;
	public static final int REQUEST_PURCHASE				= 2030;
	public static final int RESULT_PURCHASE_SUCCESS			= 2031;
	public static final int REQUEST_MATCHING_USER_PROFILE	= 2040;

	/**
	 * Bound to the main looper, so every case below runs on the UI thread whatever thread posted
	 * the message.
	 */
	public final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Once onDestroy has cleared mActivity, or while the activity is finishing, every
			// message is dropped, so late network callbacks never touch torn-down views or pages.
			if (getThis() != null && !isFinishing()) {
				super.handleMessage(msg);
				switch (msg.what) {
					// System message from onSystemMessage: arg1 carries the ordinal of a
					// SystemMessageType and obj carries the text.
					case 903 : {
						int type = msg.arg1;
						final String content = msg.obj.toString();
						// A suspend notice first refreshes my info. If that lookup succeeds, the
						// call page receives "WARN"; if it fails, it receives "STOP". Both carry
						// the server text.
						if (type == ArgoConstants.SystemMessageType.SYSTEM_TYPE_SUSPEND.ordinal()) {
							cmd1_2_lookupMyInfo(new CheckListener() {
								@Override
								public void check(boolean success) {
									HashMap<String, Object> data =new HashMap<String, Object>();
									if (success)
										data.put("report_suspend_type", "WARN");
									else
										data.put("report_suspend_type", "STOP");
									data.put("report_suspend_message", content);
									sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.REPORT_MSG, data);
								}
							}, false);
						}
						else if (type == ArgoConstants.SystemMessageType.SYSTEM_TYPE_ACCOUNT_REFRESH.ordinal()) {
							checkMyInfoState();
						}
						else if (type == ArgoConstants.SystemMessageType.SYSTEM_TYPE_TOKEN_REFRESH.ordinal()) {
							updateToken();
						}
						break;
					}
					// Chat text from chatListener.onRecvMessage or recvArgoTeamChat. The map holds
					// only strings, so the delay flag is compared against the text "true".
					case 904: {
						HashMap<String, String> itemInfo = (HashMap<String, String>) msg.obj;
						String userCallNumber	= itemInfo.get("userCallNumber");
						String chatMsg			= itemInfo.get("chatMsg");
						final boolean isDelay	= itemInfo.get("isDelay").equals("true");
						// Team messages skip the friend lookup. They reach the open chat screen
						// only when that screen is also a team chat, and they are passed on with a
						// fixed literal id in place of the sender's number.
						if (ArgoConstants.isArgoTeam(userCallNumber)) {
							if (chattingListener != null && ArgoConstants.isArgoTeam(chattingListener.getUserCallNumber())) {
								chattingListener.recvChatMsg("YYYYYYYY", chatMsg);
							} else {
								notifyRecvMessage("YYYYYYYY", chatMsg, 10, isDelay);
							}
							break;
						}
						// When the open chat screen belongs to this sender, it gets the text
						// directly and no toast or list refresh is raised here.
						if (chattingListener != null && chattingListener.getUserCallNumber().equals(userCallNumber)) {
							CustomLog.i(CHAT_TAG, "recvChatMsg : " + chatMsg);
							chattingListener.recvChatMsg(userCallNumber, chatMsg);
						} else if (chattingListener == null || !chattingListener.getUserCallNumber().equals(userCallNumber)) {
							// When FriendTable lookup returns -25535, the sender is fetched and
							// stored before anything is shown. Any other return value goes
							// straight to notifyRecvMessage with the full text.
							if (DBHelper.getInstance().isInserted("FriendTable", userCallNumber) == -25535) {
								// Caps the preview at 500 characters; for example, a 700-character
								// message keeps only its first 500.
								if (chatMsg != null && chatMsg.length() > 500) {
									chatMsg = chatMsg.substring(0, 500);
								}
								final String previewMsg = chatMsg;
								lookupUserInfo(userCallNumber, ArgoConstants.FriendRequestSubType.RECV, new DoneListener() {
									@Override
									public void done() {
										// done runs after lookupUserInfo has stored the sender, so
										// the record is read back from the local database.
										UserInfo userInfo = DBHelper.getInstance().getUser(userCallNumber);
										CallPagerFragment callPagerFragment = (CallPagerFragment) mSectionsPagerAdapter.getItem(3);
										// During matching on the call page, the message is handed
										// to that page as a friend request carrying the user
										// record and the preview text.
										if  (callPagerFragment.isMatching()) {
											HashMap<String, Object> data = new HashMap<String, Object>();
											data.put("userInfo", userInfo);
											data.put("msg", previewMsg);
											sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.RECEIVE_FRIEND_REQUEST, data);
										}
										// When a direct-call listener is registered,
										// DirectCallActivity is started through the interstitial
										// helper, with type 904 and the preview as extras.
										if (DirectCallBridgeManger.directCallListenere != null) {
											Intent intent = new Intent(MainActivity.this, DirectCallActivity.class);
											intent.putExtra("userCallNumber", userInfo.getUserCallNumber());
											intent.putExtra("msg", previewMsg);
											intent.putExtra("type", 904);
											AdsUtils.AdMost_Interstitial(MainActivity.this, intent);
										}
										// If either path above took the message, only the chat
										// list is refreshed; otherwise notifyRecvMessage shows the
										// toast and also refreshes.
										if (callPagerFragment.isMatching() || DirectCallBridgeManger.directCallListenere != null) {
											Message message = new Message();
											message.what = REFRESH_CHAT_FRAGMENT;
											message.obj = userCallNumber;
											mHandler.sendMessage(message);
										} else {
											notifyRecvMessage(userCallNumber, previewMsg, 10, isDelay);
										}
									}
								});
							} else {
								notifyRecvMessage(userCallNumber, chatMsg, 10, isDelay);
							}
						}
						break;
					}
					// Sent by onRecvLikeIt with no payload.
					case 907:
						recvLikeIt();
						break;
					// Private chat request: it is passed on to the call page only while matching;
					// see receivePrivateChat.
					case 908: {
						HashMap<String, String> itemInfo = (HashMap<String, String>) msg.obj;
						final boolean isDelay	= itemInfo.get("isDelay").equals("true");
						receivePrivateChat(itemInfo.get("userCallNumber"), itemInfo.get("chatMsg"), isDelay);
						break;
					}
					// Reads the keys userCallNumber, mimeType, uuid and isDelayed. mimeType must
					// parse as an int, or parseInt throws inside the handler.
					case FILE_DOWNLOAD_DONE: {
						HashMap<String, String> itemInfo = (HashMap<String, String>) msg.obj;
						String userCallNumber	= itemInfo.get("userCallNumber");
						String mimeType			= itemInfo.get("mimeType");
						String fileName			= itemInfo.get("uuid");
						boolean isDelay			= itemInfo.get("isDelayed").equals("true");
						if (chattingListener != null && chattingListener.getUserCallNumber().equals(userCallNumber)) {
							chattingListener.recvFile(userCallNumber, fileName, Integer.parseInt(mimeType));
						} else if (chattingListener != null && chattingListener.getUserCallNumber().equals(userCallNumber)) {
						} else {
							notifyRecvMessage(userCallNumber, fileName, Integer.parseInt(mimeType), isDelay);
						}
						break;
					}
					// Posted by notifyFileRecv; it starts the HTTP download, whose callback saves
					// the file and then notifies.
					case FILE_DOWNLOAD_START: {
						HashMap<String, String> itemInfo = (HashMap<String, String>) msg.obj;
						fileDownload(itemInfo);
						break;
					}
					// obj is the sender's call number, which is handed to the chat page so it can
					// refresh that conversation.
					case REFRESH_CHAT_FRAGMENT: {
						String userCallNumber = msg.obj.toString();
						if (userCallNumber != null) {
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("userCallNumber", userCallNumber);
							sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH, data);
						}
						break;
					}
					// obj is the raw response body from getNotice, which NoticeDialog renders as
					// HTML.
					case SHOW_NOTICE: {
						showNotice(msg.obj.toString());
						break;
					}
					// Posted with a delay by reconnectXmpp; connectXmpp and disconnectXmpp remove
					// any pending one first.
					case XMPP_RECONNECT:
						initChatXmpp();
						break;
				}
			}
		}
	};

	/**
	 * Stays null until initChatXmpp finds a usable login email, so every use below checks it for
	 * null.
	 */
	public ChatXMPP xmpp;

	/**
	 * None of these callbacks touch views. Each wraps its arguments in a Message and posts it, so
	 * the UI work happens in mHandler or, for direct calls, in the front activity's base handler.
	 */
	private final ChatXMPP.ChatListener chatListener = new ChatXMPP.ChatListener() {

		@Override
		public void onSystemMessage(String msg, int type) {
			CustomLog.v(CHAT_TAG, msg);
			// arg1 carries the SystemMessageType ordinal that case 903 compares against.
			Message message = new Message();
			message.what = 903;
			message.obj = msg;
			message.arg1 = type;
			mHandler.sendMessage(message);
		}

		@Override
		public void onRecvMessage(String userCallNumber, String msg, boolean isDelay) {
			CustomLog.v(CHAT_TAG, isDelay ? "[LIVE] " : "[DELAY] " + userCallNumber + " : " + msg);

			CustomLog.i(CHAT_TAG, "onShowChat, callNumber : " + userCallNumber + " , msg : " + msg);
			// The flag is stored as "true" or "false" because the map is String to String; case
			// 904 tests it with equals("true").
			HashMap<String, String> itemInfo = new HashMap<String, String>();
			itemInfo.put("userCallNumber", userCallNumber);
			itemInfo.put("chatMsg", msg);
			itemInfo.put("isDelay", isDelay ? "true" : "false");

			Message message = new Message();
			message.what = 904;
			message.obj = itemInfo;
			mHandler.sendMessage(message);
		}

		@Override
		public void onRecvPrivateChat(String userCallNumber, String msg, boolean isDelay) {
			CustomLog.v(CHAT_TAG, isDelay ? "[LIVE] " : "[DELAY] " + userCallNumber + " : " + msg);

			CustomLog.i(CHAT_TAG, "onShowChat, callNumber : " + userCallNumber + " , msg : " + msg);
			// Same packing as onRecvMessage, but posted as 908 so it takes the private-chat path.
			HashMap<String, String> itemInfo = new HashMap<String, String>();
			itemInfo.put("userCallNumber", userCallNumber);
			itemInfo.put("chatMsg", msg);
			itemInfo.put("isDelay", isDelay ? "true" : "false");

			Message message = new Message();
			message.what = 908;
			message.obj = itemInfo;
			mHandler.sendMessage(message);
		}

		@Override
		public void notifyFileRecv(HashMap<String, String> itemInfo) {
			CustomLog.v(CHAT_TAG, "notifyFileRecv");
			Message message = new Message();
			message.what = FILE_DOWNLOAD_START;
			message.obj = itemInfo;
			mHandler.sendMessage(message);
		}

		@Override
		public void onDirectCall(String userCallNumber, String channelName, int type, boolean isDelay, int free, String languageCode) {
			CustomLog.d(CHAT_TAG, "ARDIRECT onDirectCall");
			HashMap<String, String> itemInfo = new HashMap<String, String>();
			itemInfo.put("userCallNumber", userCallNumber);
			itemInfo.put("roomId", channelName);
			itemInfo.put("isDelay", isDelay ? "true" : "false");
			// Stored as its decimal text, so 1 becomes "1".
			itemInfo.put("free", free + "");
			itemInfo.put("languageCode", languageCode);

			Message message = new Message();
			message.what = 906;
			message.obj = itemInfo;
			message.arg1 = type;
			sendDirectCallMessage(message);
		}

		@Override
		public void onRecvLikeIt() {
			mHandler.sendEmptyMessage(907);
		}
	};

	/**
	 * Builds the screen and starts the chain of startup requests; any early return below leaves
	 * the rest uninitialised.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isMainSubActivity = false;

		super.onCreate(savedInstanceState);

		CustomLog.d(TAG, "ARLAUNCH MainActivity onCreate ======================================");

		// Without an access token the app restarts, and the method returns before setContentView,
		// so no view, receiver or timer is set up.
		if (StringUtils.isNullOrEmpty(ArgoConstants.ACCESS_TOKEN)) {
			CustomLog.e(TAG, "ARLAUNCH MainActivity ACCESS_TOKEN is Null.");

			Utils.RestartApp(this);
			return;
		}

		setContentView(R.layout.activity_main);

		// Set before any request is sent, so that mHandler's getThis check lets their callbacks
		// through.
		mActivity = this;
		// Ads are initialised only when the splash screen has provided an id.
		if (SplashActivity.startappid != null) {
			UnityAds.initialize(this, SplashActivity.startappid, testMode);
		}

		// If the database singleton is unavailable, the user sees a retry toast and the task
		// closes; nothing below runs.
		if (DBHelper.getInstance() == null) {
			if (getApplicationContext() != null) {
				Utils.showSimpleToast(getApplicationContext(), R.string.LN_RETRY);
			}
			finishAffinity();
		} else {
			// updateMyInfoMain has already started a logout when it returns false, so setup stops
			// here.
			if (!updateMyInfoMain()) {
				return;
			}
			// initComponent must come first: it creates the adapter that sendMessageToFragment
			// needs and the mLoadingDialog shown a few lines below. initDrawer follows because
			// getMyStatus writes into the drawer's views.
			initComponent();
			initDrawer();

			// Both listeners are removed in onDestroy.
			initBroadCastReciver();
			initCallStateReciver();

			checkNoticeDate();

			checkExpiredContents();

			// Reports an app start (useType 1); the response can bring up the update dialog.
			sendAppUseHistory(false);
			mLoadingDialog.show();

			updateToken();

			// Runs alongside the chain below; the drawer is refreshed only when the lookup
			// succeeds.
			cmd1_2_lookupMyInfo(new CheckListener() {
				@Override
				public void check(boolean success) {
					if (success) {
						getMyStatus();
					}
				}
			}, true);

			// Sequential chain: sync date, then category 1, then dismissing the loading dialog,
			// connecting chat and starting the timer, then category 2, which refreshes both list
			// pages. Chat does not connect until category 1 has completed.
			cmd1_3_getSyncDate(new DoneListener() {
				@Override
				public void done() {

					requestCategory_1(new DoneListener() {
						@Override
						public void done() {
							if (mLoadingDialog != null) {
								mLoadingDialog.dismiss();
							}
							initChatXmpp();
							startXmppTimer();

							requestCategory_2(new DoneListener() {
								@Override
								public void done() {
									sendMessageToFragment(USER_LIST_FRAGMENT, FragmentMessage.REFRESH, null);
									sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH, null);
								}
							});

							// These three start right after category 2 is requested, without
							// waiting for its answer.
							checkUpdate(MainActivityDoneListener.INSTANCE);

							downloadItemThumbnail();

							lookUpGcmRegId();
						}
					});
				}
			});
		}
	}

	/**
	 * Loads my record by MY_CALL_NUMBER from the local database into ArgoConstants. It returns
	 * false after starting a soft logout when there is no record, and true otherwise.
	 */
	private boolean updateMyInfoMain() {

		ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER));
		CustomLog.d(TAG, "ARLAUNCHDETAIL MY_USER_INFO from DB main : MY_CALL_NUMBER=" + ArgoConstants.MY_CALL_NUMBER + " , " + ArgoConstants.MY_USER_INFO);
		if (ArgoConstants.MY_USER_INFO == null) {
			logout(false);
			return false;
		}
		else {
			try {
				// Pushes the current language to the server when the stored one differs.
				// Exceptions, such as a null stored code, are only logged, so startup continues.
				if (!ArgoConstants.MY_USER_INFO.getLanguageCode().equals(ArgoConstants.LANGUAGE_CODE)) {
					updateLanguageCode();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Builds the pager, tab handlers, toast and loading dialog, and clears the share directory.
	 * onCreate calls it before anything that messages a page.
	 */
	private void initComponent() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (CustomViewPager) findViewById(R.id.main_view_pager);
		// With five pages and a limit of 5, ViewPager keeps every page alive, so switching tabs
		// never destroys a fragment that sendMessageToFragment may target.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setSwipeablePage(8);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// currentPosition starts at 0. So when movePreviewPage later selects page 3, page 3 gets
		// onResumeFragment and page 0 gets onPauseFragment.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			int currentPosition = 0;

			public void onPageSelected(int newPosition) {

				CustomLog.d("ARGO", "MainActivity onPageSelected : " + newPosition);

				FragmentLifeCycle newFragment = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(newPosition);
				newFragment.onResumeFragment();

				FragmentLifeCycle currentFragment = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(currentPosition);
				currentFragment.onPauseFragment();

				currentPosition = newPosition;

				// In the isGuroja layout, positions 0 and 1 share a visible top bar with message
				// and friend tabs, and later pages hide it. Otherwise only the status-bar colour
				// changes, at positions above 2.
				if (ArgoConstants.isGuroja) {
					if (newPosition > 1) {
						setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
						setTopVisibility(false);
					} else {
						setStatusBarColor(getResources().getColor(R.color.statusbar_color_3));
						setTopVisibility(true);
					}
					if (newPosition == 0) {
						setTopSelected(R.id.main_top_tab_message);
					} else if (newPosition == 1) {
						setTopSelected(R.id.main_top_tab_friend);
					}
				} else {
					if (newPosition > 2) {
						setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
					} else {
						setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
					}
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
		mViewPager.setOnTouchListener(null);

		// The top tabs select pages 0 and 1 directly, and each also asks the server for profile
		// changes so thumbnails refresh.
		findViewById(R.id.main_top_tab_message).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTopSelected(v.getId());
				mViewPager.setCurrentItem(0, false);
				checkProfileChanges();
			}
		});
		findViewById(R.id.main_top_tab_friend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelected(R.id.main_tab_chatlist);
				setTopSelected(v.getId());
				mViewPager.setCurrentItem(1, false);
				checkProfileChanges();
			}
		});

		// The user-list and chat-list tabs map to swapped positions under isGuroja, matching the
		// swap in SectionsPagerAdapter.getItem.
		findViewById(R.id.main_tab_userlist).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelected(v.getId());
				if (ArgoConstants.isGuroja) {
					mViewPager.setCurrentItem(1, false);
				} else {
					mViewPager.setCurrentItem(0, false);
				}
				checkProfileChanges();
			}
		});

		findViewById(R.id.main_tab_chatlist).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelected(v.getId());
				if (ArgoConstants.isGuroja) {
					mViewPager.setCurrentItem(0, false);
				} else {
					mViewPager.setCurrentItem(1, false);
				}
				checkProfileChanges();
			}
		});

		findViewById(R.id.main_tab_historylist).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelected(v.getId());
				mViewPager.setCurrentItem(2, false);
			}
		});

		// Delegates to movePreviewPage, which selects both the bottom tab and page 3.
		findViewById(R.id.main_tab_callpager).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				movePreviewPage();

			}
		});

		findViewById(R.id.main_tab_setting).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelected(v.getId());
				mViewPager.setCurrentItem(4, false);
			}

		});

		// Initial colour only; onPageSelected replaces it once movePreviewPage changes the page.
		setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));

		// The screen opens on the call preview page, position 3.
		movePreviewPage();

		// Must exist before any chat toast; showCustomToast only swaps its view.
		mToast = new Toast(getApplicationContext());

		checkReportUser();

		// Deletes every file in the share directory on each start. Failed deletes are only logged,
		// and exceptions are swallowed.
		try {
			File downLoadDir =  new File(ArgoConstants.CONTENT_SHARE_PATH);
			if (downLoadDir.exists()) {
				for (File file : downLoadDir.listFiles()) {
					boolean isDeleted = file.delete();
					CustomLog.e(TAG, file.getName() + " file delete " + (isDeleted ? "Success" : "failed"));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		getHostOption();

		// Created here because onCreate calls mLoadingDialog.show() right after this method
		// returns.
		mLoadingDialog = new LoadingDialog(this);
	}

	public static String CHAT_TAG = "ChatXMPP_TAG";

	public void initChatXmpp() {

		String emailId = Utils.getSharedPrefString("loginEmail");
		if (!StringUtils.isNullOrEmpty(emailId) && emailId.lastIndexOf("@") != -1) {
			String callNumber = ArgoConstants.MY_CALL_NUMBER;
			String password = emailId.substring(0, emailId.lastIndexOf("@"));
			CustomLog.i(CHAT_TAG, "onStartCommand, " + callNumber);

			ArgoConstants.CHAT_PASSWORD = password;
			xmpp = ChatXMPP.getInstance();
			xmpp.addChatListener(chatListener);
			xmpp.init(callNumber, password);
			// Set after init and before connectConnection.
			ChatXMPP.mContext = this;
			connectXmpp();
		} else {
			Utils.facebookLogout(this);
			Utils.setLogOut(true);
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("report_suspend_type", "STOP");
			data.put("report_suspend_message", StringUtils.isNullOrEmpty(emailId) ? getString(R.string.LN_FRIEND_LEAVE_USER) : getString(R.string.LN_RETRY) );
			sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.REPORT_MSG, data);
		}
	}

	/**
	 * Removes any pending XMPP_RECONNECT first, so a delayed retry does not fire right after an
	 * explicit connect.
	 */
	public void connectXmpp() {
		CustomLog.d(CHAT_TAG, "connectXmpp");
		mHandler.removeMessages(XMPP_RECONNECT);
		if (xmpp != null) {
			xmpp.connectConnection();
		}
	}

	/**
	 * Cancels pending reconnects as well. Only isTry true raises XMPP_RECONNECT_TRY; false leaves
	 * the flag as it was.
	 */
	public void disconnectXmpp(boolean isTry) {
		CustomLog.d(CHAT_TAG, "disconnectXmpp");
		mHandler.removeMessages(XMPP_RECONNECT);
		if (isTry) {
			XMPP_RECONNECT_TRY = true;
		}
		if (xmpp != null) {
			xmpp.disconnectConnection();
		}
	}

	/**
	 * sec is in seconds; for example, 30 posts the message 30000 ms later. Nothing is scheduled
	 * while finishing or after a home press.
	 */
	public void reconnectXmpp(int sec) {
		if (!isFinishing() && !isHomeKeyPressed) {
			CustomLog.d(CHAT_TAG, "reconnectXmpp");
			Message message = new Message();
			message.what = XMPP_RECONNECT;
			mHandler.sendMessageDelayed(message, sec * 1000);
		}
	}

	/**
	 * Ticks once a second from the start. When the counter reaches XMPP_KEEP_ALIVE_TERM it resets
	 * to 0 and, if the activity is in the foreground, runs updateSessionAndInfo(true) on the UI
	 * thread. A tick that lands while backgrounded still resets the counter, so the next attempt
	 * is another 600 ticks away.
	 */
	private void startXmppTimer() {
		xmppTimer = new Timer();
		xmppTimer.schedule(new TimerTask() {
			final int term = XMPP_KEEP_ALIVE_TERM;
			int time = 0;

			@Override
			public void run() {
				synchronized (this) {
					time++;
					if (time >= term) {
						time = 0;
						if (!isFinishing() && !isHomeKeyPressed) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateSessionAndInfo(true);
								}
							});
						}
					}
				}
			}
		}, 0, 1000);
	}

	/**
	 * Fetches the remaining token count, then tells the call page to redraw it.
	 */
	public void updateToken() {
		cmd1_1_lookUpRemainToken(new DoneListener() {
			@Override
			public void done() {
				sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
			}
		});
	}

	/**
	 * Refreshes my info. On failure it sends the call page a STOP report, except when the account
	 * status is "USE" and no report code is set.
	 */
	public void checkMyInfoState() {
		cmd1_2_lookupMyInfo(new CheckListener() {
			@Override
			public void check(boolean success) {
				HashMap<String, Object> data =new HashMap<String, Object>();
				if (!success) {
					String message = null;
					// With a report code set, only IMPROPER_VIDEO gets a text; any other code
					// sends STOP with a null message.
					if (StringUtils.isNotEmpty(ArgoConstants.MY_USER_INFO.getReportCode())) {
						String reportCode = ArgoConstants.MY_USER_INFO.getReportCode();
						switch (reportCode) {
							case "IMPROPER_VIDEO": {
								message = getString(R.string.LN_MSG_IMPROPER_PHOTO);
								break;
							}
						}
					} else {
						// Without a report code, "USE" returns without a report, and "SUSPEND" or
						// any other status falls through to STOP with a null message.
						String userStatus = ArgoConstants.MY_USER_INFO.getUserStatus();
						switch (userStatus) {
							case "SUSPEND": {
								break;
							}
							case "USE":
								// If it's OK, just return.
								return;
						}
					}
					data.put("report_suspend_type", "STOP");
					data.put("report_suspend_message", message);
					sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.REPORT_MSG, data);
				}
			}
		}, false);
	}

	/**
	 * Registers one receiver for both connectivity changes and system-dialog closes.
	 */
	private void initBroadCastReciver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mBroadCastReceiver, intentFilter);
	}

	private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {

		// Extra key and reason values carried by ACTION_CLOSE_SYSTEM_DIALOGS. Only homekey and
		// recentapps are acted on; globalactions is declared but ignored.
		final static String SYSTEM_DIALOG_REASON_KEY = "reason";
		final static String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final static String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		final static String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// Wi-Fi state alone picks which runnable starts on a new thread; the mobile
					// state is only logged.
					final boolean isConnected = Utils.isWifiConnected(context);
					final boolean isMobileConnected = Utils.isMobileConnected(context);
					CustomLog.e(TAG, "Network Check : " + isConnected + " , " + isMobileConnected);
					if (isConnected) {
						new Thread(WifiConnectedRunnable.INSTANCE).start();
					} else {
						new Thread(WifiDisconnectedRunnable.INSTANCE).start();
					}
					// Any connectivity change, up or down, triggers a connect if a client exists
					// and is not connected.
					if (xmpp != null && !xmpp.isConnected()) {
						connectXmpp();
					}
				} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

					String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

					if (reason != null) {
						CustomLog.e(TAG, "receive action:" + action + ",reason:" + reason);
						if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) || reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
							// The flag makes repeated presses send one finish record and one
							// disconnect until onResumeProc clears it.
							if (!isHomeKeyPressed) {
								isHomeKeyPressed = true;
								CustomLog.e(TAG, "HomeKeyPressed");
								sendAppUseHistory(true);
								if (xmpp != null && xmpp.isConnected()) {
									disconnectXmpp(false);
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Only CALL_STATE_OFFHOOK reaches the call page; idle and ringing are only logged.
	 */
	private void initCallStateReciver() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					CustomLog.e(TAG, "CALL STATE : CALL_STATE_IDLE");
				} else if (state == TelephonyManager.CALL_STATE_RINGING) {
					CustomLog.e(TAG, "CALL STATE : CALL_STATE_RINGING");
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					CustomLog.e(TAG, "CALL STATE : CALL_STATE_OFFHOOK");
					sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.TELEPHONY_CALL, null);
				}
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Deletes downloaded images whose last-modified time is more than 30 days old by calcDiffDay.
	 * Errors on one file are logged and the loop moves on.
	 */
	private void checkExpiredContents() {
		File file = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
		if (file.exists()) {
			String[] curImagePathList = file.list();
			if (curImagePathList != null && curImagePathList.length > 0) {
				for (String imagePath : curImagePathList) {
					try {
						File imageFile = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + imagePath);
						if (imageFile.exists()) {
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String lastModified = simpleDateFormat.format(new Date(imageFile.lastModified()));
							// The timestamp is formatted to text because calcDiffDay takes a
							// pattern and a date string.
							long diffDate = Utils.calcDiffDay("yyyy-MM-dd HH:mm:ss", lastModified);
							CustomLog.d(TAG, "checkExpiredContents" + ", path : " + imagePath + " , diffDate : " + diffDate);
							if (diffDate > 30) {
								// 30일 지난 이미지 삭제
								if (imageFile.delete()) {
									CustomLog.d(TAG, "delete Success");
								} else {
									CustomLog.d(TAG, "delete Fail");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * With no stored ignore date the server is always asked. Otherwise it is asked only when
	 * calcDiffDayGMT over the stored date and today's date returns 0 or more.
	 */
	private void checkNoticeDate() {
		String backupDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		String noticeIgnoreDate = Utils.getSharedPrefString(getString(R.string.pref_ignore_notice_date));
		Log.v(TAG, "noticeIgnoreDate is " + (noticeIgnoreDate == null ? "null" : noticeIgnoreDate));
		if (noticeIgnoreDate == null) {
			checkNotice();
		} else {
			long diffDay = Utils.calcDiffDayGMT("yyyy-MM-dd", noticeIgnoreDate, backupDate);
			if (diffDay >= 0) {
				checkNotice();
			}
		}
	}

	/**
	 * First step of two: only when the server answers isExist true does getNotice fetch the text.
	 * A malformed body is only logged.
	 */
	private void checkNotice() {
		ApiHelper.getInstance().checkNotice(true, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject resObj = new JSONObject(new String(responseBody));
					boolean isExist = resObj.getBoolean("isExist");
					if (isExist) {
						getNotice();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The body is handed to mHandler as SHOW_NOTICE, so the dialog is built on the main looper.
	 */
	public void getNotice() {
		ApiHelper.getInstance().getNotice(true, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				Message message = new Message();
				message.what = SHOW_NOTICE;
				message.obj = response;
				mHandler.sendMessage(message);
			}
		});
	}

	/**
	 * Runs only for hosts. It reads two comma lists, "low,high", and sets the call page's check
	 * cycle and check time ranges, then resets its screenshot state.
	 */
	public void getHostOption() {
		if (ArgoConstants.amIHost()) {
			ApiHelper.getInstance().getHostOption(new CallbackHandler(this) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject resObj = new JSONObject(new String(responseBody));
						String checkCycle = resObj.getString("checkCycle");
						String checkTime = resObj.getString("checkTime");

						// Worked examples for each list: "3,10" gives low 3 and high 10; "5" gives
						// 5 and 5; "0,3" gives 1 and 3, since low is at least 1; "8,2" gives 8 and
						// 8, since high is at least low.
						String[] checkCycleSet = checkCycle.split(",");
						String[] checkTimeSet = checkTime.split(",");

						CallPagerFragment callPagerFragment = (CallPagerFragment) mSectionsPagerAdapter.getItem(3);
						if (checkCycleSet != null) {
							if (checkCycleSet.length > 0) {
								callPagerFragment.setCheckCycleLow(Math.max(Integer.parseInt(checkCycleSet[0]), 1));
							}
							if (checkCycleSet.length > 1) {
								callPagerFragment.setCheckCycleHigh(Math.max(Integer.parseInt(checkCycleSet[1]), callPagerFragment.getCheckCycleLow()));
							} else {
								callPagerFragment.setCheckCycleHigh(callPagerFragment.getCheckCycleLow());
							}
						}
						if (checkTimeSet != null) {
							if (checkTimeSet.length > 0) {
								callPagerFragment.setCheckTimeLow(Math.max(Integer.parseInt(checkTimeSet[0]), 1));
							}
							if (checkTimeSet.length > 1) {
								callPagerFragment.setCheckTimeHigh(Math.max(Integer.parseInt(checkTimeSet[1]), callPagerFragment.getCheckTimeLow()));
							} else {
								callPagerFragment.setCheckTimeHigh(callPagerFragment.getCheckTimeLow());
							}
						}
						// Runs only after both ranges are set; a parse error aborts everything
						// from that point, including this reset.
						callPagerFragment.resetHostScreenShot();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Adds one to my like count, read from the database as text; for example, "41" becomes "42". A
	 * null or blank value changes nothing, while non-numeric text makes parseInt throw.
	 */
	public void recvLikeIt() {
		UserInfo me = DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER);
		String temp = me.getLikeItCount();
		CustomLog.v(CHAT_TAG, "onLikeItRecved, temp : " + temp);

		if (temp == null || temp.trim().equals("")) {
			return;
		}

		int count = Integer.parseInt(temp);
		count++;

		// Written to both the database and the in-memory copy so the drawer and call page show the
		// same number.
		me.setLikeItCount(Integer.toString(count));
		DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, me);
		ArgoConstants.MY_USER_INFO.setLikeItCount(Integer.toString(count));

		sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.UPDATE_LIKEIT, null);
	}

	/**
	 * A null body shows no dialog.
	 */
	public void showNotice(String noticeStr) {
		if (noticeStr != null) {
			NoticeDialog noticeDialog = new NoticeDialog(this);
			noticeDialog.setHtmlData(noticeStr);
			noticeDialog.show();
		}
	}

	/**
	 * Not cancelable, and both buttons end the task; confirm first opens the store page for this
	 * package.
	 */
	public void showUpdateDialog() {
		if (!isFinishing()) {
			String message = getString(R.string.LN_LOGIN_LOWVERSION);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					finishAffinity();
				}
			});
			builder.setNegativeButton(getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishAffinity();
				}
			});
			builder.setMessage(message);
			builder.create().show();
		}
	}

	/**
	 * Saves the report lists on every pause, not only on exit.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePrefrence();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Does work only on the first return after a home or recent-apps press: it clears the flag,
	 * reports a start, checks profiles and refreshes the session.
	 */
	public void onResumeProc() {
		CustomLog.e(TAG, "onResumeProc : isHomeKeyPressed=" + isHomeKeyPressed);
		if (isHomeKeyPressed) {
			isHomeKeyPressed = false;
			sendAppUseHistory(false);
			checkProfileChanges();
			updateSessionAndInfo(true);
		}
	}

	/**
	 * With checkSession, a connected client is disconnected with the retry flag raised, and an
	 * absent or disconnected one is reinitialised. Recommendation lists then reload with a null
	 * listener; hosts also reload video host info.
	 */
	public void updateSessionAndInfo(boolean checkSession) {
		if (checkSession) {
			if (xmpp != null && xmpp.isConnected()) {
				disconnectXmpp(true);
			} else {
				initChatXmpp();
			}
			checkMyInfoState();
		}
		DoneListener doneListener = null;
		getRecommendUserList(doneListener);
		if (ArgoConstants.amIHost()) {
			lookupRecommendVideoHostInfo(doneListener);
		}
	}

	/**
	 * Returns null before onCreate sets mActivity and after onDestroy clears it.
	 */
	public static MainActivity getThis() {
		return mActivity;
	}

	private static MainActivity mActivity;

	/**
	 * Clears all five bottom tabs before selecting id, so exactly one shows as selected.
	 */
	private void setTabSelected(int id) {
		findViewById(R.id.main_tab_userlist).setSelected(false);
		findViewById(R.id.main_tab_chatlist).setSelected(false);
		findViewById(R.id.main_tab_historylist).setSelected(false);
		findViewById(R.id.main_tab_callpager).setSelected(false);
		findViewById(R.id.main_tab_setting).setSelected(false);

		findViewById(id).setSelected(true);
	}

	public void setTopSelected(int id) {
		findViewById(R.id.main_top_tab_message).setSelected(false);
		findViewById(R.id.main_top_tab_friend).setSelected(false);

		findViewById(id).setSelected(true);
	}

	/**
	 * Maps a logical id to a pager position and delivers through FragmentLifeCycle.onMessage;
	 * unknown ids do nothing. For example, CHAT_FRAGMENT with isGuroja goes to position 0. Because
	 * it goes through getItem, it may build a fragment that is not yet held.
	 */
	public void sendMessageToFragment(int fragmentIdx, FragmentMessage message, HashMap<String, Object> data) {

		FragmentLifeCycle fragmentLifeCycle = null;
		switch (fragmentIdx) {
			case CALL_PAGER_FRAGMENT: {
				fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(3);
				break;
			}
			case SETTING_FRAGMENT: {
				fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(4);
				break;
			}
			case HISTORY_FRAGMENT: {
				fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(2);
				break;
			}
			case CHAT_FRAGMENT: {
				if (ArgoConstants.isGuroja) {
					fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(0);
				} else {
					fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(1);
				}
				break;
			}
			case USER_LIST_FRAGMENT: {
				if (ArgoConstants.isGuroja) {
					fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(1);
				} else {
					fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(0);
				}
				break;
			}
		}
		if (fragmentLifeCycle != null) {
			fragmentLifeCycle.onMessage(message, data);
		}
	}

	public void setTopVisibility(boolean isTop) {
		if (isTop) {
			findViewById(R.id.main_top_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.main_top_layout_shadow).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_top_layout).setVisibility(View.GONE);
			findViewById(R.id.main_top_layout_shadow).setVisibility(View.GONE);
		}
	}

	/**
	 * Hiding the tabs also hides the top bar; showing them leaves the top bar as it was.
	 */
	public void setTabVisibility(boolean isVisible) {
		if (isVisible) {
			findViewById(R.id.main_bottom_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_bottom_layout).setVisibility(View.GONE);
			setTopVisibility(false);
		}
	}

	/**
	 * Negative counts are clamped; for example, -2 shows as "0", and a zero badge is hidden.
	 */
	public synchronized void changeChatTabBadge(int number) {
		if (number < 0) {
			number = 0;
		}
		TextView chatBadge = (TextView) findViewById(R.id.main_tab_chatlist_badge);
		chatBadge.setText("" + number);
		if (number == 0) {
			chatBadge.setVisibility(View.GONE);
		} else {
			chatBadge.setVisibility(View.VISIBLE);
		}
	}

	public void movePreviewPage() {
		setTabSelected(R.id.main_tab_callpager);
		mViewPager.setCurrentItem(3, false);
	}

	/**
	 * Sends to the front activity's base handler when it is a BaseActivity, and falls back to this
	 * activity's own base handler otherwise.
	 */
	public void sendDirectCallMessage(Message message) {

		Activity currentActivity = GlobalApplication.getCurrentActivity();
		if (currentActivity instanceof BaseActivity) {
			((BaseActivity) currentActivity).mBaseHandler.sendMessage(message);
		} else {
			mBaseHandler.sendMessage(message);
		}
	}

	/**
	 * Asks for confirmation; only the positive button clears the history table and tells the
	 * history page.
	 */
	public void deleteCallHistory() {
		String message = getString(R.string.LN_SETTING_MESSAGE_DELETE_QUESTION);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Utils.showSimpleToast(MainActivity.this, R.string.LN_SETTING_DELETE_RESULT);
				DBHelper.getInstance().deleteAllHistoryUser();
				sendMessageToFragment(HISTORY_FRAGMENT, FragmentMessage.DELETE_ALL_HISTORY, null);
			}
		});
		builder.setNegativeButton(getString(R.string.LN_CANCEL), DeleteCallHistoryClickListener.INSTANCE);
		builder.setMessage(message);
		builder.create().show();
	}

	/**
	 * Cancel in the delete-history question only closes the dialog.
	 */
	static void onDeleteCallHistoryCancel(DialogInterface dialog, int id) {
	}

	/**
	 * Nothing more to do once the update check is done.
	 */
	static void onUpdateCheckDone() {
	}

	/**
	 * Always posts to the UI thread. The toast needs alarms not globally ignored, a friend record
	 * with alarm "true" and a live message. The chat-list refresh at the end runs whether or not a
	 * toast is shown.
	 */
	public void notifyRecvMessage(final String userCallNumber, final String chatMessage, final int type, final boolean isDelay) {
		runOnUiThread(new Runnable() {
			public void run() {
				String showMsg = chatMessage;
				String chatId = userCallNumber;
				if (!isIgnoredAlarm()) {
					if (type == 10) {
						if (showMsg.contains("\u11a0")) {
							showMsg = showMsg.substring(showMsg.lastIndexOf("\u11a0") + 1, showMsg.length());
						}
					} else if (type == 14) {
						showMsg = "파일";
					} else if (type == 11) {
						showMsg = getString(R.string.LN_CHAT_ATTACH_PHOTO);
					}
					FriendItem friendItem = DBHelper.getInstance().getJoinedFriendUser(chatId);
					CustomLog.d(TAG, "notifyRecvMessage : " + friendItem);
					if (friendItem != null && friendItem.getAlarm().equals("true") && !isDelay) {
						showCustomToast(chatId, showMsg, friendItem.getFriendUser().getGenderCode(), 500);
					}
				}
				Message message = new Message();
				message.what = REFRESH_CHAT_FRAGMENT;
				message.obj = chatId;
				mHandler.sendMessage(message);
			}
		});
	}

	/**
	 * Reads the global ignore pref, defaulting to false, which the drawer's alarm switch writes in
	 * inverted form.
	 */
	private boolean isIgnoredAlarm() {
		return Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);
	}

	/**
	 * Always turns off auto-login and opens the login screen, closing this task. hardReset also
	 * clears cached data, drops every table and wipes preferences.
	 */
	public void logout(boolean hardReset) {

		CustomLog.d(TAG, "logout : removeData=" + hardReset);

		Utils.putSharedPrefBoolean("AutoLogin", false);
		if (hardReset) {
			DataCash.getInstance().removeAllData();
			DBHelper.getInstance().dropAllTable();
			// Only TYPE_NORMAL logins keep their stored email across the wipe; any other login
			// type has no email written back.
			String loginEmail = "";
			if ("TYPE_NORMAL".equals(ArgoConstants.LOGIN_TYPE)) {
				loginEmail = Utils.getSharedPrefString("loginEmail");
			}

			Utils.deletePrefData();

			Utils.putSharedPrefString("loginEmail", loginEmail);
		}
		ArgoConstants.CURRENT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;

		ArgoConstants.getArgoStateMgr().setLogout();
		startActivity(new Intent(this, LoginActivity.class));
		// finishAffinity closes the whole task after the login screen has been started.
		finishAffinity();
	}

	/**
	 * Downloads by uuid, plus downloadUrl when present. The success path saves the file and then
	 * notifies, and a 404 falls back to fileDownloadOldServer.
	 */
	public void fileDownload(final HashMap<String, String> fileInfo) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("fileUUID", fileInfo.get("uuid"));
		if (fileInfo.containsKey("downloadUrl")) {
			param.put("downloadUrl", fileInfo.get("downloadUrl"));
		}
		FileTransferHelper.getInstance().fileDownload(param, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String userCallNumber = fileInfo.get("userCallNumber");
				String fileName = fileInfo.get("uuid");
				boolean isDelay = fileInfo.get("isDelayed").equals("true");
				int mimetype = Integer.parseInt(fileInfo.get("mimeType"));
				// mimeType 11 saves into image storage; every other type saves into the content
				// download path.
				String targetDir = mimetype == 11 ? ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH : ArgoConstants.CONTENT_DOWNLOAD_PATH;
				// Names that resolve outside targetDir are logged and dropped; for example, "../x"
				// is neither saved nor notified.
				if (fileName != null && !isInsideFolder(targetDir, fileName)) {
					CustomLog.e(TAG, "fileDownload : invalid file name " + fileName);
					return;
				}
				Utils.createDirectoryAndSaveFile(responseBody, targetDir, fileName);
				if (chattingListener != null && chattingListener.getUserCallNumber().equals(userCallNumber)) {
					chattingListener.recvFile(userCallNumber, fileName, mimetype);
				} else if (chattingListener == null || !chattingListener.getUserCallNumber().equals(userCallNumber)) {
					notifyRecvMessage(userCallNumber, fileName, mimetype, isDelay);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// Only a 404 triggers the fallback; other failures are left to the base handler.
				if (statusCode == 404) {
					fileDownloadOldServer(fileInfo);
				}
			}
		});
	}

	/**
	 * Same save-and-notify steps as fileDownload, but the file is fetched from the old server by
	 * uuid alone.
	 */
	public void fileDownloadOldServer(final HashMap<String, String> fileInfo) {
		FileTransferHelper.getInstance().fileDownloadOldServer(fileInfo.get("uuid"), new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String userCallNumber = fileInfo.get("userCallNumber");
				String uuid = fileInfo.get("uuid");
				boolean isDelay = fileInfo.get("isDelayed").equals("true");
				int mimeType = Integer.parseInt(fileInfo.get("mimeType"));
				String targetDir = mimeType == 11 ? ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH : ArgoConstants.CONTENT_DOWNLOAD_PATH;
				if (uuid != null && !isInsideFolder(targetDir, uuid)) {
					CustomLog.e(TAG, "fileDownloadOldServer : invalid file name " + uuid);
					return;
				}
				Utils.createDirectoryAndSaveFile(responseBody, targetDir, uuid);
				if (chattingListener != null && chattingListener.getUserCallNumber().equals(userCallNumber)) {
					chattingListener.recvFile(userCallNumber, uuid, mimeType);
				} else if (chattingListener == null || !chattingListener.getUserCallNumber().equals(userCallNumber)) {
					notifyRecvMessage(userCallNumber, uuid, mimeType, isDelay);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	/**
	 * Compares canonical paths and requires the folder plus a separator as a prefix. With base /d,
	 * "x" resolves to /d/x and passes, while "../d2/x" resolves to /d2/x and "" resolves to /d
	 * itself, so both fail. An IOException also returns false.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Posting runs the check on a later turn of the main loop, after the current setup work.
	 */
	private void checkReportUser() {
		mHandler.post(CheckReportUserRunnable.INSTANCE);
	}

	/**
	 * Drops report entries whose "yyyy-MM-dd HH:mm:ss" timestamp is more than 7 days old, then
	 * stores the map back. Removals are collected first, because removing from a HashMap while
	 * iterating its keys throws ConcurrentModificationException.
	 */
	static void checkReportUserList() {
		HashMap<String, String> reportUserList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
		ArrayList<String> removeList = new ArrayList<String>();
		if (reportUserList != null) {
			for (Object userCallNumber : reportUserList.keySet()) {
				String userCallNumberStr = userCallNumber.toString();
				long diffDate = Utils.calcDiffDay("yyyy-MM-dd HH:mm:ss", reportUserList.get(userCallNumberStr));
				if (diffDate > 7) {
					removeList.add(userCallNumberStr);
				}
			}
			if (!removeList.isEmpty()) {
				for (String userCallNumber : removeList) {
					if (reportUserList.containsKey(userCallNumber)) {
						reportUserList.remove(userCallNumber);
					}
				}
			}
			DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportUserList);
		}
	}

	@Override
	public void onDestroy() {
		CustomLog.e(TAG, "ON DESTROY ACTIVITY");

		CustomLog.d(TAG, "ARLAUNCH MainActivity onDestroy ======================================");
		// Runs first, so nothing still queued executes during teardown.
		mHandler.removeCallbacksAndMessages(null);

		// Reports a finish (useType 0), carrying the uuid saved from the start report when there
		// is one.
		sendAppUseHistory(true);
		super.onDestroy();
		// From here getThis returns null, and mHandler drops anything that is posted later.
		mActivity = null;

		// Unregistering can throw if the receiver was never registered, which happens when
		// onCreate returned early, so the call is wrapped.
		try {
			if (mBroadCastReceiver != null) {
				unregisterReceiver(mBroadCastReceiver);
				mBroadCastReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Tears down chat, the keep-alive timer and the phone listener in turn.
		disconnectXmpp(false);
		if (xmppTimer != null) {
			xmppTimer.cancel();
			xmppTimer = null;
		}
		if (phoneStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
	}

	/**
	 * Stores both report maps as Gson JSON under their pref keys; an absent map leaves the stored
	 * value untouched.
	 */
	@Override
	public void savePrefrence() {
		CustomLog.e(TAG, "savePref");

		super.savePrefrence();

		HashMap<String, String> reportUserList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
		if (reportUserList != null) {
			Utils.putSharedPrefString(getString(R.string.pref_report_user_list), new Gson().toJson(reportUserList));
		}

		HashMap<String, String> recommendVideoReportUserList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);
		if (recommendVideoReportUserList != null) {
			Utils.putSharedPrefString(getString(R.string.pref_recommend_video_report_user_list), new Gson().toJson(recommendVideoReportUserList));
		}
	}

	/**
	 * Implemented by an open chat screen. getUserCallNumber is compared with each incoming sender
	 * to decide between direct delivery and a toast.
	 */
	public interface ChattingListener {
		String getUserCallNumber();

		void recvChatMsg(String userCallNumber, String msg);

		void recvFile(String userCallNumber, String fileName, int mimetype);
	}

	/**
	 * One slot only: addChattingListener replaces the current listener, and closing or exiting a
	 * chat clears it.
	 */
	public static ChattingListener chattingListener;

	public static void addChattingListener(ChattingListener listener) {
		chattingListener = listener;
	}

	public void removeChattingListener() {
		CustomLog.e(TAG, "MainActivity removeChattingListener");
		chattingListener = null;
	}

	/**
	 * Known request codes are forwarded to the call page; any other request code is handled by the
	 * chat-room result codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		CustomLog.e(TAG, "main onactivity Result : " + requestCode + " , " + resultCode);
		switch (requestCode) {
			case REQUEST_PURCHASE: {
				if (resultCode == RESULT_PURCHASE_SUCCESS) {
					sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
				}
				break;
			}
			case REQUEST_MATCHING_USER_PROFILE: {
				sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.PROFILE_CLOSED, null);
				break;
			}
			// This request code is forwarded raw, with request code, result code and intent, for
			// the call page's purchase dialog.
			case 10001: {
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("requestCode", requestCode);
				result.put("resultCode", resultCode);
				result.put("data", data);
				sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.RESULT_PURCHASE_DIALOG, result);
				break;
			}
			default: {
				if (resultCode == RESULT_CHAT_ROOM_CLOSE) {
					String userCallNumber = data.getStringExtra("userCallNumber");
					boolean isEmpty = data.getBooleanExtra("isEmpty", false);
					chatActivityClosed(userCallNumber, isEmpty);
				} else if (resultCode == RESULT_CHAT_ROOM_EXIT) {
					String userCallNumber = data.getStringExtra("userCallNumber");
					chatActivityExit(userCallNumber);
				}
			}
		}
	}

	/**
	 * An empty conversation has its last chat and archive deleted and is removed from the list;
	 * the list refreshes in every case.
	 */
	private void chatActivityClosed(String userCallNumber, boolean isEmpty) {
		removeChattingListener();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("userCallNumber", userCallNumber);
		if (isEmpty) {
			DBHelper.getInstance().deleteLastChat(userCallNumber);
			DBHelper.getInstance().deleteChatArchive(userCallNumber);
			sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REMOVE_CHAT, data);
		}
		sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH, null);
	}

	/**
	 * Unlike a close, an exit deletes the conversation whether or not it was empty.
	 */
	private void chatActivityExit(String userCallNumber) {
		removeChattingListener();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("userCallNumber", userCallNumber);
		DBHelper.getInstance().deleteLastChat(userCallNumber);
		DBHelper.getInstance().deleteChatArchive(userCallNumber);
		sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REMOVE_CHAT, data);
	}

	/**
	 * Fetches the sender from the server rather than the local database, and forwards the request
	 * only while the call page is matching. Parse errors are only logged.
	 */
	public void receivePrivateChat(String userCallNumber, final String msg, boolean isDelay) {
		ApiHelper.getInstance().lookupUserInfo(userCallNumber, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String resStr = new String(responseBody);
					UserInfo userInfo = Utils.parseJsonData(resStr, UserInfo.class);
					CallPagerFragment callPagerFragment = (CallPagerFragment) mSectionsPagerAdapter.getItem(3);
					if  (callPagerFragment.isMatching()) {
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("userInfo", userInfo);
						data.put("msg", msg);
						sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.RECEIVE_PRIVAE_CHAT_REQUEST, data);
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
	 * The response is a JSON array of call numbers. Known users are flagged to reload their
	 * thumbnail, and unknown ones are acknowledged at once through notifyProfileCheckDone.
	 */
	private void checkProfileChanges() {
		ApiHelper.getInstance().checkProfileChanges(new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (responseBody != null) {
					String response = new String(responseBody);
					try {
						CustomLog.d("ARGO", "checkProfileChanges onSuccess : " + response);
						JSONArray responseObj = new JSONArray(response);
						HashMap<String, UserInfo> reCheckList = new HashMap<String, UserInfo>();
						for (int i = 0; i < responseObj.length(); i++) {
							String userCallNumber = responseObj.getString(i);
							UserInfo userInfo = DBHelper.getInstance().getUser(userCallNumber);
							if (userInfo != null) {
								userInfo.setNeedThumbImg(true);
								userInfo.setNeedProfileImg(false);
								reCheckList.put(userCallNumber, userInfo);
							} else {
								notifyProfileCheckDone(userCallNumber);
							}
						}
						// Writes every flagged user in one batch, then asks both list pages to
						// refresh all profiles.
						DBHelper.getInstance().updateUsers(reCheckList);
						sendMessageToFragment(USER_LIST_FRAGMENT, FragmentMessage.REFRESH_PROFILE, null);
						sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH_PROFILE, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				CustomLog.d("ARGO", "checkProfileChanges onFailure : " + statusCode);
			}
		});

	}

	/**
	 * Acknowledges one call number to the server; on success both list pages refresh that one
	 * profile.
	 */
	public void notifyProfileCheckDone(final String userCallNumber) {
		CustomLog.d(TAG, "notifyProfileCheckDone");
		ApiHelper.getInstance().notifyProfileCheckDone(userCallNumber, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("userCallNumber", userCallNumber);

				sendMessageToFragment(USER_LIST_FRAGMENT, FragmentMessage.REFRESH_PROFILE, data);
				sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH_PROFILE, data);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	/**
	 * The in-memory and database copies change only after the server accepts; on failure the old
	 * code stays, so the next start tries again.
	 */
	private void updateLanguageCode() {
		CustomLog.d(TAG, "updateLanguageCode");
		RequestParams param = new RequestParams();
		param.put("languageCode", ArgoConstants.LANGUAGE_CODE);
		ApiHelper.getInstance().updateUserInfo(param, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ArgoConstants.MY_USER_INFO.setLanguageCode(ArgoConstants.LANGUAGE_CODE);
				DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	/**
	 * Fills the toast with the sender's name and message. With a stored image the toast waits for
	 * Glide and shows in onResourceReady; without one, it uses the gender's default picture and
	 * shows at once.
	 */
	private void showCustomToast(String callNumber, String msg, String genderCode, int duration) {
		final View toastLayout = getLayoutInflater().inflate(R.layout.custom_chat_toast, (ViewGroup) findViewById(R.id.chat_container));
		UserInfo userInfo = DBHelper.getInstance().getUser(callNumber);
		TextView chatName = (TextView) toastLayout.findViewById(R.id.chat_name);
		chatName.setText(userInfo.getUserName());

		TextView chatMsg = (TextView) toastLayout.findViewById(R.id.chat_msg);
		if (msg.contains("\u11a0")) {
			chatMsg.setText(msg.substring(msg.lastIndexOf("\u11a0"), msg.length()));
		} else {
			chatMsg.setText(msg);
		}

		mToast.setGravity(Gravity.TOP, 0, getDp(40));
		mToast.setDuration(duration);
		mToast.setView(toastLayout);

		byte[] profileImage = DBHelper.getInstance().getUserProfileImg(callNumber);

		final RadiusImageView userImage = (RadiusImageView) toastLayout.findViewById(R.id.chat_user_img);
		if (profileImage != null && !isFinishing()) {
			Glide.with(this).load(profileImage).dontAnimate().into(new ViewTarget<RadiusImageView, GlideDrawable>(userImage) {
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
					this.view.setImageDrawable(resource);
					mToast.show();
				}
			});
		}
		else {
			userImage.setImageResource(GlobalApplication.getDefaultProfileResId(genderCode));
			mToast.show();
		}
	}

	/**
	 * useType is 1 for a start and 0 for a finish. The uuid returned by a start is cached and
	 * removed by the next finish, so each finish carries that session's id once.
	 */
	public void sendAppUseHistory(final boolean isFinish) {
		CustomLog.e(TAG, "sendAppUseHistory, " + isFinish);
		RequestParams param = new RequestParams();

		param.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
		param.put("useType", !isFinish ? 1 : 0);
		if (isFinish && DataCash.getInstance().isDataInserted("uuid")) {
			param.put("uuid", (String) DataCash.getInstance().getAndRemove("uuid"));
		}
		param.put("appType", ArgoConstants.APP_TYPE);
		param.add("osType", "ANDROID");
		String updateVersion = "2.3.4aA";
		param.add("appVersion", updateVersion);

		ApiHelper.getInstance().sendAppUseHistory(param, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				CustomLog.e(TAG, "Appuse log : " + response);
				try {
					JSONObject responseObj = new JSONObject(response);
					if (responseObj.has("uuid")) {
						DataCash.getInstance().put("uuid", responseObj.getString("uuid"));
					}
					// The update dialog appears only in answer to a start report.
					if (responseObj.has("appUseStatus") && responseObj.getString("appUseStatus").equals("UPDATE") && !isFinish) {
						showUpdateDialog();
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

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public static final String FRAGMENT_SAVE_PREFIX = "holder";
		/**
		 * Weak references by position let getItem return the same instance the pager built, so
		 * direct getItem calls reach the live page. Once a reference is cleared, getItem builds a
		 * new instance.
		 */
		private final SparseArray<WeakReference<Fragment>> holder = new SparseArray<WeakReference<Fragment>>();
		private final FragmentManager fragmentManager;
		private Fragment fragment;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		private void holdFragment(int index, Fragment holdedFragment) {
			if (holdedFragment != null) {
				holder.put(index, new WeakReference<Fragment>(holdedFragment));
			}
		}

		private Fragment getHoldedItem(int index) {
			WeakReference<Fragment> existReff = holder.get(index);

			return existReff == null ? null : existReff.get();
		}

		/**
		 * Returns the held fragment for a position, or builds and holds one. Positions 0 and 1
		 * swap chat and user list under isGuroja. A position outside 0 to 4 returns the stale
		 * field value, which is null when nothing was held.
		 */
		@Override
		public Fragment getItem(int position) {

			Fragment fragmentItem = getHoldedItem(position);
			fragment = fragmentItem;
			if(fragment != null){
				return fragment;
			}

			switch (position) {
				case 0: {
					if (ArgoConstants.isGuroja) {
						fragment = new ChatRoomFragment();
					} else {
						fragment = new UserListFragment();
					}
					break;
				}
				case 1: {
					if (ArgoConstants.isGuroja) {
						fragment = new UserListFragment();
					} else {
						fragment = new ChatRoomFragment();
					}
					break;
				}
				case 2: {
					fragment = new HistoryFragment();
					break;
				}
				case 3: {
					fragment = new CallPagerFragment();
					break;
				}
				case 4: {
					fragment = new SettingFragment();
					break;
				}
			}
			holdFragment(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			// Show total pages.
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}

		/**
		 * Saves each held fragment in the bundle under the prefix plus its key; for example,
		 * position 3 is saved as "holder3". A failing entry is logged and skipped.
		 */
		@Override
		public Parcelable saveState() {
			Bundle bundle = new Bundle();
			for (int i = 0; i < holder.size(); i++) {
				try {
					int key = holder.keyAt(i);
					Fragment value = getHoldedItem(i);
					fragmentManager.putFragment(bundle, FRAGMENT_SAVE_PREFIX + key, value);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return bundle;
		}

		/**
		 * Parses the position back from each prefixed key, so "holder3" gives 3, and holds the
		 * restored fragment; other keys are only logged.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader classLoader) {
			try {
				Bundle bundle = (Bundle) state;
				for (String key : bundle.keySet()) {
					if (key.startsWith(FRAGMENT_SAVE_PREFIX)) {
						int position = Integer.parseInt(key.substring(FRAGMENT_SAVE_PREFIX.length()));
						Fragment f = fragmentManager.getFragment(bundle, key);
						holdFragment(position, f);
						CustomLog.w("MainActivity", "restoreState1 : " + position);
					}
					CustomLog.w("MainActivity", "restoreState2 : " + key);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Refetches the emoticon list and rewrites the bundled files when the sync date is missing,
	 * differs from SYNC_ITEM_EMOTICON_DATE, or checkThumbnail returns true.
	 */
	private void downloadItemThumbnail() {
		boolean isThumbDownloaded = ItemContentManager.getInstance().checkThumbnail("EMOTICON");
		String syncEmoticonDate = DBHelper.getInstance().getSyncDate(DBHelper.SYNC_CATEGORY.ITEM_EMOTICON.name());
		CustomLog.v(TAG, "downloadItemThumbnail, ITEM_EMOTICON " + isThumbDownloaded);

		if (syncEmoticonDate == null || !syncEmoticonDate.equals(DBHelper.SYNC_ITEM_EMOTICON_DATE) || isThumbDownloaded) {
			lookupItemList("EMOTICON");
			restoreEmoticonThumbFile();
			restoreEmoticonFile();
		}
	}

	/**
	 * Inserts an item when isInsertedFilterItem returns -25535 and updates it otherwise. The sync
	 * date is recorded only after every item is processed, and only for the four listed
	 * categories; a parse error skips it.
	 */
	private void lookupItemList(final String category) {
		ApiHelper.getInstance().getItemActiveList(category, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONArray response = new JSONArray(new String(responseBody));
					CustomLog.e(TAG, "lookupItemList" + TAG + " : " + response.toString());

					for (int i = 0; i < response.length(); i++) {
						FilterItemElement itemElement = Utils.parseJsonData(response.getJSONObject(i),FilterItemElement.class);
						if (DBHelper.getInstance().isInsertedFilterItem(itemElement.getItemId(), category) == -25535) {
							DBHelper.getInstance().insertFilterItemElement(itemElement, category);
						} else {
							DBHelper.getInstance().updateFilterItemElement(itemElement, category);
						}
					}

					DBHelper.SYNC_CATEGORY cate = null;
					switch (category){
						case "OVERLAY":
							cate = DBHelper.SYNC_CATEGORY.ITEM_OVERLAY;
							break;
						case "STICKER":
							cate = DBHelper.SYNC_CATEGORY.ITEM_STICKER;
							break;
						case "TIME_STICKER":
							cate = DBHelper.SYNC_CATEGORY.ITEM_TIME_STICKER;
							break;
						case "EMOTICON":
							cate = DBHelper.SYNC_CATEGORY.ITEM_EMOTICON;
							break;
					}
					if(cate != null)
						DBHelper.getInstance().insertSyncDate(cate.name());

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

	// for restore emoticon file from Raw.
	public void restoreEmoticonFile() {
		// Copies eight raw resources into the CONTENT folder named by entry name plus ".webp"; for
		// example, ec1 becomes ec1.webp. A failure on one file is logged and the rest continue.
		int[] rawFileId =
				{
						R.raw.ec1,
						R.raw.ec2,
						R.raw.ec3,
						R.raw.ec4,
						R.raw.ec5,
						R.raw.ec6,
						R.raw.ec7,
						R.raw.ec8,
				};

		String path = ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT";
		for (int item : rawFileId) {
			InputStream resourceSteram = getResources().openRawResource(item);
			String fileName = getResources().getResourceEntryName(item) + ".webp";
			CustomLog.v(TAG, "restore filename : " + fileName);
			try {
				Utils.createDirectoryAndSaveFile(resourceSteram, path, fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			CustomLog.v(TAG, "restoreEmoticonFile : " + path + ".." + fileName);
		}
	}

	public void restoreEmoticonThumbFile() {
		// Same as restoreEmoticonFile, but into the THUMBNAIL folder with ".png"; for example,
		// ec1_t becomes ec1_t.png.
		int[] rawFileId =
				{
						R.raw.ec1_t,
						R.raw.ec2_t,
						R.raw.ec3_t,
						R.raw.ec4_t,
						R.raw.ec5_t,
						R.raw.ec6_t,
						R.raw.ec7_t,
						R.raw.ec8_t,
				};

		String path = ItemContentManager.EMOTICON_DIR + File.separator + "THUMBNAIL";
		for (int item : rawFileId) {
			InputStream resourceSteram = getResources().openRawResource(item);
			String fileName = getResources().getResourceEntryName(item) + ".png";
			CustomLog.v(TAG, "restore Thumbname : " + fileName);
			try {
				Utils.createDirectoryAndSaveFile(resourceSteram, path, fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			CustomLog.v(TAG, "restoreEmoticonThumb : " + path + ".." + fileName);
		}
	}

	/**
	 * Feeds the text through case 904 as a live message, so it takes the same routing as chat from
	 * the server.
	 */
	public void recvArgoTeamChat(String userCallNumber, String msg) {
		HashMap<String, String> itemInfo = new HashMap<String, String>();
		itemInfo.put("userCallNumber", userCallNumber);
		itemInfo.put("chatMsg", msg);
		itemInfo.put("isDelay", "false");

		Message message = new Message();
		message.what = 904;
		message.obj = itemInfo;
		mHandler.sendMessage(message);
	}

	private void initDrawer() {

		mRootDrawerLayout = (CustomDrawerLayout) findViewById(R.id.main_drawer_layout);
		mRootDrawerLayout.addDrawerListener(myDrawerListener);
		// Locked closed, so the user cannot swipe it open and only code can open it.
		mRootDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		main_drawer_my_info_btn	= (ViewGroup) findViewById(R.id.main_drawer_my_info_btn);
		main_drawer_my_image	= (RadiusImageView) findViewById(R.id.main_drawer_my_image);
		main_drawer_name_tv		= (TextView) findViewById(R.id.main_drawer_name_tv);
		main_drawer_coin_btn	= (ViewGroup) findViewById(R.id.main_drawer_coin_btn);
		main_drawer_coin_tv		= (TextView) findViewById(R.id.main_drawer_coin_tv);
		main_drawer_like_tv		= (TextView) findViewById(R.id.main_drawer_like_tv);
		main_drawer_shop_btn	= (ViewGroup) findViewById(R.id.main_drawer_shop_btn);

		main_drawer_friends_btn			= (ViewGroup) findViewById(R.id.main_drawer_friends_btn);
		main_drawer_friends_layout		= (ViewGroup) findViewById(R.id.main_drawer_friends_layout);
		// Both submenus start collapsed; the toggle methods flip them.
		main_drawer_friends_layout.setVisibility(View.GONE);
		main_drawer_friends_list_btn	= (ViewGroup) findViewById(R.id.main_drawer_friends_list_btn);
		main_drawer_friends_hidden_btn	= (ViewGroup) findViewById(R.id.main_drawer_friends_hidden_btn);
		main_drawer_friends_blocked_btn	= (ViewGroup) findViewById(R.id.main_drawer_friends_blocked_btn);

		main_drawer_settings_btn		= (ViewGroup) findViewById(R.id.main_drawer_settings_btn);
		main_drawer_settings_layout		= (ViewGroup) findViewById(R.id.main_drawer_settings_layout);
		main_drawer_settings_layout.setVisibility(View.GONE);


		main_drawer_introduce_btn		= (ViewGroup) findViewById(R.id.main_drawer_introduce_btn);
		main_drawer_remove_history_btn	= (ViewGroup) findViewById(R.id.main_drawer_remove_history_btn);
		main_drawer_logout_btn			= (ViewGroup) findViewById(R.id.main_drawer_logout_btn);
		main_drawer_review_btn			= (ViewGroup) findViewById(R.id.main_drawer_review_btn);

		main_drawer_blurry_option_switch	= (Switch) findViewById(R.id.main_drawer_blurry_option_switch);
		main_drawer_all_alarm_switch		= (Switch) findViewById(R.id.main_drawer_all_alarm_switch);

		((TextView) findViewById(R.id.main_drawer_shop_tv)).setText(getString(R.string.LN_CASH_PURCHASE));

		// These buttons open their screens through the interstitial helper, which receives the
		// intent to start.
		main_drawer_my_info_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, MyProfileDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				AdsUtils.AdMost_Interstitial(MainActivity.this, intent);
			}
		});

		main_drawer_friends_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleDrawerFriendsLayout();
			}
		});

		main_drawer_friends_list_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setTabSelected(R.id.main_tab_chatlist);
				setTopSelected(R.id.main_top_tab_friend);
				mViewPager.setCurrentItem(1, false);
				checkProfileChanges();
				if (mRootDrawerLayout != null && mRootDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mRootDrawerLayout.closeDrawer(GravityCompat.START);
				}
			}
		});
		main_drawer_friends_hidden_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, UserManageDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				// The hidden button passes manageType 0 and the blocked button passes 1 to the
				// same activity.
				intent.putExtra("manageType", 0);
				AdsUtils.AdMost_Interstitial(MainActivity.this, intent);
			}
		});
		main_drawer_friends_blocked_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, UserManageDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.putExtra("manageType", 1);
				AdsUtils.AdMost_Interstitial(MainActivity.this, intent);
			}
		});

		main_drawer_settings_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleDrawerSettingsLayout();
			}
		});
		main_drawer_remove_history_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteCallHistory();
			}
		});
		main_drawer_logout_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logout(true);
			}
		});
		main_drawer_review_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+ getPackageName()));
				startActivity(intent);
			}
		});

		// The switch starts from the saved pref; each change writes the pref and tells the
		// settings page.
		final String blurryPref = getString(R.string.pref_blurry_option_enable);
		main_drawer_blurry_option_switch.setChecked(Utils.getSharedPrefBoolean(blurryPref, false));
		main_drawer_blurry_option_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				Utils.putSharedPrefBoolean(blurryPref, isChecked);
				sendMessageToFragment(SETTING_FRAGMENT, FragmentMessage.UPDATE_BLUR_FLAG, null);
			}
		});

		// Inverse of the ignore pref: checked means alarms are on, and isIgnoredAlarm reads the
		// same key.
		main_drawer_all_alarm_switch.setChecked(!Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false));
		main_drawer_all_alarm_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), !isChecked);
			}
		});
		// Fills the drawer at once from local data; onCreate refreshes it again after its lookup
		// succeeds.
		getMyStatus();
	}

	/**
	 * Does nothing while MY_USER_INFO is null. The image comes from the stored thumbnail, or the
	 * default when there is none or it is empty; the coin count comes from prefs.
	 */
	public void getMyStatus() {
		if (ArgoConstants.MY_USER_INFO != null) {
			byte[] data = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);
			if (data != null && data.length != 0) {
				Bitmap bitmap = Utils.createThumbnail(data);
				main_drawer_my_image.setImageBitmap(bitmap);
			} else {
				main_drawer_my_image.setImageDrawable(getResources().getDrawable(R.drawable.img_profile_me));
			}
			main_drawer_name_tv.setText(ArgoConstants.MY_USER_INFO.getUserName());
			int coin = Utils.getSharedPrefInt(getString(R.string.pref_remain_token));
			main_drawer_coin_tv.setText("" + coin);
			main_drawer_like_tv.setText(ArgoConstants.MY_USER_INFO.getLikeItCount());
		}
	}

	/**
	 * The button's selected state is the single source of truth, and the submenu's visibility
	 * follows it.
	 */
	private void toggleDrawerFriendsLayout() {
		boolean isFriendSelected = !main_drawer_friends_btn.isSelected();
		main_drawer_friends_btn.setSelected(isFriendSelected);
		main_drawer_friends_layout.setVisibility(isFriendSelected ? View.VISIBLE : View.GONE);
	}

	private void toggleDrawerSettingsLayout() {
		boolean isSettingsSelected = !main_drawer_settings_btn.isSelected();
		main_drawer_settings_btn.setSelected(isSettingsSelected);
		main_drawer_settings_layout.setVisibility(isSettingsSelected ? View.VISIBLE : View.GONE);
	}

	/**
	 * Pauses the call preview while the drawer is open and resumes it on close; opening also
	 * redraws my info.
	 */
	private final DrawerLayout.DrawerListener myDrawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerClosed(View arg0) {
			sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.RESUME_PREVIEW, null);
		}

		@Override
		public void onDrawerOpened(View arg0) {
			sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.PAUSE_PREVIEW, null);

			getMyStatus();
		}

		@Override
		public void onDrawerSlide(View arg0, float arg1) {

		}

		@Override
		public void onDrawerStateChanged(int arg0) {

		}
	};

	/**
	 * Order of back handling: close the drawer, else return to page 3, else ask to exit.
	 */
	@Override
	public void onBackPressed() {
		if (mRootDrawerLayout != null && mRootDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mRootDrawerLayout.closeDrawer(GravityCompat.START);
		} else if (mViewPager != null && mViewPager.getCurrentItem() != 3) {
			movePreviewPage();
		} else {
			exitAlertDialog();
		}
	}

	/**
	 * setCancelable(true) comes after the false call, so the dialog can be dismissed by back. Yes
	 * dismisses it and opens ExitActivity; no only dismisses it.
	 */
	public void exitAlertDialog() {
		final Dialog dialog = new Dialog(MainActivity.this, R.style.creativeDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.exitalert_dialog);
		dialog.setCancelable(true);
		AdsUtils.AdMost_Banner(MainActivity.this, (RelativeLayout)findViewById(R.id.relative_native));
		TextView yes = (TextView) dialog.findViewById(R.id.yes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Intent page = new Intent(MainActivity.this, ExitActivity.class);
				startActivity(page);
			}
		});

		TextView no = (TextView) dialog.findViewById(R.id.no);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}

		});
		dialog.show();

	}
}
