package com.quavonex.videocalllivechat.Base;

import android.content.DialogInterface;

/**
 * Stateless dialog click listener. The single INSTANCE is shared and only forwards the click to a
 * static BaseActivity method.
 */
public final /* synthetic */ class $$Lambda$BaseActivity$ag_D6fGyO4tcV6IOmBoz5ZpSr1M implements DialogInterface.OnClickListener {
    public static final /* synthetic */ $$Lambda$BaseActivity$ag_D6fGyO4tcV6IOmBoz5ZpSr1M INSTANCE = new $$Lambda$BaseActivity$ag_D6fGyO4tcV6IOmBoz5ZpSr1M();

    private /* synthetic */ $$Lambda$BaseActivity$ag_D6fGyO4tcV6IOmBoz5ZpSr1M() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseActivity.onCameraChangeDialogClick(dialogInterface, i);
    }
}
