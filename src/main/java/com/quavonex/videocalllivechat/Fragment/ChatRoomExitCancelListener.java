/*
 * Stateless singleton dialog-button listener that passes each click, with its dialog and button
 * index, to the static ChatRoomFragment.onExitCancel.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;

public final class ChatRoomExitCancelListener implements DialogInterface.OnClickListener {
    /**
     * The constructor is private, so callers reuse this one shared instance.
     */
    public static final ChatRoomExitCancelListener INSTANCE = new ChatRoomExitCancelListener();

    private ChatRoomExitCancelListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        ChatRoomFragment.onExitCancel(dialogInterface, i);
    }
}
