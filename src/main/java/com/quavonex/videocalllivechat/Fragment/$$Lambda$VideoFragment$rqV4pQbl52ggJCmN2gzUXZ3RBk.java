package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class $$Lambda$VideoFragment$rqV4pQbl52ggJCmN2gzUXZ3RBk implements DialogInterface.OnClickListener {
    public static final $$Lambda$VideoFragment$rqV4pQbl52ggJCmN2gzUXZ3RBk INSTANCE = new $$Lambda$VideoFragment$rqV4pQbl52ggJCmN2gzUXZ3RBk();

    private $$Lambda$VideoFragment$rqV4pQbl52ggJCmN2gzUXZ3RBk() {
    }

    /**
     * The button index is ignored. Any button only dismisses the dialog, with no call into
     * VideoFragment.
     */
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
