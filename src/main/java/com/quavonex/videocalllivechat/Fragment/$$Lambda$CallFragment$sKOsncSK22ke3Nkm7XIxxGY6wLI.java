package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state; the dialog and button index go unchanged to a static CallFragment onMessage
 * handler.
 */
public final class $$Lambda$CallFragment$sKOsncSK22ke3Nkm7XIxxGY6wLI implements DialogInterface.OnClickListener {
    public static final $$Lambda$CallFragment$sKOsncSK22ke3Nkm7XIxxGY6wLI INSTANCE = new $$Lambda$CallFragment$sKOsncSK22ke3Nkm7XIxxGY6wLI();

    private $$Lambda$CallFragment$sKOsncSK22ke3Nkm7XIxxGY6wLI() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.cancelPrivateChatRequestDialog(dialogInterface, i);
    }
}
