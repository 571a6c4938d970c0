package com.quavonex.videocalllivechat.Activity.main;

import com.quavonex.videocalllivechat.Base.BaseActivity;

/**
 * Stateless DoneListener shared through INSTANCE; done() calls
 * DirectCallActivity.acceptPaidNewCall with no arguments.
 */
public final class DirectCallNewCallRequestDoneListener implements BaseActivity.DoneListener {
  public static final DirectCallNewCallRequestDoneListener INSTANCE =
          new DirectCallNewCallRequestDoneListener();

  private DirectCallNewCallRequestDoneListener() {
  }

  public final void done() {
    DirectCallActivity.acceptPaidNewCall();
  }
}
