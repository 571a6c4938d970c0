package com.quavonex.videocalllivechat.Fragment;

import com.quavonex.videocalllivechat.Others.GiftTokenManager;

public final class $$Lambda$CallFragment$ZpfX3sLFbOd89xxtq7aWxLnBt4 implements GiftTokenManager.GiftListener {
    public static final $$Lambda$CallFragment$ZpfX3sLFbOd89xxtq7aWxLnBt4 INSTANCE = new $$Lambda$CallFragment$ZpfX3sLFbOd89xxtq7aWxLnBt4();

    private $$Lambda$CallFragment$ZpfX3sLFbOd89xxtq7aWxLnBt4() {
    }

    /**
     * Only the success callback is handled here; the sent string goes straight to a static
     * CallFragment handler.
     */
    public final void onSendSuccess(String str) {
        CallFragment.onGiftSent(str);
    }
}
