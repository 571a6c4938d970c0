// Stand-in for Autobahn Android's WebSocketConnection (de.tavendo.autobahn, not served): a small
// working client over org.java_websocket.client.WebSocketClient. It really connects and sends;
// observer callbacks are delivered on the main looper.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public class WebSocketConnection implements WebSocket {
    private static final String TAG = "WebSocketConnection";

    private WebSocketClient client;

    /**
     * Opens the connection in the background; the observer hears onOpen once the handshake is
     * done, or onClose(CANNOT_CONNECT) when it fails.
     */
    @Override
    public void connect(URI uri, final WebSocketConnectionObserver observer) throws WebSocketException {
        if (isConnected()) {
            throw new WebSocketException("already connected");
        }
        String scheme = uri.getScheme();
        if (!"ws".equals(scheme) && !"wss".equals(scheme)) {
            throw new WebSocketException("unsupported scheme: " + scheme);
        }
        if (uri.getHost() == null) {
            throw new WebSocketException("no host in " + uri);
        }

        client = new WebSocketClient(uri) {
            private boolean opened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onOpen();
                    }
                });
            }

            // Text frames always reach the observer as decoded strings through onTextMessage: this
            // stub never calls onRawTextMessage, and no close is ever reported as RECONNECT.
            @Override
            public void onMessage(final String message) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                final byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onBinaryMessage(payload);
                    }
                });
            }

            @Override
            public void onClose(int code, final String reason, boolean remote) {
                final WebSocketConnectionObserver.WebSocketCloseNotification notification = toNotification(code, opened);
                post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onClose(notification, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // The client closes the connection after an error and onClose reports it.
                Log.w(TAG, "WebSocket error: " + ex);
            }
        };
        client.connect();
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * A message given while the connection is not open is dropped.
     */
    @Override
    public void sendTextMessage(String payload) {
        try {
            if (client != null) {
                client.send(payload);
                return;
            }
        } catch (WebsocketNotConnectedException e) {
            // closed meanwhile
        }
        Log.w(TAG, "not connected, message dropped: " + payload);
    }

    private static WebSocketConnectionObserver.WebSocketCloseNotification toNotification(int code, boolean opened) {
        if (!opened) {
            return WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT;
        }
        switch (code) {
            case CloseFrame.NORMAL:
                return WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
            case CloseFrame.GOING_AWAY:
            case CloseFrame.ABNORMAL_CLOSE:
                return WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
            case CloseFrame.PROTOCOL_ERROR:
                return WebSocketConnectionObserver.WebSocketCloseNotification.PROTOCOL_ERROR;
            case CloseFrame.UNEXPECTED_CONDITION:
                return WebSocketConnectionObserver.WebSocketCloseNotification.SERVER_ERROR;
            default:
                return WebSocketConnectionObserver.WebSocketCloseNotification.INTERNAL_ERROR;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
