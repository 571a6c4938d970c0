package com.quavonex.videocalllivechat.Activity.main;

import com.quavonex.videocalllivechat.Others.GiftTokenManager;

/**
 * Stateless shared gift listener; a successful send passes the gift ID to
 * DirectCallActivity.onGiftSent.
 */
public final class DirectCallGiftListener implements GiftTokenManager.GiftListener {
  public static final DirectCallGiftListener INSTANCE = new DirectCallGiftListener();

  private DirectCallGiftListener() {
  }

  public final void onSendSuccess(String giftID) {
    DirectCallActivity.onGiftSent(giftID);
  }
}
