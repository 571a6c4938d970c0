// Stand-in for WebRTC's Logging (org.webrtc, native engine not loadable on the JVM): writes to the
// Android log. No media flows through this build.
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
