/*
 * Shows an array of strings as a list whose rows are single TextViews from
 * item_matching_chat_container, with the first row tinted in the point1 color and every other row
 * black. A holder kept in each row's tag saves repeated view lookups when rows are recycled.
 * Separately, getChatId maps a number from 1 to 17 to one of the LN_CALL_MSG string resources.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavonex.videocalllivechat.R;

public class MatchingChatListAdapter extends ArrayAdapter<String> {

    private final String TAG = "MatchingChatListAdapter";

    public MatchingChatListAdapter(Context context, int resourceId, String[] data) {
        super(context, resourceId, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatItemHolder holder = null;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // View lookup cache stored in tag
            holder = new ChatItemHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_matching_chat_container, parent, false);

            holder.chatTextView = (TextView) convertView.findViewById(R.id.matching_chat_view);
            convertView.setTag(holder);
        } else {
            // Get view holder for re-use
            holder = (ChatItemHolder) convertView.getTag();
        }

        // The text comes from the array given to the constructor, read at this position.
        holder.chatTextView.setText(getItem(position));

        // Both branches set a color because a recycled row may have been position 0 before and
        // would otherwise keep the tint.
        if (position == 0) {
            holder.chatTextView.setTextColor(getContext().getResources().getColor(R.color.point1));
        } else {
            holder.chatTextView.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    /**
     * Returns the string resource id for index 1 to 17, so 3 gives LN_CALL_MSG3. Any other index,
     * such as 0 or 18, matches no case and returns -1, so callers need to check for -1 before
     * resolving a string.
     */
    public int getChatId(int index) {
        int id = -1;
        switch (index) {
            case 1: id = R.string.LN_CALL_MSG1; break;
            case 2: id = R.string.LN_CALL_MSG2; break;
            case 3: id = R.string.LN_CALL_MSG3; break;
            case 4: id = R.string.LN_CALL_MSG4; break;
            case 5: id = R.string.LN_CALL_MSG5; break;
            case 6: id = R.string.LN_CALL_MSG6; break;
            case 7: id = R.string.LN_CALL_MSG7; break;
            case 8: id = R.string.LN_CALL_MSG8; break;
            case 9: id = R.string.LN_CALL_MSG9; break;
            case 10: id = R.string.LN_CALL_MSG10; break;
            case 11: id = R.string.LN_CALL_MSG11; break;
            case 12: id = R.string.LN_CALL_MSG12; break;
            case 13: id = R.string.LN_CALL_MSG13; break;
            case 14: id = R.string.LN_CALL_MSG14; break;
            case 15: id = R.string.LN_CALL_MSG15; break;
            case 16: id = R.string.LN_CALL_MSG16; break;
            case 17: id = R.string.LN_CALL_MSG17; break;
        }

        return id;
    }

    /**
     * Kept in the row's tag so that getView reaches the TextView without searching the layout
     * again.
     */
    private class ChatItemHolder {
        TextView chatTextView;
    }
}
