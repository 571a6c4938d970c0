// Stand-in for WebRTC's RendererCommon (org.webrtc, native renderer not loadable on the JVM): the
// scaling choices and renderer callbacks. No media flows through this build.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /** Told by a renderer about the frames it is given. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
