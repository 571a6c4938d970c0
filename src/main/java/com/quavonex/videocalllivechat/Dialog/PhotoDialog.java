/*
 * Offers a two-row list, camera and photo album, and reports the pick to PhotoDialogInterface as
 * SHOT_PHOTO or CHOOSE_PHOTO. It reuses the shared custom list layout with the confirm and cancel
 * buttons hidden, so tapping a row is the only way to choose. The listener is passed to the
 * constructor and called on every valid pick.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.R;

public class PhotoDialog extends BaseDialog {
    /**
     * Codes handed to onConfirm: 0 for the album, 1 for the camera.
     */
    public static final int CHOOSE_PHOTO = 0;
    public static final int SHOT_PHOTO = 1;

    private final Context mContext;
    private ArrayAdapter<String> mItemList;
    private final PhotoDialogInterface mListener;

    public PhotoDialog(Context context, PhotoDialogInterface listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mContext = context;
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent() {
        setTitleText(mContext.getString(R.string.LN_FRIEND_MY_FRIEND));
        findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);

        mItemList = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        mItemList.add(mContext.getString(R.string.LN_FRIEND_CAMERA));
        mItemList.add(mContext.getString(R.string.LN_FRIEND_PHOTO_ALBUM));

        ListView list = (ListView) findViewById(R.id.item_container);
        // Rows are matched by their label text, not by position, so a row matching neither label
        // does nothing.
        list.setOnItemClickListener((parent, view, position, id) -> {
            String cameraStr = mContext.getString(R.string.LN_FRIEND_CAMERA);
            String albumStr = mContext.getString(R.string.LN_FRIEND_PHOTO_ALBUM);

            if (mItemList.getItem(position).equals(cameraStr)) {
                dismiss(SHOT_PHOTO);
            } else if (mItemList.getItem(position).equals(albumStr)) {
                dismiss(CHOOSE_PHOTO);
            }
        });
        list.setAdapter(mItemList);
    }

    /**
     * The dialog is dismissed first and the listener notified after, so onConfirm runs with the
     * dialog already closing.
     */
    private void dismiss(int type) {
        dismiss();
        mListener.onConfirm(type);
    }

    private void setTitleText(String title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
    }


    public interface PhotoDialogInterface {
        void onConfirm(int type);
    }
}
