package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;

/**
 * Stateless shared click listener; each click passes dialog and button unchanged to
 * DirectCallActivity.onNewCallRequestAccept.
 */
public final class DirectCallNewCallRequestAcceptListener implements
        DialogInterface.OnClickListener {
  public static final DirectCallNewCallRequestAcceptListener INSTANCE =
          new DirectCallNewCallRequestAcceptListener();

  private DirectCallNewCallRequestAcceptListener() {
  }

  public final void onClick(DialogInterface dialog, int i) {
    DirectCallActivity.onNewCallRequestAccept(dialog, i);
  }
}
