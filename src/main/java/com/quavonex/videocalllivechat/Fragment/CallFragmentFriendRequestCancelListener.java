/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static CallFragment.cancelFriendRequestDialog.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class CallFragmentFriendRequestCancelListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final CallFragmentFriendRequestCancelListener INSTANCE = new CallFragmentFriendRequestCancelListener();

    private CallFragmentFriendRequestCancelListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.cancelFriendRequestDialog(dialogInterface, i);
    }
}
