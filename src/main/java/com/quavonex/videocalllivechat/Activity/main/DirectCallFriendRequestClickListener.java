package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;

/**
 * Stateless shared click listener; each click passes dialog and button to
 * DirectCallActivity.onFriendRequestCancel.
 */
public final class DirectCallFriendRequestClickListener implements
        DialogInterface.OnClickListener {
  public static final DirectCallFriendRequestClickListener INSTANCE =
          new DirectCallFriendRequestClickListener();

  private DirectCallFriendRequestClickListener() {
  }

  public final void onClick(DialogInterface dialog, int i) {
    DirectCallActivity.onFriendRequestCancel(dialog, i);
  }
}
