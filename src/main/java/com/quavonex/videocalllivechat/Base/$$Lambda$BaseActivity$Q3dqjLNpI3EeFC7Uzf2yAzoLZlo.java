package com.quavonex.videocalllivechat.Base;

import android.content.DialogInterface;

/**
 * Stateless dialog click listener. The single INSTANCE is shared and only forwards the click to a
 * static BaseActivity method.
 */
public final /* synthetic */ class $$Lambda$BaseActivity$Q3dqjLNpI3EeFC7Uzf2yAzoLZlo implements DialogInterface.OnClickListener {
    public static final /* synthetic */ $$Lambda$BaseActivity$Q3dqjLNpI3EeFC7Uzf2yAzoLZlo INSTANCE = new $$Lambda$BaseActivity$Q3dqjLNpI3EeFC7Uzf2yAzoLZlo();

    private /* synthetic */ $$Lambda$BaseActivity$Q3dqjLNpI3EeFC7Uzf2yAzoLZlo() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseActivity.onHostDirectCallPopupClick(dialogInterface, i);
    }
}
