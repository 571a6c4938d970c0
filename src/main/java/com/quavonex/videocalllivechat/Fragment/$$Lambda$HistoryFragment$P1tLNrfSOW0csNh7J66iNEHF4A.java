package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state, so the one INSTANCE is reused; the click goes to HistoryFragment's static
 * showUseTokenDialog handler.
 */
public final class $$Lambda$HistoryFragment$P1tLNrfSOW0csNh7J66iNEHF4A implements DialogInterface.OnClickListener {
    public static final $$Lambda$HistoryFragment$P1tLNrfSOW0csNh7J66iNEHF4A INSTANCE = new $$Lambda$HistoryFragment$P1tLNrfSOW0csNh7J66iNEHF4A();

    private $$Lambda$HistoryFragment$P1tLNrfSOW0csNh7J66iNEHF4A() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        HistoryFragment.onUseTokenDialogCancel(dialogInterface, i);
    }
}
