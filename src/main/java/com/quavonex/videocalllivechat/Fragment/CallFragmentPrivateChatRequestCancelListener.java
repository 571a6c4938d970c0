/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static CallFragment.cancelPrivateChatRequestDialog.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class CallFragmentPrivateChatRequestCancelListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final CallFragmentPrivateChatRequestCancelListener INSTANCE = new CallFragmentPrivateChatRequestCancelListener();

    private CallFragmentPrivateChatRequestCancelListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.cancelPrivateChatRequestDialog(dialogInterface, i);
    }
}
