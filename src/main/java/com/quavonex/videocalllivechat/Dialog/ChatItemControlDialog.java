/*
 * Action list for a chat item that offers only a localized delete entry; tapping it calls the
 * listener's onDelete and closes the dialog. It reuses the generic list dialog layout but hides
 * the title, confirm and cancel views so only the list shows.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

public class ChatItemControlDialog extends BaseDialog {
    private final CustomListDialogListener listener;

    public ChatItemControlDialog(Context context, CustomListDialogListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.dialog_title).setVisibility(View.GONE);
        findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        final String deleteText = getContext().getString(R.string.LN_DELETE);

        final ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);

        adapter.add(deleteText);


        ListView listView = (ListView) findViewById(R.id.item_container);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Matches on the displayed text, not the position, so tapping any entry other than
                // delete does nothing and leaves the dialog open.
                String selected = (String) adapter.getItem(position);
                if (selected.equals(deleteText)) {
                    // The listener runs before dismiss, while the dialog is still showing.
                    listener.onDelete();
                    dismiss();
                }
            }
        });

        listView.setAdapter(adapter);

    }


    public interface CustomListDialogListener {
        void onDelete();
    }
}
