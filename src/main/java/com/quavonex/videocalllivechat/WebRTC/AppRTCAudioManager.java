/*
 * Routes call audio for the length of a call. start saves the audio mode, speakerphone and mute
 * settings, takes transient voice-call focus, switches to communication mode and listens for
 * headset plug broadcasts. Each broadcast updates the plug flag and calls updateAudioDeviceState,
 * which rebuilds the device set, picks the headset when one is plugged and the speaker otherwise,
 * and switches the speakerphone to match. stop puts the saved settings back, and a second start
 * before stop is refused with a log line.
 */
package com.quavonex.videocalllivechat.WebRTC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.quavonex.videocalllivechat.Utils.CustomLog;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Call audio routing over android.media.AudioManager. While started it holds audio focus in
 * communication mode and routes to a plugged wired headset, otherwise to the speaker phone (a
 * video call is held away from the ear). The earpiece is listed where the device has one and no
 * headset takes its place. Each change of the device set or of the choice is reported to
 * AudioManagerEvents.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    /**
     * NONE is the selection before start, after stop and at the start of each run;
     * updateAudioDeviceState never selects it.
     */
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE
    }

    /**
     * The first call comes from inside start and later ones come from the headset receiver; no
     * call comes once stop has run, because updateAudioDeviceState returns while not running.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private boolean running;
    private boolean wiredHeadsetPlugged;
    /**
     * These two hold the last reported state; updateAudioDeviceState compares against them so it
     * reports only real changes.
     */
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private Set<AudioDevice> audioDevices = EnumSet.noneOf(AudioDevice.class);

    /**
     * Read in start before anything is changed and written back in stop, so the device's settings
     * from before the call return afterwards.
     */
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    /**
     * Focus changes are only logged; losing focus does not change the routing or stop the manager.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            CustomLog.d(TAG, "onAudioFocusChange: " + focusChange);
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // state 1 = plugged, 0 = unplugged.
            wiredHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
            // Also runs for the sticky broadcast delivered at registration, which repeats the
            // state already read in start and so is dropped by the comparison in
            // updateAudioDeviceState.
            updateAudioDeviceState();
        }
    };

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    /**
     * Keeping the application context means registerReceiver in start and unregisterReceiver in
     * stop act on the same context, whichever context was passed in.
     */
    private AppRTCAudioManager(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            CustomLog.e(TAG, "AudioManager is already active");
            return;
        }
        running = true;
        events = audioManagerEvents;

        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        // The plug state is read directly here so the first report is right even before any
        // broadcast arrives.
        wiredHeadsetPlugged = audioManager.isWiredHeadsetOn();
        // Resetting the selection to NONE makes the comparison in updateAudioDeviceState fail, so
        // the call just below always reports once.
        selectedAudioDevice = AudioDevice.NONE;
        audioDevices = EnumSet.noneOf(AudioDevice.class);
        updateAudioDeviceState();
        // A sticky broadcast: the current plug state is delivered at once.
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void stop() {
        if (!running) return;
        running = false;
        context.unregisterReceiver(headsetReceiver);

        // Speakerphone and mute are restored before the old mode and focus is given up last, the
        // reverse of start.
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusListener);

        events = null;
        selectedAudioDevice = AudioDevice.NONE;
        audioDevices = EnumSet.noneOf(AudioDevice.class);
    }

    /**
     * For example, with no headset on a phone that has telephony, the set is {SPEAKER_PHONE,
     * EARPIECE} and SPEAKER_PHONE is selected; plugging a headset gives {SPEAKER_PHONE,
     * WIRED_HEADSET}, selects the headset and turns the speakerphone off.
     */
    private void updateAudioDeviceState() {
        if (!running) return;
        // A plugged headset takes the place of the earpiece; the speaker is always there.
        Set<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (wiredHeadsetPlugged) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        // The earpiece is listed but never selected here.
        AudioDevice selected = wiredHeadsetPlugged ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        // Duplicate broadcasts with an unchanged state end here, with no speakerphone call and no
        // event.
        if (selected == selectedAudioDevice && devices.equals(audioDevices)) return;

        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        selectedAudioDevice = selected;
        audioDevices = devices;
        CustomLog.d(TAG, "Audio device: " + selected + " of " + devices);
        if (events != null) {
            // The listener gets a read-only view of the same set that is kept for the next
            // comparison.
            events.onAudioDeviceChanged(selected, Collections.unmodifiableSet(devices));
        }
    }
}
