// Stand-in for WebRTC's DataChannel (org.webrtc, native engine not loadable on the JVM): a channel
// that carries messages to the remote peer over its PeerConnection's loopback socket. It opens
// when the connection does; send() refuses until then.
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

    private final PeerConnection connection;
    private final String label;
    /** Made by the other side (given by onDataChannel), not by this one. */
    final boolean remote;
    private State state = State.CONNECTING;
    private Observer observer;

    DataChannel(PeerConnection connection, String label, boolean remote) {
        this.connection = connection;
        this.label = label;
        this.remote = remote;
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
    public boolean send(Buffer buffer) {
        return state() == State.OPEN && connection.send(this, buffer);
    }

    void setState(State newState) {
        Observer toTell;
        synchronized (this) {
            state = newState;
            toTell = observer;
        }
        if (toTell != null) toTell.onStateChange();
    }

    void receive(Buffer buffer) {
        Observer toTell;
        synchronized (this) {
            toTell = state == State.OPEN ? observer : null;
        }
        if (toTell != null) toTell.onMessage(buffer);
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
