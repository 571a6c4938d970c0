package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state, so the single shared INSTANCE can back any dialog built in CallFragment's
 * onMessage.
 */
public final class $$Lambda$CallFragment$iNTz35SUEvXWF8KjLSe83ExDmw implements DialogInterface.OnClickListener {
    public static final $$Lambda$CallFragment$iNTz35SUEvXWF8KjLSe83ExDmw INSTANCE = new $$Lambda$CallFragment$iNTz35SUEvXWF8KjLSe83ExDmw();

    private $$Lambda$CallFragment$iNTz35SUEvXWF8KjLSe83ExDmw() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.cancelFriendRequestDialog(dialogInterface, i);
    }
}
