package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;

/**
 * Stateless shared click listener; each click passes dialog and button to
 * DirectCallActivity.onNewCallRequestReject.
 */
public final class DirectCallNewCallRequestClickListener implements
        DialogInterface.OnClickListener {
  public static final DirectCallNewCallRequestClickListener INSTANCE =
          new DirectCallNewCallRequestClickListener();

  private DirectCallNewCallRequestClickListener() {
  }

  public final void onClick(DialogInterface dialog, int i) {
    DirectCallActivity.onNewCallRequestReject(dialog, i);
  }
}
