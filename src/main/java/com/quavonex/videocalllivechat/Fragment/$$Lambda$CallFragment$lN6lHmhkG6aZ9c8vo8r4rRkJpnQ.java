package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state; the dialog and button index go unchanged to another static CallFragment
 * onMessage handler.
 */
public final class $$Lambda$CallFragment$lN6lHmhkG6aZ9c8vo8r4rRkJpnQ implements DialogInterface.OnClickListener {
    public static final $$Lambda$CallFragment$lN6lHmhkG6aZ9c8vo8r4rRkJpnQ INSTANCE = new $$Lambda$CallFragment$lN6lHmhkG6aZ9c8vo8r4rRkJpnQ();

    private $$Lambda$CallFragment$lN6lHmhkG6aZ9c8vo8r4rRkJpnQ() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.confirmPrivateChatRejected(dialogInterface, i);
    }
}
