/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static PreviewFragment.onSuspendNoticeConfirm.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class PreviewSuspendNoticeClickListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final PreviewSuspendNoticeClickListener INSTANCE = new PreviewSuspendNoticeClickListener();

    private PreviewSuspendNoticeClickListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        PreviewFragment.onSuspendNoticeConfirm(dialogInterface, i);
    }
}
