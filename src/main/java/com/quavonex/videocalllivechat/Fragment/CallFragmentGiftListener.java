/*
 * Stateless singleton gift callback that passes the string it receives on a successful send to the
 * static CallFragment.onGiftSent.
 */
package com.quavonex.videocalllivechat.Fragment;

import com.quavonex.videocalllivechat.Others.GiftTokenManager;

public final class CallFragmentGiftListener implements GiftTokenManager.GiftListener {
    public static final CallFragmentGiftListener INSTANCE = new CallFragmentGiftListener();

    private CallFragmentGiftListener() {
    }

    /**
     * Only the success callback is handled here.
     */
    public final void onSendSuccess(String str) {
        CallFragment.onGiftSent(str);
    }
}
