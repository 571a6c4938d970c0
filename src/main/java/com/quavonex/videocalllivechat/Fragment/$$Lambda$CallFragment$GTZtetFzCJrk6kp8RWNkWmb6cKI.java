package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state, so the one INSTANCE can be reused; clicks go unchanged to CallFragment's static
 * handler.
 */
public final class $$Lambda$CallFragment$GTZtetFzCJrk6kp8RWNkWmb6cKI implements DialogInterface.OnClickListener {
    public static final $$Lambda$CallFragment$GTZtetFzCJrk6kp8RWNkWmb6cKI INSTANCE = new $$Lambda$CallFragment$GTZtetFzCJrk6kp8RWNkWmb6cKI();

    private $$Lambda$CallFragment$GTZtetFzCJrk6kp8RWNkWmb6cKI() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.confirmPrivateChatDialog(dialogInterface, i);
    }
}
