package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state, so the single INSTANCE is shared; the click goes unchanged to CallFragment's
 * static handler.
 */
public final class $$Lambda$CallFragment$MgJ7RQYhRjy0b9Neyi6bd0X4I implements DialogInterface.OnClickListener {
    public static final $$Lambda$CallFragment$MgJ7RQYhRjy0b9Neyi6bd0X4I INSTANCE = new $$Lambda$CallFragment$MgJ7RQYhRjy0b9Neyi6bd0X4I();

    private $$Lambda$CallFragment$MgJ7RQYhRjy0b9Neyi6bd0X4I() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.cancelPrivateChatNeutral(dialogInterface, i);
    }
}
