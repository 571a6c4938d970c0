/*
 * Sends a dialog's button clicks to a static handler on ChatDialogActivity through one reusable
 * object instead of a new listener per dialog.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.content.DialogInterface;

/**
 * Stateless shared click listener; every click is passed unchanged to
 * ChatDialogActivity.onMakeAlertDialogClick.
 */
public final class ChatDialogActivityMakeAlertDialogListener
        implements DialogInterface.OnClickListener {
  public static final ChatDialogActivityMakeAlertDialogListener INSTANCE =
          new ChatDialogActivityMakeAlertDialogListener();

  /**
   * The private constructor keeps INSTANCE as the only object.
   */
  private ChatDialogActivityMakeAlertDialogListener() {
  }

  public final void onClick(DialogInterface dialog, int which) {
    ChatDialogActivity.onMakeAlertDialogClick(dialog, which);
  }
}
