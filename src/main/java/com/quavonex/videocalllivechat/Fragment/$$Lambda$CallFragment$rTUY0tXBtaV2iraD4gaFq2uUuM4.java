package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state, so the one INSTANCE is reused; clicks go to CallFragment's static
 * dataChannelNotAvailable handler.
 */
public final class $$Lambda$CallFragment$rTUY0tXBtaV2iraD4gaFq2uUuM4 implements DialogInterface.OnClickListener {
    public static final $$Lambda$CallFragment$rTUY0tXBtaV2iraD4gaFq2uUuM4 INSTANCE = new $$Lambda$CallFragment$rTUY0tXBtaV2iraD4gaFq2uUuM4();

    private $$Lambda$CallFragment$rTUY0tXBtaV2iraD4gaFq2uUuM4() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.dataChannelNotAvailableNoOp(dialogInterface, i);
    }
}
