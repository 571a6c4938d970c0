package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state, so the single INSTANCE is shared; the click goes unchanged to PreviewFragment's
 * static onMessage handler.
 */
public final class $$Lambda$PreviewFragment$dcUki0V0ImTE61PK1ftfoDWmGpA implements DialogInterface.OnClickListener {
    public static final $$Lambda$PreviewFragment$dcUki0V0ImTE61PK1ftfoDWmGpA INSTANCE = new $$Lambda$PreviewFragment$dcUki0V0ImTE61PK1ftfoDWmGpA();

    private $$Lambda$PreviewFragment$dcUki0V0ImTE61PK1ftfoDWmGpA() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        PreviewFragment.onSuspendNoticeConfirm(dialogInterface, i);
    }
}
