// Stand-in for WebRTC's DataChannel (org.webrtc, native engine not loadable on the JVM): a channel
// that would carry messages to the remote peer. No media flows and no transport exists in this
// build, so a channel never opens, and send() refuses until it is open.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final String label;
    private State state = State.CONNECTING;
    private Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public synchronized State state() {
        return state;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized void unregisterObserver() {
        observer = null;
    }

    /** True when the message was handed to the transport; only an open channel takes it. */
    public synchronized boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void close() {
        Observer toTell;
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.CLOSED;
            toTell = observer;
        }
        if (toTell != null) toTell.onStateChange();
    }

    public void dispose() {
        close();
        unregisterObserver();
    }
}
