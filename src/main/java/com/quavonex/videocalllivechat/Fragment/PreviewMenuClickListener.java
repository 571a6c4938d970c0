/*
 * Stateless singleton view click listener that passes the clicked View to the static
 * PreviewFragment.openNavigationDrawer.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.view.View;

public final class PreviewMenuClickListener implements View.OnClickListener {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final PreviewMenuClickListener INSTANCE = new PreviewMenuClickListener();

    private PreviewMenuClickListener() {
    }

    public final void onClick(View view) {
        PreviewFragment.openNavigationDrawer(view);
    }
}
