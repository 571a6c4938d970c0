/*
 * Single-choice list dialog built from CustomRadioItem entries that returns the chosen
 * description, value and lock flag when confirmed. The fields desc, value and isLocked hold the
 * current choice. initComponent sets them from the first item, and a row tap or setCheckedIndex
 * overwrites them and moves the adapter's check mark. The confirm button wraps desc and value in a
 * ValuePair, passes it with isLocked to the listener, then dismisses; cancel closes without
 * calling the listener.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavonex.videocalllivechat.Adapter.RadioItemAdapter;
import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.Model.CustomRadioItem;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;

import java.util.ArrayList;

public class CustomRadioDialog extends BaseDialog {
    protected ListView mItemListView;
    protected ArrayList<CustomRadioItem> mItemList;
    protected CustomRadioDialogListener mListener;
    protected Context mContext;
    /**
     * Together with value and isLocked, this is the current selection. With an empty item list it
     * stays null, null and false, which is what confirm then reports.
     */
    protected String desc;
    protected String value;
    protected boolean isLocked;
    protected RadioItemAdapter adapter;
    private ViewGroup.LayoutParams layoutParams;

    public CustomRadioDialog(Context context, ArrayList<CustomRadioItem> items, CustomRadioDialogListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);
        mContext = context;
        mListener = listener;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mItemList = items;
        mItemListView = (ListView) findViewById(R.id.item_container);
        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePair valuePair = new ValuePair(desc, value);
                if (mListener != null) {
                    mListener.onConfirm(valuePair, isLocked);
                }
                dismiss();
            }
        });

        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Lists of more than five items are capped at 250 dp tall and scroll; shorter lists keep
        // the layout's height.
        if (items.size() > 5) {
            layoutParams = mItemListView.getLayoutParams();
            layoutParams.height = getPx(250);
            mItemListView.setLayoutParams(layoutParams);
            mItemListView.requestLayout();
        }

        initComponent();
    }

    private void initComponent() {
        adapter = new RadioItemAdapter(mContext, android.R.layout.simple_list_item_1);
        // Looks up the same list view the constructor already found.
        mItemListView = (ListView) findViewById(R.id.item_container);
        mItemListView.setAdapter(adapter);
        mItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap copies the row's data into the selection fields and marks that row as
                // checked; nothing is reported until confirm.
                desc = adapter.getItem(position).getDesc();
                value = adapter.getItem(position).getValue();
                isLocked = adapter.getItem(position).isLock();
                CustomLog.d("ARGO", "selected : " + desc + " , " + value);
                adapter.setCheckedIndex(position);
                adapter.notifyDataSetChanged();
            }
        });
        for (CustomRadioItem item : mItemList) {
            adapter.add(item);
        }

        // Preloads item 0's data, so confirming without any tap returns the first item.
        if (adapter.getCount() != 0) {
            Log.d("pooo", "yess" + adapter.getCount());
            desc = adapter.getItem(0).getDesc();
            value = adapter.getItem(0).getValue();
            isLocked = adapter.getItem(0).isLock();
        }

    }

    public void setTitleText(String title) {
        TextView titleView = (TextView) findViewById(R.id.dialog_title);
        titleView.setText(title);
    }

    public void setConfirmText(String text) {
        TextView confirmView = (TextView) findViewById(R.id.dialog_confirm);
        confirmView.setText(text);
    }

    public void showCancelView(boolean bool) {
        if (bool) {
            findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        }
    }

    public void setCancelText(String text) {
        TextView textView = (TextView) findViewById(R.id.dialog_cancel);
        textView.setText(text);
    }

    public interface CustomRadioDialogListener {
        void onConfirm(ValuePair valuePair, boolean isLocked);
    }


    /**
     * Non-static inner class, so each pair holds a reference to the dialog that created it.
     */
    public class ValuePair {
        private String desc;
        private String value;

        public ValuePair(String desc, String value) {
            this.desc = desc;
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The index must be below the item count. It updates the selection the same way a tap does:
     * setCheckedIndex(2) makes the third item's desc and value the ones confirm reports.
     */
    public void setCheckedIndex(int index){
        desc = adapter.getItem(index).getDesc();
        value = adapter.getItem(index).getValue();
        isLocked = adapter.getItem(index).isLock();
        adapter.setCheckedIndex(index);
        adapter.notifyDataSetChanged();
    }
}
