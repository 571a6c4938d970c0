/*
 * Stateless, single shared click listener that forwards each dialog button press and its which
 * code to the static UserStateControlDialog.onStateDialogClick.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.DialogInterface;

public final class UserStateControlDialogClickListener implements DialogInterface.OnClickListener {
    public static final UserStateControlDialogClickListener INSTANCE = new UserStateControlDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        UserStateControlDialog.onStateDialogClick(dialogInterface, which);
    }

    /**
     * Private, so INSTANCE is the only object.
     */
    private UserStateControlDialogClickListener() {
    }
}
