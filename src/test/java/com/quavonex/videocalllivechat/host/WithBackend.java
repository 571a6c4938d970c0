package com.quavonex.videocalllivechat.host;

import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.WebRTC.WebSocketRTCClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * What the tests against the backend replacement share: a fresh process state, the server on a free loopback
 * port with the vcl.server setting pointing the app at it, and plain HTTP calls to it for what a test sets up.
 */
public abstract class WithBackend {
    protected StubServer server;
    private static boolean chatServerStarted;

    /** What a new process of the app starts with: no database helper, open chat, signalling thread or memory cache left from a test before. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(DBHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "chattingListener", null);
        ReflectionHelpers.setStaticField(WebSocketRTCClient.class, "sHandler", null);   // its signalling thread, whose timers wait on the test's clock
        ArgoConstants.CURRENT_CAMERA_FACING = 1;   // the front camera, as the app starts with
        DataCash.getInstance().removeAllData();
    }

    /** Starts the server with its staff data file. */
    protected void serveData(Path data) throws Exception {
        startChatServer();
        server = StubServer.start(0, data);
        System.setProperty("vcl.server", server.url());
        new ArgoConstants();   // the application was made before the setting
    }

    /** The app's chat server, prosody (scripts/prosody.sh), once for all tests; the server makes its accounts. */
    private static synchronized void startChatServer() throws IOException {
        if (chatServerStarted) return;
        try {
            if (new ProcessBuilder("bash", "scripts/prosody.sh").inheritIO().start().waitFor() != 0) {
                throw new IOException("prosody did not start");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        chatServerStarted = true;
    }

    protected void serve() throws Exception {
        serveData(Paths.get(StubServer.DEFAULT_DATA));
    }

    @After
    public void stopServer() {
        XMPPTCPConnection chat = ReflectionHelpers.getStaticField(ChatXMPP.class, "connection");
        if (chat != null) chat.disconnect();   // the app process ends with the test, and its chat session with it
        ReflectionHelpers.setStaticField(ChatXMPP.class, "connection", null);
        if (server != null) server.stop();
        System.clearProperty("vcl.server");
        new ArgoConstants();
        ArgoConstants.ACCESS_TOKEN = null;
        ArgoConstants.MY_CALL_NUMBER = null;
    }

    /** A new access token, as the app's start fetches one. */
    protected String accessToken() throws Exception {
        return new JSONObject(form("POST", "/oauth/token", null, "grant_type=client_credentials")).getString("access_token");
    }

    /** Sends a form (or nothing, when form is null) with the token, if any; gives the reply's body. */
    protected String form(String method, String path, String token, String form) throws IOException {
        return send(method, path, token, "application/x-www-form-urlencoded",
                form == null ? null : form.getBytes(StandardCharsets.UTF_8));
    }

    protected String send(String method, String path, String token, String contentType, byte[] body) throws IOException {
        return new String(fetch(method, path, token, contentType, body), StandardCharsets.UTF_8);
    }

    /** The same call, for an answer that is not text (an image, say). */
    protected byte[] fetch(String method, String path, String token, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
