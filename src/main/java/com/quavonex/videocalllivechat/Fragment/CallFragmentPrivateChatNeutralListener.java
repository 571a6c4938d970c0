/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static CallFragment.cancelPrivateChatNeutral.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class CallFragmentPrivateChatNeutralListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final CallFragmentPrivateChatNeutralListener INSTANCE = new CallFragmentPrivateChatNeutralListener();

    private CallFragmentPrivateChatNeutralListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.cancelPrivateChatNeutral(dialogInterface, i);
    }
}
