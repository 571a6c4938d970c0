package com.quavonex.videocalllivechat.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push broadcast (com.google.android.c2dm.intent.RECEIVE) and hands its extras
 * (msg_type, msg, sender, custom) to GcmIntentService, which shows the notification.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, GcmIntentService.class).putExtras(intent));
    }
}
