package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;

/**
 * Stateless shared click listener; each click passes dialog and button to
 * UserProfileDialogActivity.onStartChatCancel.
 */
public final class UserProfileDialogStartChatListener implements DialogInterface.OnClickListener {
  public static final UserProfileDialogStartChatListener INSTANCE =
          new UserProfileDialogStartChatListener();

  private UserProfileDialogStartChatListener() {
  }

  public final void onClick(DialogInterface dialog, int which) {
    UserProfileDialogActivity.onStartChatCancel(dialog, which);
  }
}
