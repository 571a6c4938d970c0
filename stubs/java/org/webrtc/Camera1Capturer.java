// Stand-in for WebRTC's Camera1 capturer (org.webrtc, native engine not loadable on the JVM): holds
// the chosen camera open through android.hardware.Camera while capturing and moves to the next
// camera on switchCamera. No frames are read and no media flows through this build.
package org.webrtc;

import android.hardware.Camera;
import android.util.Log;

class Camera1Capturer implements CameraVideoCapturer {
    private static final String TAG = "Camera1Capturer";

    private final Camera1Enumerator enumerator;
    private final CameraEventsHandler events;
    private String cameraName;
    private Camera camera;
    private boolean capturing;
    private boolean disposed;

    Camera1Capturer(Camera1Enumerator enumerator, String cameraName, CameraEventsHandler events) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.events = events;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed || capturing) return;
        capturing = open();
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (!capturing) return;
        capturing = false;
        close();
    }

    @Override
    public synchronized void dispose() {
        if (capturing) {
            capturing = false;
            close();
        }
        disposed = true;
    }

    /** Moves to the camera after the current one in device order, reopening it while capturing. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        boolean front;
        String error = null;
        synchronized (this) {
            String[] names = enumerator.getDeviceNames();
            if (disposed) {
                error = "Capturer is disposed.";
            } else if (names.length < 2) {
                error = "No camera to switch to.";
            } else {
                int next = (Camera1Enumerator.idOf(cameraName) + 1) % names.length;
                if (capturing) close();
                cameraName = names[next];
                if (capturing) capturing = open();
            }
            front = enumerator.isFrontFacing(cameraName);
        }
        if (handler == null) return;
        if (error != null) handler.onCameraSwitchError(error);
        else handler.onCameraSwitchDone(front);
    }

    private boolean open() {
        if (events != null) events.onCameraOpening(cameraName);
        try {
            camera = Camera.open(Camera1Enumerator.idOf(cameraName));
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot open " + cameraName, e);
            camera = null;
            if (events != null) events.onCameraError("Cannot open " + cameraName + ": " + e.getMessage());
            return false;
        }
    }

    private void close() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (events != null) events.onCameraClosed();
    }
}
