/*
 * Stateless singleton Runnable that reports a Wi-Fi connection to the NatHelper singleton through
 * its wifiConnected method when run.
 */
package com.quavonex.videocalllivechat.Activity;

import com.quavonex.videocalllivechat.Async.NatHelper;

public final class WifiConnectedRunnable implements Runnable {
    public final static WifiConnectedRunnable INSTANCE = new WifiConnectedRunnable();

    private WifiConnectedRunnable() {
    }

    public final void run() {
        NatHelper.getInstance().wifiConnected();
    }
}
