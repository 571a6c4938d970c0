// Stand-in for WebRTC's VideoCapturer (org.webrtc, native engine not loadable on the JVM): a source
// that can be started and stopped. No media flows through this build.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
