// Stand-in for WebRTC's VideoFrame (org.webrtc, native engine not loadable on the JVM): only the
// frame geometry, no pixel buffer. No media flows through this build.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;

    /** width and height as captured; rotation in degrees (0, 90, 180 or 270). */
    public VideoFrame(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    /** The width once the rotation is applied: a 90 or 270 degree frame swaps the sides. */
    public int getRotatedWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? height : width;
    }
}
