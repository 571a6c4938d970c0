/*
 * Stateless singleton BaseActivity.DoneListener whose done callback only calls
 * MainActivity.onUpdateCheckDone, so INSTANCE can be shared wherever needed.
 */
package com.quavonex.videocalllivechat.Activity;

import com.quavonex.videocalllivechat.Base.BaseActivity;

public final class MainActivityDoneListener implements BaseActivity.DoneListener {
    public final static MainActivityDoneListener INSTANCE = new MainActivityDoneListener();

    private MainActivityDoneListener() {
    }

    @Override
    public final void done() {
        MainActivity.onUpdateCheckDone();
    }
}
