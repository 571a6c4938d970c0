/*
 * Renders the chat room list, one row per conversation, from ChatRoomContent items, and fetches
 * missing profile thumbnails when a row is shown. getView binds each row through a cached holder,
 * then setUserImage picks the team icon, the item's bitmap or a gender default, and asks the local
 * database whether a thumbnail is still needed. If it is, thumbImgDownload requests it through
 * ApiHelper. On success it stores the bytes, puts a decoded bitmap on the item, redraws the row if
 * the holder still shows that user and reports completion through notifyProfileCheckDone. A 404
 * failure clears the user's need flags so later rows stop asking.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Fragment.ChatRoomFragment;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class ChatRoomAdapter extends ArrayAdapter<ChatRoomFragment.ChatRoomContent> {

    private Context mContext;
    /**
     * Sentinel returned by findPosition and findArgoTeam when no item matches; callers compare
     * against it rather than against a raw index.
     */
    public static final int NOT_ADDED = -1;

    public ChatRoomAdapter(Context context, int layout) {
        super(context, layout);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRoomItemHolder chatRoomItemHolder;

        // Row views are recycled, so a new holder is built only for a freshly inflated row;
        // otherwise the holder stored in the view's tag is reused and every field below must be
        // reset, not just set.
        if ( convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_room, parent, false);
            chatRoomItemHolder = new ChatRoomItemHolder();
            chatRoomItemHolder.profileView = (RadiusImageView) convertView.findViewById(R.id.chat_room_item_user_img);
            chatRoomItemHolder.nameView = (TextView) convertView.findViewById(R.id.chat_room_item_name);
            chatRoomItemHolder.chatTextView = (TextView) convertView.findViewById(R.id.chat_room_item_msg_text);
            chatRoomItemHolder.chatImageView = (ImageView) convertView.findViewById(R.id.chat_room_item_msg_img);
            chatRoomItemHolder.clockView = (TextView) convertView.findViewById(R.id.chat_room_item_clock);
            chatRoomItemHolder.badgeView = (TextView) convertView.findViewById(R.id.chat_room_badge);

            convertView.setTag(chatRoomItemHolder);
        }
        else {
            chatRoomItemHolder = (ChatRoomItemHolder) convertView.getTag();
        }

        ChatRoomFragment.ChatRoomContent item = getItem(position);

        // Recording the number on the holder lets the async thumbnail callback tell whether this
        // recycled row still shows the same user before it draws.
        chatRoomItemHolder.userCallNumber = item.getUserCallNumber();
        // Passing true allows setUserImage to start a thumbnail download when the database says
        // one is needed.
        setUserImage(chatRoomItemHolder, item, item.getProfileImg(), true);

        // Team rows always show the localized team name, whatever name the item carries.
        if ( ArgoConstants.isArgoTeam(item.getUserCallNumber())) {
            chatRoomItemHolder.nameView.setText(mContext.getString(R.string.team_name));
        }
        else {
            String name = item.getName();
            if ( name != null ) {
                chatRoomItemHolder.nameView.setText(name);
            }
        }

        // A null or empty chat both clear the text, so a recycled row never keeps the previous
        // conversation's message.
        String chat = item.getChat();
        if ( chat != null && chat.equals("") == false )
            chatRoomItemHolder.chatTextView.setText(chat);
        else {
            chatRoomItemHolder.chatTextView.setText("");
        }

        // A count of 0 hides the badge; any other value is shown as its decimal text, for example
        // 3 becomes "3".
        int badgeCnt = item.getBadgeCnt();
        if ( badgeCnt == 0 )
            chatRoomItemHolder.badgeView.setVisibility(View.GONE);
        else {
            chatRoomItemHolder.badgeView.setVisibility(View.VISIBLE);
            chatRoomItemHolder.badgeView.setText(badgeCnt + "");
        }

        // Type 10 hides and clears the message icon; 14 shows the video icon, 11 the image icon,
        // 15 and 17 icon_call_o and 16 icon_call_x.
        int type = item.getChatType();
        if ( type == 10 ) {
            chatRoomItemHolder.chatImageView.setVisibility(View.GONE);
            chatRoomItemHolder.chatImageView.setImageDrawable(null);
        }
        else if ( type == 14 ) {  // 비디오
            chatRoomItemHolder.chatImageView.setVisibility(View.VISIBLE);
            chatRoomItemHolder.chatImageView.setImageResource(R.drawable.icon_mov);
        }
        else if ( type == 11 ) {  // 이미지
            chatRoomItemHolder.chatImageView.setVisibility(View.VISIBLE);
            chatRoomItemHolder.chatImageView.setImageResource(R.drawable.icon_img);
        }
        else if ( type == 15 ) {
            chatRoomItemHolder.chatImageView.setImageResource(R.drawable.icon_call_o);
            chatRoomItemHolder.chatImageView.setVisibility(View.VISIBLE);
        }
        else if ( type == 16 ) {
            chatRoomItemHolder.chatImageView.setImageResource(R.drawable.icon_call_x);
            chatRoomItemHolder.chatImageView.setVisibility(View.VISIBLE);
        }
        else if ( type == 17 ) {
            chatRoomItemHolder.chatImageView.setImageResource(R.drawable.icon_call_o);
            chatRoomItemHolder.chatImageView.setVisibility(View.VISIBLE);
        }

        // The stored time is parsed with the pattern "yyyy-MM-dd HH:mm:ss"; a day difference of 0
        // shows only hours and minutes such as "14:05", any other difference shows the year, month
        // and day separated by slashes.
        try {
            String sdate = item.getTime();
            long diff = Utils.calcDiffDay("yyyy-MM-dd HH:mm:ss", getItem(position).getTime());
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdate);
            if ( diff == 0) {
                sdate = new SimpleDateFormat("HH:mm").format(d);
            }
            else {
                sdate = new SimpleDateFormat("yyyy/MM/dd").format(d);
            }

            chatRoomItemHolder.clockView.setText(sdate);
        } catch (IllegalArgumentException | ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Linear scan returning the index of the first item whose call number equals the argument,
     * skipping null items.
     */
    public int findPosition(String userCallNumber)
    {
        int nTot = getCount();
        for ( int i = 0; i < nTot; i++ ) {
            ChatRoomFragment.ChatRoomContent msg = getItem(i);
            if ( msg == null )
                continue;
            if ( msg.getUserCallNumber().equals(userCallNumber) )
                return i;
        }

        return NOT_ADDED;
    }

    /**
     * Same scan as findPosition, but matching by ArgoConstants.isArgoTeam instead of a given
     * number.
     */
    public int findArgoTeam()
    {
        // 아고 팀을 찾는다
        int nTot = getCount();
        for ( int i = 0; i < nTot; i++ ) {
            ChatRoomFragment.ChatRoomContent msg = getItem(i);
            if ( msg == null )
                continue;

            if ( ArgoConstants.isArgoTeam(msg.getUserCallNumber()) )
                return i;
        }

        return NOT_ADDED;
    }

    /**
     * Recycles the item's profile bitmap before removing it, so the removed item's bitmap must not
     * be drawn anywhere afterwards.
     */
    @Override
    public void remove(ChatRoomFragment.ChatRoomContent object) {
        if ( object.getProfileImg() != null )
            object.getProfileImg().recycle();
        super.remove(object);
    }

    /**
     * Only changes the item; the list is not redrawn until the caller notifies the adapter.
     */
    public void initBadge(int pos)
    {
        // 배지카운트를 0으로 초기화
        ChatRoomFragment.ChatRoomContent item = getItem(pos);
        item.setBadgeCnt(0);
    }

    @Override
    public void sort(Comparator<? super ChatRoomFragment.ChatRoomContent> comparator) {
        super.sort(comparator);
    }

    /**
     * The team check returns early, so team rows never consult the database or download a
     * thumbnail.
     */
    public void setUserImage(ChatRoomItemHolder holder, ChatRoomFragment.ChatRoomContent item, Bitmap profileImg, boolean bCheckProfileImg)
    {
        if ( ArgoConstants.isArgoTeam(item.getUserCallNumber()) ) {
            holder.profileView.setImageResource(R.drawable.app_icon);
            return;
        }

        // A null bitmap falls back to the default profile resource chosen by the item's gender
        // code.
        if ( profileImg != null )
            holder.profileView.setImageBitmap(profileImg);
        else {
            holder.profileView.setImageResource(GlobalApplication.getDefaultProfileResId(item.getGenderCode()));
        }

        // 상태체크
        UserInfo userInfo = DBHelper.getInstance().getUser(item.getUserCallNumber());
        // A download starts only when the user exists locally, is flagged as needing a thumbnail
        // and the caller allowed checking; the download callback passes false, so the image it
        // sets cannot start another request.
        if (null != userInfo && userInfo.getNeedThumbImg() && bCheckProfileImg) {
            thumbImgDownload(item.getUserCallNumber(), holder, item);
        }
    }

    /**
     * All three parameters are captured by the callbacks, which run after getView has returned and
     * the holder may have been rebound to another row.
     */
    private void thumbImgDownload(final String userCallNumber, final ChatRoomAdapter.ChatRoomItemHolder holder, final ChatRoomFragment.ChatRoomContent item) {

        CustomLog.d("ARGO", "userThumbImgDownload CALL : " + userCallNumber + " " + item.getName());

        ApiHelper.getInstance().userThumbImgDownload(userCallNumber, new CallbackHandler(mContext) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // A null body is ignored, so the need flag stays set and the next bind of this
                // user requests again.
                if (response != null) {

                    try {

                        // The database is updated before decoding, so the stored image exists even
                        // if decoding or the later steps throw.
                        DBHelper.getInstance().updateUserProfileImg(userCallNumber, response, null);

                        UserInfo user = DBHelper.getInstance().getUser(item.getUserCallNumber());

                        CustomLog.d("ARGO", "userThumbImgDownload onSuccess : " + userCallNumber + " === holder : " + holder.userCallNumber + " === user : " + user.getUserCallNumber());


                        // 생성된 프사를 리스트에 설정한다.
                        Bitmap bmpThumb = Utils.byteArrayToBitmap(response, 200, 200);
                        // Storing the 200 by 200 bitmap on the item makes later binds of this item
                        // show it without downloading.
                        item.setProfileImg(bmpThumb);

                        // 파일생성이 완료된 이후에, 프사를 갱신한다.
                        if (holder.userCallNumber.equals(userCallNumber)) {
                            // Redrawn only when the holder's number still equals the requested
                            // one, which keeps a recycled row from showing another user's picture.
                            setUserImage(holder, item, bmpThumb, false);
                        }

                        // 이미지 변경완료 알림
                        notifyProfileCheckDone(userCallNumber);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failures other than 404 leave the need flags untouched, so the thumbnail is
            // requested again on a later bind.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                super.onFailure(statusCode, headers, response, e);

                UserInfo user = DBHelper.getInstance().getUser(item.getUserCallNumber());

                if (user != null) {

                    CustomLog.d("ARGO", "userThumbImgDownload onFailure : " + userCallNumber + " === holder : " + holder.userCallNumber + " === user : " + user.getUserCallNumber());

                    // 변경하고자 하는 프사 번호가 맞고, 404 에러일때만
                    if (user.getUserCallNumber().equals(userCallNumber) && statusCode == 404) {

                        // Both thumbnail and full profile flags are cleared and saved, which stops
                        // setUserImage from requesting this user again.
                        user.setNeedThumbImg(false);
                        user.setNeedProfileImg(false);
                        DBHelper.getInstance().updateUser(user.getUserCallNumber(), user);
                    }
                }
            }
        });
    }

    /**
     * Reports to the server that this user's profile image was handled; the result is only logged
     * on success.
     */
    public void notifyProfileCheckDone(final String userCallNumber) {

        ApiHelper.getInstance().notifyProfileCheckDone(userCallNumber, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                CustomLog.d("ARGO", "notifyProfileCheckDone onSuccess : " + userCallNumber);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                super.onFailure(statusCode, headers, response, e);
            }
        });

    }

    /**
     * Holds the row's child views so getView can skip repeated findViewById calls, plus the call
     * number the row currently shows.
     */
    private class ChatRoomItemHolder {
        String userCallNumber;

        RadiusImageView profileView;
        TextView nameView;
        TextView chatTextView;
        ImageView chatImageView;
        TextView clockView;
        TextView badgeView;
    }
}
