/*
 * Shows the user's contacts as an expandable list with three groups: the user's own row,
 * favorites, and all visible friends. makeFriendsListFromDB builds the groups from the local
 * database and attaches a fresh adapter. Updates arrive through onMessage and are mostly queued on
 * a main-thread Handler, which changes the shared lists and notifies the adapter. Status changes
 * go to the server through friendStatusChange; on success the database row is updated and an add
 * or remove message is queued. initComponent must build the own-row list before the friend list,
 * because that list becomes group 0.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Activity.main.AddUserDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.MyProfileDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.RecommendVideoActivity;
import com.quavonex.videocalllivechat.Activity.main.UserProfileDialogActivity;
import com.quavonex.videocalllivechat.AdHelper.AdsUtils;
import com.quavonex.videocalllivechat.Adapter.UserExpandableListAdapter;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Dialog.UserStateControlDialog;
import com.quavonex.videocalllivechat.Interface.FragmentLifeCycle;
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

/**
 * Group positions are fixed: 0 is the own row, 1 is favorites, 2 is all friends. The adapter holds
 * these same list objects, so in-place edits show after a notify call.
 */
public class UserListFragment extends BaseFragment implements FragmentLifeCycle {

    private static final String TAG = "UserListFragment";

    /**
     * Group titles, in the same order as the mChildList indices.
     */
    private ArrayList<String> mParentList;
    /**
     * Rebuilt on every makeFriendsListFromDB call, holding mMyUserData, mFavoriteList and
     * mUserList in that order.
     */
    private ArrayList<ArrayList<UserListItem>> mChildList;
    public UserExpandableListAdapter mUserListAdapter;

    /**
     * Every NORMAL and FAVORITES friend, so favorites appear here as well. Sorted by
     * comparator_time.
     */
    public ArrayList<UserListItem> mUserList;

    /**
     * FAVORITES friends only, sorted by name. When built from the database, these are separate
     * UserListItem objects from the matching rows in mUserList.
     */
    public ArrayList<UserListItem> mFavoriteList;

    /**
     * Holds at most one item, the own row. It stays empty if isInserted returns neither checked
     * value.
     */
    public ArrayList<UserListItem> mMyUserData;

    /**
     * Bound to the main looper, so list changes and adapter notifications run on the UI thread
     * even when messages are sent from network callbacks.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // Messages can still arrive after the fragment is detached. Those are dropped.
            if(!isAdded()){
                return;
            }

            switch(msg.what){

                case ADD_USER_LIST: {

                    // The message object carries the friend's call number.
                    String userCallNumber = msg.obj.toString();

                    byte[] thumbImg = DBHelper.getInstance().getUserThumbImg(userCallNumber);

                    FriendItem friendItem = DBHelper.getInstance().getJoinedFriendUser(userCallNumber);

                    // A number missing from the joined-friend table adds nothing and triggers no
                    // redraw.
                    if(friendItem == null){
                        return;
                    }

                    // The new row goes only into the all-friends group. friendStatusChange sends
                    // ADD_USER_LIST only for the NORMAL status.
                    if(thumbImg != null) {

                        mUserList.add(new UserListItem(thumbImg, friendItem));

                    }else{
                        mUserList.add(new UserListItem(null, friendItem));
                    }

                    // Both groups are re-sorted so the new row lands in order before the redraw.
                    Collections.sort(mUserList, comparator_time);
                    Collections.sort(mFavoriteList, comparator_name);

                    mUserListAdapter.notifyDataSetChangedWithProfile();

                    break;
                }

                case REMOVE_USER_LIST: {

                    String userCallNumber = msg.obj.toString();

                    // Stepping i back keeps it on the element that shifted into the removed slot,
                    // so every matching row goes. For example, removing B from [A,B,B]: at i=1 the
                    // list becomes [A,B], i drops to 0, the loop raises it to 1, and the second B
                    // is removed.
                    for (int i = 0; i < mUserList.size(); i++) {

                        UserListItem item = mUserList.get(i);

                        if (userCallNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {

                            mUserList.remove(item);
                            i--;

                        }

                    }


                    // The same sweep runs on favorites, so the friend leaves both groups.
                    for (int i = 0; i < mFavoriteList.size(); i++) {

                        UserListItem item = mFavoriteList.get(i);

                        if (userCallNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {

                            mFavoriteList.remove(item);
                            i--;

                        }

                    }

                    mUserListAdapter.notifyDataSetChangedWithProfile();


                    break;
                }

                case CHANGE_MY_PROFILE_IMG: {

                    // Expects the own row to exist in mMyUserData, and swaps in the downloaded
                    // image bytes.
                    mMyUserData.get(0).setUserImage((byte[]) msg.obj);

                    mUserListAdapter.notifyDataSetChanged();

                    break;
                }
            }
        }
    };

    /**
     * Message codes used by mHandler.
     */
    private static final int ADD_USER_LIST = 11;
    private static final int REMOVE_USER_LIST = 12;
    private static final int CHANGE_MY_PROFILE_IMG = 13;

    /**
     * Orders rows by user name with a Collator for the default locale, so the order follows local
     * alphabet rules rather than raw char codes.
     */
    public static final Comparator<UserListItem> comparator_name = new Comparator<UserListItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(UserListItem object1, UserListItem object2) {
            return collator.compare(object1.getUserName(), object2.getUserName());
        }
    };

    /**
     * The arguments are swapped, so the order is descending. The modification date strings are
     * compared as text through the collator.
     */
    public static final Comparator<UserListItem> comparator_time = new Comparator<UserListItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(UserListItem object1, UserListItem object2) {
            return collator.compare(object2.getFriendItem().getModDateGMT(), object1.getFriendItem().getModDateGMT());
        }
    };

    /**
     * Kept across onCreateView calls, so the inflated view, lists and adapter survive a view
     * re-creation.
     */
    private View mView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both pending messages and posted runnables, so none of them touch the lists after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the first call inflates and initializes. Later calls hand back the cached view.
        if(mView == null){

            CustomLog.i(TAG, "onCreateView, view is null");

            mView = inflater.inflate(R.layout.fragment_user_list, container, false);

            RelativeLayout relativeBanner = (RelativeLayout)  mView.findViewById(R.id.relative_native);

            // Loads a banner ad into the relative_native container.
            AdsUtils.AdMost_Banner(getActivity(), relativeBanner);

            initComponent();
        }

        return mView;

    }

    /**
     * Starts hidden. Only UPDATE_RECOMMEND_VIDEO_MENU changes its visibility afterwards.
     */
    private ViewGroup mRecommendHeader;
    private void initComponent() {

        // Title order must match the child list positions set in makeFriendsListFromDB.
        mParentList = new ArrayList<>();
        mParentList.add(getString(R.string.LN_FRIEND_MY_FRIEND));
        mParentList.add(getString(R.string.LN_FRIEND_FAVORITE));
        mParentList.add(getString(R.string.LN_FRIEND_FRIEND));


        mMyUserData = new ArrayList<>();

        // Builds a FriendItem for the user's own row from the current user's info and call number.
        FriendItem meFriendItem = new FriendItem();
        meFriendItem.setFriendUser(ArgoConstants.MY_USER_INFO);
        meFriendItem.setFriendUserCallNumber(ArgoConstants.MY_CALL_NUMBER);

        // 25535: own image is stored, -25535: not stored yet
        int result = DBHelper.getInstance().isInserted("UserImgTable", ArgoConstants.MY_CALL_NUMBER);

        byte[] myImg = null;
        if(result == 25535)
        {
            myImg = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);

            UserListItem item = new UserListItem(myImg, meFriendItem);
            mMyUserData.add(item);

        }else if(result == -25535){

            // No stored image yet, so the row starts without one. downloadMyProfileImg fills it in
            // later through CHANGE_MY_PROFILE_IMG.
            UserListItem item = new UserListItem(null, meFriendItem);
            mMyUserData.add(item);
            downloadMyProfileImg();
        }

        // Started through the host activity with request code 2010, so the result reaches the
        // activity rather than this fragment.
        mView.findViewById(R.id.appbar_option_add).setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), AddUserDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            getActivity().startActivityForResult(intent, 2010);
        });


        // Must run after mMyUserData is filled, because that list is placed at group 0.
        makeFriendsListFromDB();

        initRecommendHeader();
    }

    private void initRecommendHeader() {

        mRecommendHeader = mView.findViewById(R.id.recommend_video_header);
        mRecommendHeader.setVisibility(View.GONE);
        mRecommendHeader.setOnClickListener((v) -> {

            // Started from the fragment itself with request code 0, so the result is delivered to
            // this fragment.
            startActivityForResult(new Intent(getContext(), RecommendVideoActivity.class), 0);

        });

        // When isGuroja is set, only the header's text view is hidden; the header itself keeps its
        // click handler.
        if(ArgoConstants.isGuroja){

            mView.findViewById(R.id.recommend_video_header_tv).setVisibility(View.GONE);

        }

    }

    /**
     * Dispatches host messages. Add and remove are queued on mHandler, while REFRESH,
     * REFRESH_STATUS and REFRESH_PROFILE run on the calling thread.
     */
    @Override
    public void onMessage(FragmentMessage type, HashMap<String, Object> data) {

        if(!isAdded()){
            return;
        }

        if (type == FragmentMessage.ADD_USER) {

            CustomLog.e("ARGO", "addUser");

            Message msg = new Message();
            msg.what = ADD_USER_LIST;
            // The data map must carry "userCallNumber", because the handler calls toString on it.
            msg.obj = data.get("userCallNumber");
            mHandler.sendMessage(msg);

        } else if (type == FragmentMessage.REMOVE_USER) {

            Message msg = new Message();
            msg.what = REMOVE_USER_LIST;
            msg.obj = data.get("userCallNumber");
            mHandler.sendMessage(msg);

        } else if (type == FragmentMessage.CHANGE_MY_PROFILE) {

            // Runs on the main thread. It loads the full profile image, not the thumbnail, into
            // the first row of group 0, which is the same object as mMyUserData.get(0). The two
            // set calls store the same references back.
            mHandler.post(() -> {

                byte[] myImg = DBHelper.getInstance().getUserProfileImg(ArgoConstants.MY_CALL_NUMBER);

                ArrayList<UserListItem> myProfileList = mChildList.get(0);
                UserListItem myProfileItem = myProfileList.get(0);

                myProfileItem.setUserImage(myImg);

                myProfileList.set(0, myProfileItem);

                mChildList.set(0, myProfileList);

                mUserListAdapter.notifyDataSetChanged();

            });

        } else if (type == FragmentMessage.REFRESH_STATUS) {

            // Moves the friend between groups according to the status now stored in the database.
            refreshStatus((String)data.get("userCallNumber"));

        } else if (type == FragmentMessage.REFRESH) {

            // Rebuilds every list from the database and attaches a new adapter.
            makeFriendsListFromDB();

        } else if (type == FragmentMessage.REFRESH_PROFILE) {

            // Null data only redraws. Otherwise one friend's image is reloaded.
            if(data == null){

                mUserListAdapter.notifyDataSetChanged();

            } else {

                friendProfileChange((String)data.get("userCallNumber"));

            }
        } else if(type == FragmentMessage.CUTOUT) {

            // Not silent, so on a successful reply the friend is removed from both groups.
            friendStatusChange((String)data.get("userCallNumber"), "CUTOUT", false);

        } else if(type == FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU){

            // Expected to be a View visibility constant such as VISIBLE or GONE, and applied as
            // is.
            int visible = (int)data.get("visible");

            mRecommendHeader.setVisibility(visible);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Posted to the main looper, so the name sync runs after resume, on the UI thread.
        mHandler.post(() -> {

            // Nothing to sync before initComponent has built the own row or while the current user
            // info is unset.
            if(mMyUserData == null || mMyUserData.size() == 0 || ArgoConstants.MY_USER_INFO == null){
                return;
            }

            UserListItem myInfoData = mMyUserData.get(0);

            if (myInfoData != null) {

                String userName1 = myInfoData.getUserName();
                String userName2 = ArgoConstants.MY_USER_INFO.getUserNameWithAppType();

                // Updates the row and redraws only when both names exist and differ.
                if (userName1 != null && userName2 != null && !userName1.equals(userName2)) {

                    myInfoData.setUserName(userName2);

                    mUserListAdapter.notifyDataSetChanged();

                }
            }

        });
    }

    /**
     * Creates new list objects and a new adapter on every call, reattaches both click listeners,
     * then sorts and redraws.
     */
    private void makeFriendsListFromDB() {

        mUserList = new ArrayList<>();

        mFavoriteList = new ArrayList<>();

        mChildList = new ArrayList<>();

        // Keyed by friend call number.
        HashMap<String, FriendItem> friendMap = DBHelper.getInstance().getAllJoinedFriendUser();

        if (friendMap != null) {

            HashMap<String, byte[]> mImgMap = DBHelper.getInstance().getAllUserThumbImg();

            for (String userCallNumber : friendMap.keySet()) {

                FriendItem friendItem = friendMap.get(userCallNumber);

                // A key with a null entry has its stored profile image deleted and gets no row.
                if (friendItem == null) {
                    DBHelper.getInstance().deleteUserProfileImg(userCallNumber);
                    continue;
                }

                // Hidden and cut-out friends are not listed.
                if (friendItem.getFriendStatusCode().equals("HIDE") || friendItem.getFriendStatusCode().equals("CUTOUT")) {
                    continue;
                }

                // Friends whose relation status equals the ordinal of RECV or IGNORE are skipped.
                if (friendItem.getRelationStatus() == ArgoConstants.FriendRequestSubType.RECV.ordinal() || friendItem.getRelationStatus() == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                    continue;
                }

                // Thumbnails come from one bulk query. A friend without one gets a row with a null
                // image.
                byte[] profile = mImgMap.get(userCallNumber);

                if (profile != null) {

                    // A favorite gets two separate items, one per group. Status codes other than
                    // FAVORITES and NORMAL produce no row.
                    if (friendItem.getFriendStatusCode().equals("FAVORITES")) {
                        mFavoriteList.add(new UserListItem(profile, friendItem));
                        mUserList.add(new UserListItem(profile, friendItem));
                    } else if (friendItem.getFriendStatusCode().equals("NORMAL")) {
                        mUserList.add(new UserListItem(profile, friendItem));
                    }

                } else {

                    if (friendItem.getFriendStatusCode().equals("FAVORITES")) {
                        mFavoriteList.add(new UserListItem(null, friendItem));
                        mUserList.add(new UserListItem(null, friendItem));
                    } else if (friendItem.getFriendStatusCode().equals("NORMAL")) {
                        mUserList.add(new UserListItem(null, friendItem));
                    }
                }


            }

        }


        // Positions match the mParentList titles.
        mChildList.add(0, mMyUserData);
        mChildList.add(1, mFavoriteList);
        mChildList.add(2, mUserList);

        mUserListAdapter = new UserExpandableListAdapter(getContext(), mParentList, mChildList);

        ExpandableListView userListView = mView.findViewById(R.id.expandable_user_list);

        userListView.setAdapter(mUserListAdapter);


        userListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, l) -> {

            // Any tap in group 0 opens the own profile, whatever the child index. The intent is
            // passed to the interstitial ad helper.
            if(groupPosition == 0){

                Intent intent = new Intent(getContext(), MyProfileDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                AdsUtils.AdMost_Interstitial(getActivity(), intent);

                // Returning false leaves the click unconsumed.
                return false;
            }

            UserListItem item = (UserListItem) mUserListAdapter.getChild(groupPosition, childPosition);

            // The friend's UserInfo is read from the database, and its call number is passed to
            // the profile screen.
            UserInfo userData = DBHelper.getInstance().getUser(item.getFriendItem().getFriendUserCallNumber());

            Intent intent = new Intent(getContext(), UserProfileDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("userCallNumber", userData.getUserCallNumber());
            intent.putExtra("isHistory", false);

            AdsUtils.AdMost_Interstitial(getActivity(), intent);

            return false;
        });

        userListView.setOnItemLongClickListener((adapterView, view, i, l) -> {

            // For an ExpandableListView, the id argument holds the packed group/child position.
            long packedPos = l;

            int type = ExpandableListView.getPackedPositionType(packedPos);

            // Long presses on group headers fall through to default handling.
            if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                return false;
            }

            int group = ExpandableListView.getPackedPositionGroup(packedPos);
            int child = ExpandableListView.getPackedPositionChild(packedPos);

            // own profile row has no state menu
            if (group == 0 && child == 0) {
                return false;
            }

            FriendItem item = ((UserListItem) mUserListAdapter.getChild(group, child)).getFriendItem();

            DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_NORMAL");

            // Each dialog choice sends a status code with isSilence false. On success, HIDE and
            // CUTOUT remove the friend from both groups, and NORMAL adds the friend to the
            // all-friends group.
            UserStateControlDialog stateControlDialog = new UserStateControlDialog(getContext()
                    , item.getFriendUser().getUserName()
                    , new UserStateControlDialog.UserStateControlListener() {

                @Override
                public void onUserHide() {

                    friendStatusChange(item.getFriendUserCallNumber(), "HIDE", false);

                }

                @Override
                public void onUserCutout() {

                    friendStatusChange(item.getFriendUserCallNumber(), "CUTOUT", false);

                }

                @Override
                public void onUserBackToFriendList() {

                    friendStatusChange(item.getFriendUserCallNumber(), "NORMAL", false);

                }
            });

            stateControlDialog.show();

            // Consumes the long press, so no child click fires as well.
            return true;
        });

        // Runs after the adapter is attached. The adapter holds the list references, so sorting in
        // place is what it displays.
        Collections.sort(mUserList, comparator_time);
        Collections.sort(mFavoriteList, comparator_name);

        mUserListAdapter.notifyDataSetChangedWithProfile();
    }

    /**
     * Mirrors a stored status change in the groups. FAVORITES copies the matching main-list item
     * into favorites, and NORMAL removes it from favorites. Each match also sends the status to
     * the server with isSilence true, so a successful reply only updates the database.
     */
    private void refreshStatus(String userCallNumber) {

        FriendItem friendItem = DBHelper.getInstance().getFriendUser(userCallNumber);

        // The friend row is expected to exist in the database.
        if (friendItem.getFriendStatusCode().equals("FAVORITES")) {

            for(int i=0; i<mUserList.size(); i++){

                UserListItem userListItem = mUserList.get(i);

                if(userListItem.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)){

                    mFavoriteList.add(userListItem);

                    friendStatusChange(userCallNumber, "FAVORITES", true);
                }
            }

        } else if (friendItem.getFriendStatusCode().equals("NORMAL")) {

            for(int i=0; i<mFavoriteList.size(); i++){

                UserListItem userListItem = mFavoriteList.get(i);

                if(userListItem.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)){

                    mFavoriteList.remove(userListItem);

                    friendStatusChange(userCallNumber, "NORMAL", true);
                }
            }

        }

        // Redraws right away, without waiting for the server reply.
        mUserListAdapter.notifyDataSetChanged();
    }

    /**
     * isSilence true limits a successful reply to a database update. Otherwise NORMAL queues
     * ADD_USER_LIST and any other code queues REMOVE_USER_LIST; for example, "HIDE" leads to a
     * removal from both groups.
     */
    public void friendStatusChange(final String userCallNumber, final String friendStatusCode, final boolean isSilence) {

        CustomLog.e("ARGO","friendStatusChange : " + userCallNumber + " , " + friendStatusCode);

        RequestParams params = new RequestParams();
        params.add("friendStatusCode", friendStatusCode);

        ApiHelper.getInstance().friendStatusChange(userCallNumber, params, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Any exception, such as a missing friend row, is logged and swallowed. The
                // database and the lists then stay unchanged for this reply.
                try {

                    FriendItem friendItem = DBHelper.getInstance().getFriendUser(userCallNumber);

                    friendItem.setFriendStatusCode(friendStatusCode);

                    DBHelper.getInstance().updateFriendUser(friendItem);

                    if (friendStatusCode.equals("NORMAL")) {

                        if (isSilence == false) {

                            Message msg = new Message();
                            msg.obj = userCallNumber;
                            msg.what = ADD_USER_LIST;
                            mHandler.sendMessage(msg);
                        }

                    } else {

                        if (isSilence == false) {

                            Message msg = new Message();
                            msg.obj = userCallNumber;
                            msg.what = REMOVE_USER_LIST;
                            mHandler.sendMessage(msg);
                        }
                    }

                } catch (Exception e) {

                    CustomLog.d("ARGO", "CATCH : " + e.toString());
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);

                // Only a 403 shows a toast. All other failure handling comes from the base
                // CallbackHandler.
                if (statusCode == 403) {

                    Utils.showSimpleToast(UserListFragment.this.getContext(), R.string.LN_LOGIN_NETWORK_BAD);

                }
            }
        });
    }

    private void friendProfileChange(String userCallNumber) {

        byte[] profile = DBHelper.getInstance().getUserProfileImg(userCallNumber);

        // Stops at the first match in each group. The favorites group is searched too, because a
        // favorite has its own row there.
        for (int i = 0; i < mUserList.size(); i++) {

            UserListItem userListItem = mUserList.get(i);

            if (userCallNumber.equals(userListItem.getFriendItem().getFriendUserCallNumber())) {

                userListItem.setUserImage(profile);

                mUserListAdapter.notifyDataSetChanged();

                break;
            }
        }

        for (int i = 0; i < mFavoriteList.size(); i++) {

            UserListItem userListItem = mFavoriteList.get(i);

            if (userCallNumber.equals(userListItem.getFriendItem().getFriendUserCallNumber())) {

                userListItem.setUserImage(profile);

                mUserListAdapter.notifyDataSetChanged();

                // Returning here or ending the loop has the same effect, since this is the last
                // step.
                return;
            }
        }

    }

    /**
     * Downloads the user's own image. A non-null body is stored, announced to the call pager
     * fragment through the host activity, and queued to update the own row.
     */
    private void downloadMyProfileImg() {

        ApiHelper.getInstance().userProfileImgDownload(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {

                    DBHelper.getInstance().insertProfileImg(ArgoConstants.MY_CALL_NUMBER, responseBody);

                    // The activity can be null once the fragment is detached. In that case only
                    // the local update is queued.
                    MainActivity activity = (MainActivity) UserListFragment.this.getActivity();
                    if (activity != null) {
                        activity.sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.CHANGE_MY_PROFILE, null);
                    }

                    Message message = new Message();
                    message.what = CHANGE_MY_PROFILE_IMG;
                    message.obj = responseBody;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Stores a downloaded friend image, then hands it to updateUserProfile for the on-screen rows.
     */
    private void userProfileImgDownload(final String userCallNumber, final String friendStatusCode) {

        ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {

                    DBHelper.getInstance().insertProfileImg(userCallNumber, responseBody);

                    UserListFragment.this.updateUserProfile(userCallNumber, friendStatusCode, responseBody);

                }
            }
        });
    }

    /**
     * Pager visibility changes need no work here; list updates come through onMessage.
     */
    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {

    }

    /**
     * Posted to the main thread. It sets the image on the first matching all-friends row, and,
     * only for the FAVORITES status, on the first matching favorites row. It does not notify the
     * adapter, so the new image shows on the next redraw.
     */
    public void updateUserProfile(String userCallNumber, String friendStatusCode, byte[] profile){

        mHandler.post(() -> {

            for (int i = 0; i < mUserList.size(); i++) {

                UserListItem userListItem = mUserList.get(i);

                if (userListItem.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {

                    userListItem.setUserImage(profile);
                    mUserList.set(i, userListItem);

                    break;
                }
            }

            // The favorites group is searched only when the caller passes the FAVORITES status.
            if (friendStatusCode.equals("FAVORITES")) {

                for (int i = 0; i < mFavoriteList.size(); i++) {

                    UserListItem userListItem = mFavoriteList.get(i);

                    if (userListItem.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {
                        userListItem.setUserImage(profile);

                        mFavoriteList.set(i, userListItem);
                        break;
                    }
                }
            }

        });

    }

}
