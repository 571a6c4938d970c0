/*
 * Receives audio device changes from the WebRTC audio manager and only logs them under the
 * DIRECTCALL tag.
 */
package com.quavonex.videocalllivechat.Activity.main;

import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.WebRTC.AppRTCAudioManager;

import java.util.Set;

public final class DirectCallAudioDeviceListener implements AppRTCAudioManager.AudioManagerEvents {
  public static final DirectCallAudioDeviceListener INSTANCE =
          new DirectCallAudioDeviceListener();

  private DirectCallAudioDeviceListener() {
  }

  /**
   * devices is a raw Set, so its element type is unchecked here; the log line shows the full set
   * and the selected device.
   */
  public final void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice,
                                         Set devices) {
    CustomLog.d(
            "DIRECTCALL",
            "onAudioManagerDevicesChanged: " + devices + ", selected: " + selectedAudioDevice);
  }
}
