/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static CallFragment.confirmPrivateChatRejected.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class CallFragmentPrivateChatRejectedListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final CallFragmentPrivateChatRejectedListener INSTANCE = new CallFragmentPrivateChatRejectedListener();

    private CallFragmentPrivateChatRejectedListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.confirmPrivateChatRejected(dialogInterface, i);
    }
}
