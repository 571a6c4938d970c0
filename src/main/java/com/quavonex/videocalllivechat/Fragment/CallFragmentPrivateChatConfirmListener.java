/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static CallFragment.confirmPrivateChatDialog.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class CallFragmentPrivateChatConfirmListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final CallFragmentPrivateChatConfirmListener INSTANCE = new CallFragmentPrivateChatConfirmListener();

    private CallFragmentPrivateChatConfirmListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.confirmPrivateChatDialog(dialogInterface, i);
    }
}
