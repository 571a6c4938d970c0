// Stand-in for WebRTC's Camera1Enumerator (org.webrtc, native engine not loadable on the JVM): lists
// the device's cameras through android.hardware.Camera and makes capturers for them. The capturers
// open and release the real camera, but no media flows through this build.
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator {
    /**
     * captureToTexture picks the frame format in the real engine; without frames it changes
     * nothing here.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    /** One name per camera, in camera-id order, so a name's index is its Camera1 id. */
    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            names.add(nameOf(i));
        }
        return names.toArray(new String[0]);
    }

    public boolean isFrontFacing(String deviceName) {
        int id = idOf(deviceName);
        if (id < 0) return false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** null for a name that is not one of getDeviceNames(). */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (idOf(deviceName) < 0) return null;
        return new Camera1Capturer(this, deviceName, eventsHandler);
    }

    static String nameOf(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return "Camera " + id + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? " front" : " back");
    }

    /** The Camera1 id named, or -1. */
    static int idOf(String deviceName) {
        if (deviceName == null) return -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (nameOf(i).equals(deviceName)) return i;
        }
        return -1;
    }
}
