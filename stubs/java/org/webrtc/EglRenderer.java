// Stand-in for WebRTC's EglRenderer (org.webrtc, native renderer not loadable on the JVM): only the
// frame-listener type the app declares. No media flows through this build.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
