/*
 * A single shared dialog click listener, built in the static initializer, that passes each click
 * and its button index to Utils.dismissAlert.
 */
package com.quavonex.videocalllivechat.Utils;

import android.content.DialogInterface;

public final class AlertOkClickListener implements DialogInterface.OnClickListener {
  public static final AlertOkClickListener INSTANCE;

  private AlertOkClickListener() {
  }

  public final void onClick(DialogInterface dialogInterface, int which) {
    Utils.dismissAlert(dialogInterface, which);
  }

  static {
    AlertOkClickListener listener = new AlertOkClickListener();
    INSTANCE = listener;
  }
}
