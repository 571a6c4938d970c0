/*
 * Shows CustomRadioItem entries as rows with a radio button, a description and a lock icon, and
 * only the row at mCheckIndex is checked. The constructor takes no list, so items are added
 * through the ArrayAdapter afterwards. Locked items show the lock icon and get a disabled radio
 * button.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavonex.videocalllivechat.Model.CustomRadioItem;
import com.quavonex.videocalllivechat.R;

public class RadioItemAdapter extends ArrayAdapter<CustomRadioItem> {
    private final Context mContext;
    /**
     * Position of the checked row. It starts at 0, so the first row is checked until
     * setCheckedIndex is called. An index past the end of the list leaves every row unchecked.
     */
    private int mCheckIndex = 0;

    public RadioItemAdapter(Context context, int resourceId) {
        super(context, resourceId);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioItemHolder holder = null;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // View lookup cache stored in tag
            holder = new RadioItemHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.item_radio_and_text, parent, false);

            holder.descItem = (TextView) convertView.findViewById(R.id.item_desc);
            holder.radio = (RadioButton)convertView.findViewById(R.id.item_radio);
            holder.lock = (ImageView)convertView.findViewById(R.id.item_lock);
            convertView.setTag(holder);
        } else {
            // Get view holder for re-use
            holder = (RadioItemHolder) convertView.getTag();
        }

        // Checked state is set in both branches because a recycled row still carries the state
        // from its previous position.
        if(mCheckIndex == position){
            holder.radio.setChecked(true);
        } else {
            holder.radio.setChecked(false);
        }

        if(getItem(position).isLock()){
            holder.lock.setVisibility(View.VISIBLE);
            holder.radio.setEnabled(false);
        } else {
            holder.lock.setVisibility(View.GONE);
            holder.radio.setEnabled(true);
        }

        String desc = getItem(position).getDesc();

        // A null desc leaves the text from the row's previous use in place.
        if(desc != null)
            holder.descItem.setText(desc);
        return convertView;
    }

    /**
     * Only stores the index. Rows show it once the caller triggers a redraw, for example with
     * notifyDataSetChanged.
     */
    public void setCheckedIndex(int index){
        mCheckIndex = index;
    }

    private class RadioItemHolder {
        TextView descItem;
        RadioButton radio;
        ImageView lock;
    }
}
