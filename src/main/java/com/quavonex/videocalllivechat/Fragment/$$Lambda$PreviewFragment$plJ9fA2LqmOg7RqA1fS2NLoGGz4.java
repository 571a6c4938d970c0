package com.quavonex.videocalllivechat.Fragment;

import android.view.View;

public final class $$Lambda$PreviewFragment$plJ9fA2LqmOg7RqA1fS2NLoGGz4 implements View.OnClickListener {
    public static final $$Lambda$PreviewFragment$plJ9fA2LqmOg7RqA1fS2NLoGGz4 INSTANCE = new $$Lambda$PreviewFragment$plJ9fA2LqmOg7RqA1fS2NLoGGz4();

    private $$Lambda$PreviewFragment$plJ9fA2LqmOg7RqA1fS2NLoGGz4() {
    }

    /**
     * Passes the clicked view to a static PreviewFragment handler; the listener itself holds no
     * fragment reference.
     */
    public final void onClick(View view) {
        PreviewFragment.openNavigationDrawer(view);
    }
}
