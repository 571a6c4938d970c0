/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static CallFragment.dataChannelNotAvailableNoOp.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class CallFragmentDataChannelClickListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so this one shared instance is the only one.
     */
    public static final CallFragmentDataChannelClickListener INSTANCE = new CallFragmentDataChannelClickListener();

    private CallFragmentDataChannelClickListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.dataChannelNotAvailableNoOp(dialogInterface, i);
    }
}
