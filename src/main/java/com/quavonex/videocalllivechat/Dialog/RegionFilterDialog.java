/*
 * Region picker built on CustomRadioDialog in which items can be locked. A row click updates the
 * inherited desc, value and isLocked fields and the adapter's checked index, then reports the
 * row's lock flag through onClickLockedItem. changeLockState sets every row's lock flag at once.
 * With more than five items, the list height is fixed to seven and a half rows.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavonex.videocalllivechat.Model.CustomRadioItem;
import com.quavonex.videocalllivechat.Utils.CustomLog;

import java.util.ArrayList;

public class RegionFilterDialog extends CustomRadioDialog {

    /**
     * Item count taken at construction and used only to decide the list height.
     */
    private int listSize;
    /**
     * An UNSPECIFIED measure spec lets a row report its natural height with no limit from its
     * parent.
     */
    private final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    private final RegionFilterDialogListener mListener;

    public interface RegionFilterDialogListener extends CustomRadioDialogListener {
        void onClickLockedItem(boolean lock);
    }

    public RegionFilterDialog(Context context, ArrayList<CustomRadioItem> items, RegionFilterDialogListener listener){
        super(context, items, listener);
        mListener = listener;
        listSize = items.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every click, on a locked row or not, updates the selection and reports that row's lock
        // flag.
        mItemListView.setOnItemClickListener((parent, view, position, id) -> {
            desc = adapter.getItem(position).getDesc();
            value = adapter.getItem(position).getValue();
            isLocked = adapter.getItem(position).isLock();

            CustomLog.d("ARGO", "selected : " + desc + " , " + value);

            mListener.onClickLockedItem(isLocked);

            adapter.setCheckedIndex(position);
            adapter.notifyDataSetChanged();
        });

        int height = getItemHeightofListView(mItemListView);
        // With 6 or more items of 100 px each, for example, the height becomes 750 px, showing
        // seven and a half rows.
        if(listSize > 5) {
            ViewGroup.LayoutParams params = mItemListView.getLayoutParams();
            params.height = (int) (height*7.5);
            mItemListView.setLayoutParams(params);
            mItemListView.requestLayout();
        }
    }

    public void changeLockState(boolean lock){
        // Sets the same lock flag on every item, then refreshes the list.
        for(int i=0; i<adapter.getCount(); i++)
            adapter.getItem(i).setLock(lock);

        adapter.notifyDataSetChanged();
    }

    private int getItemHeightofListView(ListView listView) {
        // Measures only row 0 and uses its height for all rows, so the adapter must hold at least
        // one item.
        View mView = listView.getAdapter().getView(0, null, listView);
        mView.measure(UNBOUNDED, UNBOUNDED);
        return mView.getMeasuredHeight();
    }
}
