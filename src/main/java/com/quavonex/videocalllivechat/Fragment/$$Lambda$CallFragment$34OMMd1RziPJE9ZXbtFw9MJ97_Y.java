package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

/**
 * Holds no state, so the one shared INSTANCE can serve every dialog and keeps no fragment alive.
 */
public final class $$Lambda$CallFragment$34OMMd1RziPJE9ZXbtFw9MJ97_Y implements DialogInterface.OnClickListener {
    public static final $$Lambda$CallFragment$34OMMd1RziPJE9ZXbtFw9MJ97_Y INSTANCE = new $$Lambda$CallFragment$34OMMd1RziPJE9ZXbtFw9MJ97_Y();

    private $$Lambda$CallFragment$34OMMd1RziPJE9ZXbtFw9MJ97_Y() {
    }

    /**
     * Passes the dialog and the clicked button index unchanged to a static CallFragment handler.
     */
    public final void onClick(DialogInterface dialogInterface, int i) {
        CallFragment.cancelPrivateRequestDialog(dialogInterface, i);
    }
}
