/*
 * Stateless singleton audio-manager listener that only logs audio device changes and does not
 * switch or store any device.
 */
package com.quavonex.videocalllivechat.Fragment;

import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.WebRTC.AppRTCAudioManager;

import java.util.Set;

public final class CallPagerAudioDeviceListener implements AppRTCAudioManager.AudioManagerEvents {
    public static final CallPagerAudioDeviceListener INSTANCE = new CallPagerAudioDeviceListener();

    private CallPagerAudioDeviceListener() {
    }

    public final void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set set) {
        // The set of available devices is printed through its own toString, followed by the device
        // reported as selected.
        CustomLog.d("CallPagerFragment", "onAudioManagerDevicesChanged: " + set + ", selected: " + audioDevice);
    }
}
