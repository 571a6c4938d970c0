package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.reflect.TypeToken;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Activity.main.ChatDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.RecommendVideoActivity;
import com.quavonex.videocalllivechat.AdHelper.AdsUtils;
import com.quavonex.videocalllivechat.Adapter.ChatRoomAdapter;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Interface.FragmentLifeCycle;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatRoomFragment extends BaseFragment implements FragmentLifeCycle {

    public ChatRoomAdapter mChatRoomAdapter;
    private HashMap<String, Integer> mBadgeCounter;

    private static final int UPDATE_ROOM_CONTENT = 100;
    private ViewGroup mRecommendHeader;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (!isAdded()) return;
            switch (msg.what) {
                case UPDATE_ROOM_CONTENT:
                    mChatRoomAdapter.sort(ChatRoomFragment.comparator);
                    mChatRoomAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    public static final Comparator<ChatRoomContent> comparator = new Comparator<ChatRoomContent>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(ChatRoomContent o1, ChatRoomContent o2) {
            return collator.compare(o2.getTime(), o1.getTime());
        }
    };

    private View mView;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_chat_room, container, false);
            initComponent();
        }
        return mView;
    }

    private void initComponent() {
        AdsUtils.AdMost_Banner(getActivity(), (RelativeLayout) mView.findViewById(R.id.relative_native));
        mChatRoomAdapter = new ChatRoomAdapter(getContext(), android.R.layout.simple_list_item_1);
        ListView chatListView = mView.findViewById(R.id.chatting_room_list);
        chatListView.setAdapter(mChatRoomAdapter);
        chatListView.setOnItemClickListener((adapterView, view, position, id) -> {
            startChatActivity(mChatRoomAdapter.getItem(position).getUserCallNumber());
        });
        chatListView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (mChatRoomAdapter.getItem(position) != null && !ArgoConstants.isArgoTeam(mChatRoomAdapter.getItem(position).getUserCallNumber())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.LN_CHAT_EXIT_MSG)).setCancelable(false)
                        .setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, id1) -> removeRoom(position))
                        .setNegativeButton(getString(R.string.LN_CANCEL), ChatRoomExitCancelListener.INSTANCE);
                AlertDialog alert = builder.create();
                alert.show();
            }
            return true;
        });
        if(ArgoConstants.isGuroja)
        {
            mView.findViewById(R.id.appbar_container).setVisibility(View.GONE);
        }
        initBadgeCounter();
        loadAllChatArchive();
        renewMessageListVisibility();
        initRecommendHeader();
    }

    static void onExitCancel(DialogInterface dialog, int which) {
    }

    private void initRecommendHeader() {
        mRecommendHeader = mView.findViewById(R.id.recommend_video_header);
        mRecommendHeader.setVisibility(View.GONE);
        mRecommendHeader.setOnClickListener(view ->
                startActivityForResult(new Intent(getContext(), RecommendVideoActivity.class), 0));

        if (ArgoConstants.isGuroja) {
            mView.findViewById(R.id.recommend_video_header_tv).setVisibility(View.GONE);
        }
    }

    private void initBadgeCounter() {
        String badgeArray = Utils.getSharedPrefString(getString(R.string.pref_badge_counter));
        mBadgeCounter = new HashMap<>();
        if (badgeArray != null) {
            mBadgeCounter = (HashMap<String, Integer>) Utils.parseJsonData(badgeArray, new TypeToken<HashMap<String, Integer>>() {
            }.getType());
        }
    }

    private void removeRoom(int position) {
        String userCallNumber = mChatRoomAdapter.getItem(position).getUserCallNumber();
        mChatRoomAdapter.remove(mChatRoomAdapter.getItem(position));
        DBHelper.getInstance().deleteChatArchive(userCallNumber);
        DBHelper.getInstance().deleteLastChat(userCallNumber);
        mBadgeCounter.remove(userCallNumber);
        changeChatTabBadge();
        renewMessageListVisibility();
    }

    private void loadChatArchive(String callNumber, boolean saveBadge) {
        HashMap<String, ChatContent> lastChatArchive = DBHelper.getInstance().getLastChatList();
        if (lastChatArchive != null && !lastChatArchive.isEmpty()) {
            ChatRoomContent roomContent = null;
            try {
                roomContent = makeRoomContent(callNumber, lastChatArchive.get(callNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (roomContent != null) {
                if (saveBadge) {
                    if (mBadgeCounter.containsKey(callNumber)) {
                        mBadgeCounter.put(callNumber, mBadgeCounter.get(callNumber) + 1);
                    } else {
                        mBadgeCounter.put(callNumber, 1);
                    }
                    roomContent.setBadgeCnt(mBadgeCounter.get(callNumber));
                }

                changeChatTabBadge();

                int existRoomPosition = mChatRoomAdapter.findPosition(callNumber);
                if (existRoomPosition == -1) {
                    mChatRoomAdapter.add(roomContent);
                } else {
                    ChatRoomContent room = mChatRoomAdapter.getItem(existRoomPosition);
                    room.setBadgeCnt(roomContent.getBadgeCnt());
                    room.setChat(roomContent.getChat());
                    room.setChatType(roomContent.getChatType());
                    room.setTime(roomContent.getTime());
                }
            }
        }
        mChatRoomAdapter.sort(comparator);
        mChatRoomAdapter.notifyDataSetChanged();
        renewMessageListVisibility();
    }

    private void loadAllChatArchive() {
        HashMap<String, ChatContent> data = DBHelper.getInstance().getLastChatList();
        checkArgoTeam(data);
        clearBadgeCounter(data);

        mChatRoomAdapter.clear();
        if (!data.isEmpty()) {
            for (String key : data.keySet()) {
                ChatRoomContent content = makeRoomContent(key, data.get(key));
                if (content != null) {
                    if (mBadgeCounter.containsKey(key)) {
                        content.setBadgeCnt(mBadgeCounter.get(key));
                    }
                    int findIdx = mChatRoomAdapter.findPosition(key);
                    if (findIdx == -1) {
                        mChatRoomAdapter.add(content);
                    } else {
                        mChatRoomAdapter.remove(mChatRoomAdapter.getItem(findIdx));
                        mChatRoomAdapter.add(content);
                    }
                }
            }

            changeChatTabBadge();
        }

        mChatRoomAdapter.sort(comparator);
        mChatRoomAdapter.notifyDataSetChanged();
    }

    private void checkArgoTeam(HashMap<String, ChatContent> data) {
        ArgoConstants.MY_TEAM_CALL_NUMBER = Utils.getSharedPrefString(getString(R.string.team_name), "YYYYYYYY");
        CustomLog.d("ARGO", "MY_TEAM_CALL_NUMBER : " + ArgoConstants.MY_TEAM_CALL_NUMBER);

        boolean existTeamChat = false;

        CustomLog.d("ARGO", "loadAllChatArchive : length = " + data.keySet().size());
        for (Map.Entry<String, ChatContent> str : data.entrySet()) {
            CustomLog.d("ARGO", "loadAllChatArchive : " + str.getKey() + " - " + str.getValue().getMsg());
            if (ArgoConstants.isArgoTeam(str.getKey())) {
                existTeamChat = true;
            }
        }

        if (ArgoConstants.isArgoTeam(ArgoConstants.MY_CALL_NUMBER)) {
            existTeamChat = true;
        }

        if (!existTeamChat) {
            CustomLog.d("ARGO", "checkArgoTeam : add");
        }
    }

    private void addArgoTeamChat() {

        UserInfo userInfo = new UserInfo();
        userInfo.setUserCallNumber("YYYYYYYY");
        userInfo.setUserName(getString(R.string.team_name));
        userInfo.setBirthYear("2000");
        userInfo.setGenderCode("M");
        userInfo.setCountryCode("KR");
        userInfo.setLikeItCount("0");
        userInfo.setLanguageCode("ko");
        userInfo.setTimezone("Asia/Seoul");
        userInfo.setAppType(ArgoConstants.APP_TYPE);
        userInfo.setUserStatus("USE");
        userInfo.setUserType("0");
        userInfo.setUserStatusModDateGMT("");
        userInfo.setAccountPauseStopDateGMT("");
        userInfo.setModDateGMT("");

        DBHelper.getInstance().insertUser(userInfo);

        FriendItem friendItem = new FriendItem();
        friendItem.setFriendStatusCode("NONE");
        friendItem.setFriendUserCallNumber("YYYYYYYY");
        friendItem.setFriendUser(userInfo);
        friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.RECV.ordinal());
        friendItem.setModDateGMT(userInfo.getModDateGMT());

        DBHelper.getInstance().insertFriend(friendItem);

        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.app_icon)).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        DBHelper.getInstance().insertProfileImg(userInfo.getUserCallNumber(), stream.toByteArray());

        ChatContent chatContent = new ChatContent(true, 10, "This is our ARGO TEAM function. We will bestow users with premium chat functions for communication purposes to make our ecosystem better.");
        DBHelper.getInstance().saveChatArchive("YYYYYYYY", chatContent);
        DBHelper.getInstance().insertLastChat("YYYYYYYY", chatContent);

        mChatRoomAdapter.add(makeRoomContent("YYYYYYYY", chatContent));
        mChatRoomAdapter.sort(comparator);
        mChatRoomAdapter.notifyDataSetChanged();

        if (MainActivity.getThis() != null) {
            MainActivity.getThis().recvArgoTeamChat("YYYYYYYY", "This is our ARGO TEAM function. We will bestow users with premium chat functions for communication purposes to make our ecosystem better.");
        }

        Utils.putSharedPrefString(getString(R.string.team_name), "YYYYYYYY");
    }

    private void clearBadgeCounter(HashMap<String, ChatContent> data) {
        if (!mBadgeCounter.isEmpty()) {
            if (data.size() != mBadgeCounter.size()) {
                ArrayList<String> newKeys = new ArrayList<>();
                newKeys.addAll(data.keySet());

                ArrayList<String> removeKey = new ArrayList<>();
                for (String key : mBadgeCounter.keySet()) {
                    if (!newKeys.contains(key)) {
                        removeKey.add(key);
                    }
                }

                for (String key : removeKey) {
                    mBadgeCounter.remove(key);
                }
            }
        }
    }

    private ChatRoomContent makeRoomContent(String callNumber, ChatContent content) {
        CustomLog.d("ARGO", "makeRoomContent : " + callNumber + " " + content.getMsg());
        int msgType = content.getType();
        String chatMsg = content.getMsg();
        UserInfo userInfo = DBHelper.getInstance().getUser(callNumber);
        if (userInfo == null && !ArgoConstants.isArgoTeam(callNumber)) return null;
        String userName = userInfo != null ? userInfo.getUserNameWithAppType() : getString(R.string.team_name);
        String userGender = userInfo != null ? userInfo.getGenderCode() : "N";

        switch (msgType) {
            case 10:
                if (chatMsg.contains("\u11A0")) {
                    int idx = chatMsg.lastIndexOf("\u11A0");
                    chatMsg = content.isRecved() ? chatMsg.substring(idx + 1, chatMsg.length()) : chatMsg.substring(0, idx);
                }
                break;
            case 14:
                chatMsg = "\uD30C\uC77C";
                break;
            case 11:
                if (content.isRecved()) {
                    chatMsg = String.format(getString(R.string.LN_CHAT_RECV_IMAGE2), userName);
                } else {
                    chatMsg = getString(R.string.LN_CHAT_SEND_IMAGE);
                }
                break;
            case 15:
                chatMsg = getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
                break;
            case 16:
                chatMsg = getString(R.string.LN_FRIEND_DIRECTCALL_REJECT);
                break;
        }

        return new ChatRoomContent(callNumber, userName, chatMsg, content.getTime(), userGender, Utils.createThumbnail(DBHelper.getInstance().getUserThumbImg(callNumber)), content.getType());
    }

    @Override
    public void onPauseFragment() {
        onPause();
    }

    @Override
    public void onResumeFragment() {
        onResume();
    }

    @Override
    public void onMessage(FragmentMessage messageType, HashMap<String, Object> data) {
        if (isAdded()) {
            if (messageType == FragmentMessage.START_CHAT) {
                startChatActivity((String) data.get("userCallNumber"));
            } else if (messageType == FragmentMessage.REFRESH) {
                if (data == null) loadAllChatArchive();
                else loadChatArchive((String) data.get("userCallNumber"), true);
            } else if (messageType == FragmentMessage.CLOSE_CHAT) {
                loadChatArchive((String) data.get("userCallNumber"), false);
            } else if (messageType == FragmentMessage.REMOVE_CHAT) {
                int pos = mChatRoomAdapter.findPosition((String) data.get("userCallNumber"));
                if (pos != -1) removeRoom(pos);
            } else if (messageType == FragmentMessage.OPEN_CHAT) {
                String callNumber = (String) data.get("userCallNumber");
                int pos = mChatRoomAdapter.findPosition(callNumber);
                if (pos != -1) mChatRoomAdapter.initBadge(pos);
                mBadgeCounter.put(callNumber, 0);
                mHandler.sendEmptyMessage(UPDATE_ROOM_CONTENT);
                changeChatTabBadge();
            } else if (messageType == FragmentMessage.REFRESH_PROFILE) {
                if (data == null) {
                    mChatRoomAdapter.notifyDataSetChanged();
                } else {
                    String userCallNumber = (String) data.get("userCallNumber");
                    friendProfileChange(userCallNumber);
                }
            } else if (messageType == FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU) {
                mRecommendHeader.setVisibility((Integer) data.get("visible"));
            }
            renewMessageListVisibility();
        }
    }

    /**
     * 친구 프로필 이미지 변경시 화면 리프레쉬
     */
    private void friendProfileChange(String userCallNumber)
    {
        int position = mChatRoomAdapter.findPosition(userCallNumber);
        if (position != -1) {
            byte[] thumb = DBHelper.getInstance().getUserThumbImg(userCallNumber);
            if (thumb != null && thumb.length > 0) {
                mChatRoomAdapter.getItem(position).setProfileImg(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
                mChatRoomAdapter.notifyDataSetChanged();
            }
        }
    }

    private void startChatActivity(String callNumber) {
        Intent chatIntent;
        chatIntent = new Intent(getContext(), ChatDialogActivity.class);
        chatIntent.putExtra("userCallNumber", callNumber);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        getActivity().startActivityForResult(chatIntent, 2020);
    }

    private void saveBadgeData() {
        CustomLog.e("ARGO", "saveBadge");
        if (mBadgeCounter != null) {
            try {
                JSONObject object = new JSONObject(mBadgeCounter);
                Utils.putSharedPrefString(getString(R.string.pref_badge_counter), object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void changeChatTabBadge() {
        int totalCnt = 0;
        for (String key : mBadgeCounter.keySet()) {
            totalCnt += mBadgeCounter.get(key);
        }
        ((MainActivity) (getActivity())).changeChatTabBadge(totalCnt);
    }

    private void renewMessageListVisibility() {
        if (mChatRoomAdapter.getCount() == 0) {
            mView.findViewById(R.id.no_message).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.chatting_room_list).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.no_message).setVisibility(View.GONE);
            mView.findViewById(R.id.chatting_room_list).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        saveBadgeData();
        super.onDestroy();

        CustomLog.e("ARGO", "ON DESTROY FRAGMENT");

        mHandler.removeCallbacksAndMessages(null);
    }

    public class ChatRoomContent {
        private String userCallNumber;
        private String name;
        private String chat;
        private String time;
        private String genderCode;
        private Bitmap profileImg;
        private int badgeCnt = 0;
        private int chatType = -1;

        ChatRoomContent(String userCallNumber, String name, String chat, String time, String genderCode, Bitmap img, int chatType) {
            this.userCallNumber = userCallNumber;
            this.name = name;
            this.chat = chat;
            this.time = time;
            this.genderCode = genderCode;
            this.profileImg = img;
            this.chatType = chatType;
        }

        public String getUserCallNumber() {
            return userCallNumber;
        }

        public void setUserCallNumber(String userCallNumber) {
            this.userCallNumber = userCallNumber;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getChat() {
            return chat;
        }

        public void setChat(String chat) {
            this.chat = chat;
        }

        public Bitmap getProfileImg() {
            return profileImg;
        }

        public void setProfileImg(Bitmap profileImg) {
            this.profileImg = profileImg;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getGenderCode() {
            return genderCode;
        }

        public void setGenderCode(String genderCode) {
            this.genderCode = genderCode;
        }

        public int getChatType() {
            return chatType;
        }

        public void setChatType(int chatType) {
            this.chatType = chatType;
        }

        public int getBadgeCnt() {
            return badgeCnt;
        }

        public void setBadgeCnt(int badgeCnt) {
            this.badgeCnt = badgeCnt;
        }
    }
}
