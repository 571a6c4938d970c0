// Stand-in for WebRTC's RtpParameters (org.webrtc, native engine not loadable on the JVM): the
// per-encoding limits of a sender. No media flows through this build.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        /** null means no limit. */
        public Integer maxBitrateBps;

        Encoding(Integer maxBitrateBps) {
            this.maxBitrateBps = maxBitrateBps;
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters copy() {
        RtpParameters copy = new RtpParameters();
        for (Encoding e : encodings) copy.encodings.add(new Encoding(e.maxBitrateBps));
        return copy;
    }
}
