/*
 * Binds a list of ProfileSearchItem objects to rows that show a decoded user picture and a user
 * name. getView inflates item_profile_search_card once per row, caches its two views in a holder
 * stored as the tag, and refills them from getItem on each bind. The adapter keeps the caller's
 * list by reference, so clear empties that same list. setProfileList swaps the list without
 * notifying, so the caller has to call notifyDataSetChanged afterwards.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.videocalllivechat.Model.ProfileSearchItem;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.util.ArrayList;

public class ProfileSearchAdapter extends BaseAdapter {
    private final Context mContext;
    private ArrayList<ProfileSearchItem> profileList;

    public ProfileSearchAdapter(Context context, ArrayList<ProfileSearchItem> profileList) {
        this.mContext = context;
        this.profileList = profileList;
    }

    @Override
    public int getCount() {
        return profileList.size();
    }

    @Override
    public ProfileSearchItem getItem(int position) {
        // A null or empty list yields null instead of an index lookup. getView then fails on the
        // null item inside its try block.
        if(profileList == null || profileList.isEmpty())
            return null;

        return profileList.get(position);
    }

    public void setProfileList(ArrayList<ProfileSearchItem> profileList) {
        this.profileList = profileList;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id does not tell rows apart.
        return 0;
    }

    public void clear() {
        profileList.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileSearchViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.item_profile_search_card, parent, false);
            viewHolder = new ProfileSearchViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (ProfileSearchViewHolder) convertView.getTag();

        // Any exception here, a null item included, is printed, and the row is returned with
        // whatever picture and name it held from its previous use.
        try{
            ProfileSearchItem item =  getItem(position);

            viewHolder.imageView.setImageBitmap(Utils.byteArrayToBitmap(item.getUserImage(), 1024, 1024));;
            viewHolder.nameView.setText(item.getUserInfo().getUserName());

        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * This BaseAdapter uses it only as the tag cache for the row's two views.
     */
    class ProfileSearchViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final TextView nameView;

        ProfileSearchViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.history_user_img);
            nameView = (TextView) view.findViewById(R.id.history_user_name);
        }
    }
}
