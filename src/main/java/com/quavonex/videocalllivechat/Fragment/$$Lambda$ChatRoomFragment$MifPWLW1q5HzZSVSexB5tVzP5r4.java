package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state, so the single INSTANCE is shared; the click goes unchanged to ChatRoomFragment's
 * static handler.
 */
public final class $$Lambda$ChatRoomFragment$MifPWLW1q5HzZSVSexB5tVzP5r4 implements DialogInterface.OnClickListener {
    public static final $$Lambda$ChatRoomFragment$MifPWLW1q5HzZSVSexB5tVzP5r4 INSTANCE = new $$Lambda$ChatRoomFragment$MifPWLW1q5HzZSVSexB5tVzP5r4();

    private $$Lambda$ChatRoomFragment$MifPWLW1q5HzZSVSexB5tVzP5r4() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        ChatRoomFragment.onExitCancel(dialogInterface, i);
    }
}
