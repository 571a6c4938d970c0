/*
 * A dialog click listener with no state, shared through INSTANCE, that forwards each click's
 * dialog and button index to BaseActivity.onCameraChangeDialogClick.
 */
package com.quavonex.videocalllivechat.Base;

import android.content.DialogInterface;

public final /* synthetic */ class BaseActivityCameraChangeClickListener implements DialogInterface.OnClickListener {
    public static final /* synthetic */ BaseActivityCameraChangeClickListener INSTANCE = new BaseActivityCameraChangeClickListener();

    /**
     * Private, so INSTANCE is the only object other code can use.
     */
    private /* synthetic */ BaseActivityCameraChangeClickListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseActivity.onCameraChangeDialogClick(dialogInterface, i);
    }
}
