/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static CallFragment.cancelPrivateRequestDialog.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class CallFragmentPrivateRequestCancelListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final CallFragmentPrivateRequestCancelListener INSTANCE = new CallFragmentPrivateRequestCancelListener();

    private CallFragmentPrivateRequestCancelListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.cancelPrivateRequestDialog(dialogInterface, i);
    }
}
