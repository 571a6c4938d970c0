// Stand-in for WebRTC's SessionDescription (org.webrtc, native engine not loadable on the JVM):
// holds an SDP and its type as signalled. No media flows through this build.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /** The wire name: "offer", "pranswer" or "answer". */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        /** The type for a wire name; IllegalArgumentException for anything else. */
        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
