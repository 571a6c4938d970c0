/*
 * Shows a friend's name with three actions, hide, cut out and back to friend list, each reported
 * to a listener before the dialog closes. Hide and back to friend list act at once, while cut out
 * first opens a confirmation alert, and only its confirm button calls the listener and dismisses.
 * While building the layout it also reads a user-state value from the shared DataCash store.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavonex.videocalllivechat.Base.BaseDialog;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.DataCash;

public class UserStateControlDialog extends BaseDialog {
    private final String mFriendName;
    /**
     * Called from the click handlers with no null check, so a listener must be supplied.
     */
    private final UserStateControlListener mListener;

    private Button mBackToFriendBtn;

    public interface UserStateControlListener {
        void onUserHide();
        void onUserCutout();
        void onUserBackToFriendList();
    }

    public UserStateControlDialog(Context context, String friendName, UserStateControlListener listener) {
        super(context);
        mFriendName = friendName;
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_state_control);

        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView) findViewById(R.id.dialog_text_name)).setText(mFriendName);
        mBackToFriendBtn = (Button) findViewById(R.id.dialog_text_back_to_friendlist);

        findViewById(R.id.dialog_text_hide).setOnClickListener(v -> {
            mListener.onUserHide();
            dismiss();
        });

        findViewById(R.id.dialog_text_cutout).setOnClickListener(v -> {
            // The confirmation is a separate AlertDialog on the same context; only its confirm
            // button calls onUserCutout and dismisses this control dialog.
            AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
            ad.setMessage(getContext().getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG));
            ad.setPositiveButton(getContext().getString(R.string.LN_CONFIRM), (dialogInterface, k) -> {
                mListener.onUserCutout();
                dismiss();
            });

            ad.setNegativeButton(getContext().getString(R.string.LN_CANCEL), UserStateControlDialogClickListener.INSTANCE);

            AlertDialog alDialog = ad.create();
            // The no-title feature is requested before show(), since window features must be set
            // before the content is installed.
            alDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            alDialog.show();
        });

        findViewById(R.id.dialog_text_back_to_friendlist).setOnClickListener(v -> {
            mListener.onUserBackToFriendList();
            dismiss();
        });

        changeLayout();
    }

    /**
     * Accepts any button click and does nothing.
     */
    static void onStateDialogClick(DialogInterface dialogInterface, int which) {
    }

    private void changeLayout() {
        // The value stored under CASH_KEY_USER_STATE_TYPE is cast to String and matched against
        // three state names; every case body is empty, so the layout stays as onCreate built it.
        String userState = (String) DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_USER_STATE_TYPE);

        switch (userState) {
            case "CASH_KEY_USER_STATE_NORMAL": {

            } break;
            case "CASH_KEY_USER_STATE_HIDE": {

            } break;
            case "CASH_KEY_USER_STATE_CUTOUT": {

            } break;
        }
    }


}
