/*
 * A dialog click listener with no state, shared through INSTANCE, that passes each click's dialog
 * and button index to BaseActivity.onHostDirectCallPopupClick.
 */
package com.quavonex.videocalllivechat.Base;

import android.content.DialogInterface;

public final /* synthetic */ class BaseActivityHostDirectCallPopupClickListener implements DialogInterface.OnClickListener {
    public static final /* synthetic */ BaseActivityHostDirectCallPopupClickListener INSTANCE = new BaseActivityHostDirectCallPopupClickListener();

    /**
     * Private, so INSTANCE is the only object other code gets.
     */
    private /* synthetic */ BaseActivityHostDirectCallPopupClickListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseActivity.onHostDirectCallPopupClick(dialogInterface, i);
    }
}
