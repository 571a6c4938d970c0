/*
 * Shows a scrollable list of birth years and reports the tapped year as a string to a listener
 * before closing. The constructor sizes the window and onCreate fills the list. setListener can be
 * called at any time before a tap; with no listener, a tap only closes the dialog.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

import java.util.Calendar;

public class BirthYearSelectDialog extends BaseDialog {
    private BirthYearDialogListener mListener;
    private ArrayAdapter<String> mListAdapter;

    private Context mContext;
    public BirthYearSelectDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_birth_list);
        mContext = context;
        // Width is the screen width minus 80 dp; the height follows the content.
        this.getWindow().setLayout(getContext().getResources().getDisplayMetrics().widthPixels - getPx(80), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initComponent();
    }

    private void initComponent() {
        mListAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
        ListView yearList = (ListView) findViewById(R.id.year_list);

        yearList.setAdapter(mListAdapter);

        ViewGroup.LayoutParams layoutParams = yearList.getLayoutParams();
        // Fixes the list at 250 dp so the long run of years scrolls inside the dialog.
        layoutParams.height = getPx(250);
        yearList.setLayoutParams(layoutParams);
        yearList.requestLayout();
        yearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mListener != null) {
                    mListener.onSelected(mListAdapter.getItem(position));
                }

                dismiss();
            }
        });

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Years run newest first, from 14 years before the current year down to 1902, because the
        // loop stops before 1901. With current year Y, index 0 is Y-14.
        for (int i = currentYear - 14; i > 1901; i--) {
            mListAdapter.add(i + "");
        }

        mListAdapter.notifyDataSetChanged();
        // Scrolls so the twelfth entry, year Y-25, sits at the top.
        yearList.setSelection(11);
    }

    public void setListener(BirthYearDialogListener listener) {
        mListener = listener;
    }

    public interface BirthYearDialogListener {
        void onSelected(String birth);
    }
}
