/*
 * Shows call history entries as round profile thumbnails in a RecyclerView, over a list that the
 * constructor keeps by reference, so changes made by the caller or by removeItem are shared. Each
 * bound row with a call number gets a thumbnail stored through DBHelper, or a default picture
 * chosen by gender code. Such a row also shows a circle when its position equals selectedPosition.
 * Taps report the row's adapter position to an OnItemClickListener.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.videocalllivechat.Model.HistoryIconItem;
import com.quavonex.videocalllivechat.Others.RadiousHistoryItemView;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class HistoryRecyclerViewAdapter extends RecyclerView.Adapter<HistoryRecyclerViewAdapter.ViewHolder> {
    public OnItemClickListener mListener;
    private final ArrayList<HistoryIconItem> profileKeyList;
    private final Context context;
    /**
     * Starts at 0, so the first row is marked until setSelected is called.
     */
    private int selectedPosition;

    public HistoryRecyclerViewAdapter(Context context, ArrayList<HistoryIconItem> profileKeyList) {
        this.context = context;
        this.profileKeyList = profileKeyList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_history_content, viewGroup, false));

    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        HistoryIconItem item = profileKeyList.get(position);
        // Items with a null or empty call number skip the thumbnail and never show the selection circle.
        if (!StringUtils.isNullOrEmpty(item.getUserCallNumber())) {
            setProfileThumb(holder, item);
            if (selectedPosition == position) {
                holder.history_selected_circle.setVisibility(View.VISIBLE);
            } else {
                holder.history_selected_circle.setVisibility(View.GONE);
            }
        } else {
            holder.history_selected_circle.setVisibility(View.GONE);
        }

    }
    private byte[] getUserThumbImg(HistoryIconItem historyIconItem) {
        byte[] userThumbImg = null;
        // The stored thumbnail is read only when isInserted returns 25535 for this call number;
        // any other result yields null, and the default picture is used.
        if (DBHelper.getInstance().isInserted("UserImgTable", historyIconItem.getUserCallNumber()) == 25535) {
            userThumbImg = DBHelper.getInstance().getUserThumbImg(historyIconItem.getUserCallNumber());
        }
        return userThumbImg;
    }

    // DB 에서 저장된 썸네일 이미지 정보를 가져와서 설정합니다.
    private void setProfileThumb(ViewHolder viewHolder, HistoryIconItem historyIconItem) {
        // 프로필 이미지 bytearray

        byte[] userThumbImg = getUserThumbImg(historyIconItem);
        // 프로필 이미지 설정
        if (userThumbImg == null || userThumbImg.length == 0) {
            viewHolder.history_content_image.setImageResource(GlobalApplication.getDefaultProfileResId(historyIconItem.getGenderCode()));
        } else {
            // The stored bytes are decoded through Utils.byteArrayToBitmap with 200 by 200 passed
            // as the size.
            Bitmap bmImg = Utils.byteArrayToBitmap(userThumbImg, 200, 200);
            viewHolder.history_content_image.setImageBitmap(bmImg);
        }

    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the bitmap of a view leaving the screen so a reused holder does not show the
        // previous picture while it is rebound.
        holder.history_content_image.setImageBitmap(null);
    }

    @Override
    public int getItemCount() {
        return profileKeyList.size();
    }

    public HistoryIconItem getItem(int position) {
        // Returns null instead of throwing for -1, the value getAdapterPosition gives for a row
        // without a position, and for an empty list or an index past the end.
        if(position == -1 || profileKeyList == null || profileKeyList.isEmpty() || position >= profileKeyList.size()){
            return null;
        } else {
            return profileKeyList.get(position);
        }

    }

    /**
     * Changes only the list; the caller must notify the adapter so RecyclerView updates its rows.
     */
    public void removeItem(int position) {
        profileKeyList.remove(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final RadiousHistoryItemView history_content_image;
        final View history_selected_circle;

        private ViewHolder(View itemView) {
            super(itemView);
            history_content_image = itemView.findViewById(R.id.history_content_image);
            history_selected_circle = itemView.findViewById(R.id.history_selected_circle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The position is read at tap time, so it follows later inserts and
                        // removals; it can be -1, which getItem maps to null.
                        mListener.onItemSelected(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemSelected(View v, int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Stores the index only. The circle changes on the next bind, so the caller must trigger one,
     * for example with notifyDataSetChanged.
     */
    public void setSelected(int position) {
        selectedPosition = position;
    }
}
