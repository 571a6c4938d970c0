/*
 * Provides one shared BaseActivity.DoneListener whose done callback just calls CallFragment.noOp.
 */
package com.quavonex.videocalllivechat.Fragment;

import com.quavonex.videocalllivechat.Base.BaseActivity;

public final class CallFragmentDoneListener implements BaseActivity.DoneListener {
    public static final CallFragmentDoneListener INSTANCE = new CallFragmentDoneListener();

    /**
     * Private, so INSTANCE stays the only listener object.
     */
    private CallFragmentDoneListener() {
    }

    public final void done() {
        CallFragment.noOp();
    }
}
