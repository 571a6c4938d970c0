/*
 * Shared dialog click listener that passes every click, with its dialog and button index, to
 * MainActivity.onDeleteCallHistoryCancel. The private constructor makes INSTANCE the only
 * instance.
 */
package com.quavonex.videocalllivechat.Activity;

import android.content.DialogInterface;

public final class DeleteCallHistoryClickListener implements DialogInterface.OnClickListener {
    public final static DeleteCallHistoryClickListener INSTANCE = new DeleteCallHistoryClickListener();

    private DeleteCallHistoryClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onDeleteCallHistoryCancel(dialog, which);
    }
}
