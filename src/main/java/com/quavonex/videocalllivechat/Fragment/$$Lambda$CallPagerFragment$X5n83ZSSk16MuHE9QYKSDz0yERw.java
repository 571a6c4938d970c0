package com.quavonex.videocalllivechat.Fragment;

import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.WebRTC.AppRTCAudioManager;

import java.util.Set;

public final class $$Lambda$CallPagerFragment$X5n83ZSSk16MuHE9QYKSDz0yERw implements AppRTCAudioManager.AudioManagerEvents {
    public static final $$Lambda$CallPagerFragment$X5n83ZSSk16MuHE9QYKSDz0yERw INSTANCE = new $$Lambda$CallPagerFragment$X5n83ZSSk16MuHE9QYKSDz0yERw();

    private $$Lambda$CallPagerFragment$X5n83ZSSk16MuHE9QYKSDz0yERw() {
    }

    /**
     * Audio device changes are only logged, printing the whole set next to the selected device. No
     * audio routing is changed here, and no fragment reference is kept.
     */
    public final void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set set) {
        CustomLog.d("CallPagerFragment", "onAudioManagerDevicesChanged: " + set + ", selected: " + audioDevice);
    }
}
