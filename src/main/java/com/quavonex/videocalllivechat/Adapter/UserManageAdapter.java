/*
 * Lists UserListItem entries as rows with a picture, a name and a manage button, and sends button
 * taps to a UserListAdapterListener. The isHideLayout flag, fixed at construction, picks which
 * listener method every row calls: showManageDialog when true, onCancleCutout when false. Pictures
 * load through Glide, with a gender-based default resource when the item has no bytes. A content
 * hash kept in each row's holder skips reloading bytes that the row already shows.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quavonex.videocalllivechat.Model.UserListItem;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;

import java.util.ArrayList;
import java.util.Arrays;

public class UserManageAdapter extends ArrayAdapter<UserListItem> {
    private final Context mContext;
    private final boolean isHideLayout;
    private final UserListAdapterListener mListener;

    public UserManageAdapter(Context context, int resourceId, ArrayList<UserListItem> list, boolean isHideLayout, UserListAdapterListener listener) {
        super(context, resourceId, list);
        mContext = context;
        mListener = listener;
        this.isHideLayout = isHideLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserListHolder holder = null;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // View lookup cache stored in tag
            holder = new UserListHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.item_user_manage, parent, false);

            holder.userImage = (RadiusImageView) convertView.findViewById(R.id.user_image);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.manageButton = (ImageView)convertView.findViewById(R.id.user_manage_button);
            convertView.setTag(holder);
        } else {
            // Get view holder for re-use
            holder = (UserListHolder) convertView.getTag();
        }

        final UserListItem item = getItem(position);
        byte[] imageByte = item.getUserImage();
        // Null and empty byte arrays both take the default path. The key is reset to 0 so that a
        // later picture on this row is compared against the default, not against the last bytes
        // shown.
        if (imageByte == null || imageByte.length == 0) {
            holder.imageHashKey = 0;
            Glide.with(mContext)
                    .load(Integer.valueOf(GlobalApplication.getDefaultProfileResId(item.getFriendItem().getFriendUser().getGenderCode())))
                    .into(holder.userImage);
        } else {
            // Arrays.hashCode depends only on content, so a row that already shows the same bytes
            // counts as unchanged and Glide is not called again. The key is the row's, as a
            // recycled row may show another user's picture.
            int newHashKey = Arrays.hashCode(imageByte);
            int currentHashKey = holder.imageHashKey;
            if (currentHashKey != newHashKey) {
                holder.imageHashKey = newHashKey;
                // For example, bytes {1, 2} hash to 31 × (31 × 1 + 1) + 2 = 994, so a rebind with
                // the same two bytes finds 994 in the holder and skips Glide. override(50, 50)
                // asks Glide for a 50 by 50 pixel bitmap.
                Glide.with(mContext)
                        .load(imageByte)
                        .override(50, 50)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.userImage);
            }
        }

        // A null name leaves the name from the row's previous use in place.
        if (item.getUserName() != null) {
            holder.userName.setText(item.getUserName());
        }

        if(isHideLayout){
            // A new listener is set on every bind, replacing the one from the row's previous
            // position, so a tap reports the item the row shows now.
            holder.manageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.showManageDialog(item.getUserName(), item.getFriendItem().getFriendUserCallNumber());
                }
            });
        } else {
            holder.manageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onCancleCutout(item.getUserName(), item.getFriendItem().getFriendUserCallNumber());
                }
            });
        }

        return convertView;
    }

    @Override
    public UserListItem getItem(int position){
        return super.getItem(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    class UserListHolder {
        RadiusImageView userImage;
        TextView userName;
        ImageView manageButton;
        /**
         * Arrays.hashCode of the bytes last handed to Glide for this row, or 0 after the default
         * image.
         */
        int imageHashKey;
    }

    /**
     * Both methods receive the tapped user's name and call number, taken from the item bound to
     * that row.
     */
    public interface UserListAdapterListener {
        void showManageDialog(String userName, String userNumber);
        void onCancleCutout(String userName, String userNumber);
    }
}
