package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;

/**
 * Stateless shared click listener; each click passes dialog and button to
 * DirectCallActivity.onDataChannelNotAvailableOk.
 */
public final class DirectCallDataChannelClickListener
        implements DialogInterface.OnClickListener {
  public static final DirectCallDataChannelClickListener INSTANCE =
          new DirectCallDataChannelClickListener();

  private DirectCallDataChannelClickListener() {
  }

  public final void onClick(DialogInterface dialog, int i) {
    DirectCallActivity.onDataChannelNotAvailableOk(dialog, i);
  }
}
