/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static HistoryFragment.onUseTokenDialogCancel.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class HistoryUseTokenCancelListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final HistoryUseTokenCancelListener INSTANCE = new HistoryUseTokenCancelListener();

    private HistoryUseTokenCancelListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        HistoryFragment.onUseTokenDialogCancel(dialogInterface, i);
    }
}
