/*
 * Stateless singleton dialog-button listener that closes the dialog whose button was pressed.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class VideoDismissClickListener implements DialogInterface.OnClickListener {
    public static final VideoDismissClickListener INSTANCE = new VideoDismissClickListener();

    private VideoDismissClickListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        // The button index is ignored, so any button this listener is attached to simply dismisses
        // the dialog.
        dialogInterface.dismiss();
    }
}
