// Stand-in for Autobahn Android's WebSocket API (de.tavendo.autobahn, not served); the client
// under it is WebSocketConnection, a small replacement over Java-WebSocket.
package de.tavendo.autobahn;

import java.net.URI;

public interface WebSocket {

    void connect(URI uri, WebSocketConnectionObserver observer) throws WebSocketException;

    boolean isConnected();

    void sendTextMessage(String payload);

    /**
     * Connection events, delivered on the main looper.
     */
    interface WebSocketConnectionObserver {

        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR, INTERNAL_ERROR, SERVER_ERROR, RECONNECT
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
