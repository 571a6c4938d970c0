/*
 * Stateless singleton Runnable that reports a Wi-Fi loss to the NatHelper singleton through its
 * wifiDisconnected method when run.
 */
package com.quavonex.videocalllivechat.Activity;

import com.quavonex.videocalllivechat.Async.NatHelper;

public final class WifiDisconnectedRunnable implements Runnable {
    public final static WifiDisconnectedRunnable INSTANCE = new WifiDisconnectedRunnable();

    private WifiDisconnectedRunnable() {
    }

    public final void run() {
        NatHelper.getInstance().wifiDisconnected();
    }
}
