package com.quavonex.videocalllivechat.host;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

/**
 * The other user's end of the chat server, where a test has only one app: logs in as that user's app does
 * (the call number, with the log-in e-mail up to the '@' as password), sends the app's JSON messages and keeps
 * what arrives.
 */
public class ChatPeer implements AutoCloseable {
    private final XMPPTCPConnection connection;
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    public ChatPeer(String callNumber, String password) throws Exception {
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(callNumber, password).setServiceName("argo").setResource("peer")
                .setHost("127.0.0.1").setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.addAsyncStanzaListener(stanza -> {
            String body = stanza instanceof Message ? ((Message) stanza).getBody() : null;
            if (body != null) {
                try {
                    received.add(new JSONObject(body));
                } catch (Exception ignored) {
                }
            }
        }, null);
        connection.connect();
        connection.login();
    }

    /** Sends {"msg_type": type, "msg_body": body} to that user, as the app's ChatXMPP does. */
    public void send(String to, int msgType, JSONObject body) throws Exception {
        Message message = new Message(to + "@argo", Message.Type.chat);
        message.setBody(new JSONObject().put("msg_type", msgType).put("msg_body", body).toString());
        connection.sendStanza(message);
    }

    /** The body of the next message of that type that has come (others before it are passed over), or null. */
    public JSONObject next(int msgType) throws Exception {
        for (JSONObject m; (m = received.poll()) != null; ) {
            if (m.optInt("msg_type", -1) == msgType) return m.getJSONObject("msg_body");
        }
        return null;
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
