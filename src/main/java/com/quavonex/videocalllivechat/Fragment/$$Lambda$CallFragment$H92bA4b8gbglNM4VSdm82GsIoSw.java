package com.quavonex.videocalllivechat.Fragment;

import com.quavonex.videocalllivechat.Base.BaseActivity;

/**
 * This DoneListener only calls a static CallFragment method, so it keeps no fragment reference
 * alive.
 */
public final class $$Lambda$CallFragment$H92bA4b8gbglNM4VSdm82GsIoSw implements BaseActivity.DoneListener {
    public static final $$Lambda$CallFragment$H92bA4b8gbglNM4VSdm82GsIoSw INSTANCE = new $$Lambda$CallFragment$H92bA4b8gbglNM4VSdm82GsIoSw();

    private $$Lambda$CallFragment$H92bA4b8gbglNM4VSdm82GsIoSw() {
    }

    public final void done() {
        CallFragment.noOp();
    }
}
