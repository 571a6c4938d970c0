/*
 * Feeds an ExpandableListView whose group headers come from a list of strings and whose rows come
 * from a parallel list holding one UserListItem list per group, both indexed by group position.
 * Each row shows the user's picture, name and country and, outside group 0, the user's local time
 * with a sun or moon icon. setUserImage draws the stored bytes or a default image, and when the
 * database marks the user as needing a thumbnail, thumbImgDownload fetches it. The download then
 * saves the image, copies it into matching items, redraws the row if it still shows that user and
 * reports back through notifyProfileCheckDone. Every group header expands its group as it is
 * drawn.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Model.UserListItem;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.FlagData;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UserExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;

    private ArrayList<String> mParentList;
    /**
     * Indexed by group position. The download callback reads indexes 1 and 2 directly, so with
     * fewer than three groups that get throws and the catch in onSuccess skips the rest of that
     * callback.
     */
    public ArrayList<ArrayList<UserListItem>> mChildUserList;

    public UserExpandableListAdapter(Context context, ArrayList<String> parentList, ArrayList<ArrayList<UserListItem>> childUserList) {
        mContext = context;
        mParentList = parentList;
        mChildUserList = childUserList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<UserListItem> children = mChildUserList.get(groupPosition);
        return children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's position inside its group, so different groups reuse the same ids.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        UserListHolder holder = null;
        // Read before the view is prepared so that every bind, including on a recycled row, works
        // on the item at this position.
        final UserListItem item = (UserListItem) getChild(groupPosition, childPosition);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // View lookup cache stored in tag
            holder = new UserListHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.item_user_list, parent, false);

            holder.userImage = (RadiusImageView) convertView.findViewById(R.id.user_image);
            holder.hostBadge = (ImageView) convertView.findViewById(R.id.user_host_badge);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.countryGroup = (ViewGroup) convertView.findViewById(R.id.country_group);
            holder.countryFlag = (ImageView) convertView.findViewById(R.id.country_image);
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            holder.dayImage = (ImageView) convertView.findViewById(R.id.day_img);
            holder.clockText = (TextView) convertView.findViewById(R.id.clock_text);
            convertView.setTag(holder);
        } else {
            // Get view holder for re-use
            holder = (UserListHolder) convertView.getTag();
        }

        // Stamps the row with the user it now shows. The asynchronous image callbacks compare
        // against this field to drop results meant for a user the row no longer shows.
        holder.userCallNumber = item.getFriendItem().getFriendUserCallNumber();
        setUserImage(holder, item, item.getUserImage(), true);

        if (item.getUserName() != null) {
            holder.userName.setText(item.getUserName());
        }

        String countryName = UserInfo.getDisplayCountryCode(item.getCountryCode());
        holder.countryName.setText(countryName);

        // Set country flag
        holder.countryFlag.setImageResource(FlagData.valueOf(item.getCountryCode()).getDrawableId());

        // Rows in group 0 hide the clock, day icon and country block. The divider hidden here is
        // set again below from isLastChild, which decides the divider for every row.
        if(groupPosition == 0) {
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.GONE);
            holder.clockText.setVisibility(View.GONE);
            holder.dayImage.setVisibility(View.GONE);
            holder.countryGroup.setVisibility(View.GONE);
        } else {
            // Made visible again because a recycled row may come from group 0, where this block
            // was hidden.
            holder.countryGroup.setVisibility(View.VISIBLE);
            Date date = new Date();
            // The kk pattern counts hours 1 to 24, so five minutes past midnight prints as 24:05.
            SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
            // Java returns GMT for a zone id it does not recognise, so such a friend's clock shows
            // GMT time.
            TimeZone friendTimeZone = TimeZone.getTimeZone(item.getFriendItem().getFriendUser().getTimezone());
            sdf.setTimeZone(friendTimeZone);

            String clockText = sdf.format(date);
            if (clockText != null) {
                holder.clockText.setText(clockText);
            }

            // Friend's local hour decides the day/night icon
            int hour = sdf.getCalendar().get(Calendar.HOUR_OF_DAY);
            // format left the formatter's calendar set to this instant in the friend's zone, which
            // is why the hour can be read from it. Only hours 7 to 17 count as day: 06:59 gives 6
            // and a moon, 12:00 gives a sun, 18:00 gives a moon.
            if (hour > 6 && hour < 18) { // day
                holder.dayImage.setImageResource(R.drawable.icon_sun);
            } else { // night
                holder.dayImage.setImageResource(R.drawable.icon_moon);
            }

            // Shown again for the same reason as the country block, since a recycled row may come
            // from group 0.
            holder.clockText.setVisibility(View.VISIBLE);
            holder.dayImage.setVisibility(View.VISIBLE);
        }
        // Applied last for every row, so in every group only the last child has no divider.
        if(isLastChild){
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildUserList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParentList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mParentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows keep no holder, so the header TextView is looked up again on each bind.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.expandable_parent_view, parent, false);
        }

        TextView parentText = (TextView) convertView.findViewById(R.id.expandable_parent_text);
        parentText.setText(getGroup(groupPosition).toString());

        ((ExpandableListView) parent).expandGroup(groupPosition);

        // Before returning, the header expands its own group through the parent cast to
        // ExpandableListView, so the group opens again each time its header is drawn.
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        CustomLog.e("ARGO", "expandable notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        super.registerDataSetObserver(dataSetObserver);
    }

    /**
     * Refreshes the list like notifyDataSetChanged but without the log line written by that
     * override.
     */
    public void notifyDataSetChangedWithProfile() {
        super.notifyDataSetChanged();
    }

    private class UserListHolder {
        RadiusImageView userImage;
        ImageView hostBadge;
        TextView userName;
        ViewGroup countryGroup;
        ImageView countryFlag;
        TextView countryName;
        ImageView dayImage;
        TextView clockText;
        /**
         * Call number of the user this row currently shows. It is set on each bind and compared by
         * the image callbacks.
         */
        String userCallNumber;
    }

    /**
     * Each user gets their own image or a gender-based default, round for the users in group 0
     * (by indexOf, a linear scan). A thumbnail fetch starts only when needDownload is true and the
     * stored user is flagged as needing one.
     */
    private void setUserImage(final UserListHolder holder, UserListItem item, byte[] userImage, boolean needDownload) {
        // Without a friend user, the row gets the male default image and no download is tried.
        if (item.getFriendItem().getFriendUser() != null) {
            String genderCode = item.getFriendItem().getFriendUser().getGenderCode();
            {
                final int defaultRoundImage = GlobalApplication.getDefaultProfileResId(genderCode, false, mChildUserList.get(0).indexOf(item) != -1);
                Log.d("ProfileDebug", "yesss" + userImage);
                // With no bytes, the default is set at once. Otherwise the row keeps its current
                // picture until Glide delivers the decoded bitmap.
                if(userImage == null)
                    holder.userImage.setImageResource(defaultRoundImage);
                else {
                    // On a decode error Glide shows the default image. On success the bitmap goes
                    // to the row only if the holder still shows this user.
                    final String callNumber = item.getFriendItem().getFriendUserCallNumber();
                    Glide.with(mContext)
                            .load(userImage)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .dontAnimate()
                            .error(defaultRoundImage)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (callNumber.equals(holder.userCallNumber)) {
                                        holder.userImage.setImageBitmap(bitmap);
                                    }
                                }
                            });
                }

                UserInfo user = DBHelper.getInstance().getUser(item.getFriendItem().getFriendUserCallNumber());
                if (user != null && user.getNeedThumbImg() && needDownload) {
                    thumbImgDownload(item.getFriendItem().getFriendUserCallNumber(), holder, item);
                }
            }
        } else {
            int defaultProfileImage = GlobalApplication.getDefaultProfileResId("M", false, false);
            holder.userImage.setImageResource(defaultProfileImage);
            DBHelper.getInstance().getUser(item.getFriendItem().getFriendUserCallNumber());
        }
    }

    private void thumbImgDownload(String userCallNumber, final UserListHolder holder, final UserListItem listItem) {
        CustomLog.d("ARGO", "userThumbImgDownload CALL : " + userCallNumber + " " + listItem.getUserName());

        // The callbacks run later, when the row may already show another user, so the steps below
        // compare call numbers before touching the holder.
        ApiHelper.getInstance().userThumbImgDownload(userCallNumber, new CallbackHandler(mContext) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] response) {
                if(response != null) {
                    try {
                        // Saves the thumbnail first, passing null as the second image. An
                        // exception further on leaves this write in place, because the catch only
                        // prints it.
                        DBHelper.getInstance().updateUserProfileImg(userCallNumber, response,(byte[])null);
                        UserInfo userInfo = listItem.getFriendItem().getFriendUser();

                        CustomLog.d("ARGO", "userThumbImgDownload onSuccess : " + userCallNumber + " === holder : " + holder.userCallNumber + " === user : " + userInfo.getUserCallNumber());

                        // When the user appears in group 1, every group 2 item with the same call
                        // number also gets the bytes. For example, a user listed in both groups
                        // then shows the new picture in group 2 without a second download.
                        if(mChildUserList != null && mChildUserList.get(1) != null && mChildUserList.get(2) != null) {
                            for (UserListItem friendUserListItem : mChildUserList.get(1)) {
                                if (friendUserListItem.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {
                                    for (UserListItem forSearchUserList : mChildUserList.get(2)) {
                                        if (forSearchUserList.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {
                                            forSearchUserList.setUserImage(response);
                                        }
                                    }
                                }
                            }
                        }

                        // The item that started the download always keeps the bytes, so the next
                        // bind draws them even if this row now shows someone else.
                        listItem.setUserImage(response);
                        if(holder.userCallNumber.equals(userCallNumber)) {
                            // Passing false stops setUserImage from starting another download for
                            // the same user while the database still flags a thumbnail as needed.
                            setUserImage(holder, listItem, response, false);
                        }

                        // When the picture belongs to the own user, the cached own-user info is
                        // reloaded from the database after the write above.
                        if (userCallNumber.equals(ArgoConstants.MY_CALL_NUMBER)) {
                            ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER));
                        }

                        // Reported to the server only after the local updates, and skipped if any
                        // earlier step threw.
                        notifyProfileCheckDone(userCallNumber);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, final byte[] response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                UserInfo userInfo = listItem.getFriendItem().getFriendUser();

                CustomLog.d("ARGO", "userThumbImgDownload onFailure : " + userCallNumber + " === holder : " + holder.userCallNumber + " === user : " + userInfo.getUserCallNumber());

                // Only a 404 for this same user clears both image flags, and only on the in-memory
                // UserInfo. Other statuses leave the flags unchanged.
                if (userInfo.getUserCallNumber().equals(userCallNumber) && statusCode == 404) {
                    userInfo.setNeedThumbImg(false);
                    userInfo.setNeedProfileImg(false);
                }
            }
        });
    }

    public void notifyProfileCheckDone(final String userCallNumber) {
        // On success the reply is only logged, and neither outcome changes local state.
        ApiHelper.getInstance().notifyProfileCheckDone(userCallNumber, new CallbackHandler(mContext) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] response) {
                CustomLog.d("ARGO", "notifyProfileCheckDone onSuccess : " + userCallNumber);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, final byte[] response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
            }
        });
    }
}
