package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;

/**
 * Stateless shared click listener; each click passes dialog and button unchanged to
 * UserProfileDialogActivity.onChangeFavoriteConfirm.
 */
public final class UserProfileDialogChangeFavoriteListener
        implements DialogInterface.OnClickListener {
  public static final UserProfileDialogChangeFavoriteListener INSTANCE =
          new UserProfileDialogChangeFavoriteListener();

  private UserProfileDialogChangeFavoriteListener() {
  }

  public final void onClick(DialogInterface dialog, int which) {
    UserProfileDialogActivity.onChangeFavoriteConfirm(dialog, which);
  }
}
