/*
 * Opens a WebSocket to a signaling server with the autobahn library, sends JSON commands shaped as
 * {"cmd", "clientid", "msg"} (msg itself a JSON string), and passes server events back through
 * WebSocketChannelEvents. The command methods check that they run on the looper thread of the
 * given Handler, and the observer callbacks post their state changes onto that same handler, so
 * within this class state is read and changed on one thread. State moves NEW, then CONNECTED when
 * the socket opens, then REGISTERED after register, and ends in CLOSED or ERROR. Text given to
 * send before registration is queued and flushed by register, and disconnect can block on
 * closeEventLock until onClose sets closeEvent.
 */
package com.quavonex.videocalllivechat.WebRTC;

import android.os.Handler;
import android.util.Log;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.RecommendVideoHostInfo;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Utils;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketChannelClient {
    private static final String TAG = "WSChannelRTCClient";
    /**
     * Milliseconds passed to closeEventLock.wait in disconnect, so a waiting disconnect blocks for
     * at most about one second per wait.
     */
    private static final int CLOSE_TIMEOUT = 1000;
    public final WebSocketChannelEvents events;
    public final Handler handler;
    private final WebSocketRTCClient rtcClient;
    public String wsServerUrl;
    private String postServerUrl;
    private String roomID;
    public String clientID;
    public WebSocketConnectionState state;
    /**
     * Guards closeEvent: onClose sets it and notifies under this lock, disconnect waits on it, and
     * connect resets closeEvent to false for each new connection.
     */
    public final Object closeEventLock = new Object();
    public boolean closeEvent;
    private WebSocketConnection ws;
    private WebSocketObserver wsObserver;
    /**
     * Holds messages passed to send while state is NEW or CONNECTED; register sends them in order
     * and then clears the list.
     */
    private final LinkedList<String> wsSendQueue;

    /**
     * Set by the first onOpen and never reset in this class, so onOpen(isFirstTime) is true only
     * for the first open of this instance; isSocketClosed is set on an abnormal close or when
     * connect finds a dead socket.
     */
    public boolean isSocketOpened;
    public boolean isSocketClosed;

    /**
     * Search filters set through setFilter and read only by search, which refuses to send while
     * any of the three is null.
     */
    private String mFilterAge, mFilterGender, mFilterAgeRegion;

    public WebSocketConnectionState getState() {
        return state;
    }

    /**
     * Has no thread check, unlike the command methods; the values only take effect on the next
     * search call.
     */
    public void setFilter(String age, String gender, String ageRegion) {

        mFilterAge = age;
        mFilterGender = gender;
        mFilterAgeRegion = ageRegion;

    }

    public enum WebSocketConnectionState {
        NEW, CONNECTED, REGISTERED, CLOSED, ERROR
    }

    /**
     * Callback interface for messages delivered on WebSocket.
     * All events are dispatched from a looper executor thread.
     */
    public interface WebSocketChannelEvents {
        void onOpen(boolean isFirstTime);

        void onWebSocketMessage(final String message);

        void onWebSocketClose();

        void onWebSocketError(final String description);
    }

    /**
     * Starts in NEW with no room or client ID, so early send calls are queued rather than dropped.
     */
    public WebSocketChannelClient(Handler handler, WebSocketRTCClient client,
                                  WebSocketChannelEvents socketChannelEvents) {

        this.handler = handler;
        this.rtcClient = client;

        this.events = socketChannelEvents;
        roomID = null;
        clientID = null;
        wsSendQueue = new LinkedList<>();
        state = WebSocketConnectionState.NEW;
    }

    /**
     * A repeat call with an existing connection does not reconnect: if the socket is still
     * connected it replays onOpen on the current observer, which posts CONNECTED and
     * onOpen(false); otherwise it marks the socket closed, sets ERROR and asks rtcClient to leave
     * the room.
     */
    public void connect(String wsUrl, String postUrl) {

        CustomLog.d(TAG, hashCode() + " " + "ARMATCH WS(2-1) connect : wsUrl=" + wsUrl + " , postUrl=" + postUrl + "\n=====");
        checkIfCalledOnValidThread();
        if (state != WebSocketConnectionState.NEW && ws != null) {
            if (ws.isConnected()) {

                CustomLog.e(TAG, hashCode() + " " + "ARMATCHDETAIL WebSocket is already connected.");
                wsObserver.onOpen();
            } else {
                isSocketClosed = true;
                state = WebSocketConnectionState.ERROR;
                rtcClient.disconnectFromRoom();
            }

            return;
        }

        wsServerUrl = wsUrl;
        postServerUrl = postUrl;
        // Reset so that a later disconnect waits for the close of this connection and not an
        // earlier one.
        closeEvent = false;
        CustomLog.d(TAG, hashCode() + " " + "Connecting WebSocket to: " + wsUrl + ". Post URL: " + postUrl);
        ws = new WebSocketConnection();
        wsObserver = new WebSocketObserver();

        try {
            // Connection results arrive later through the wsObserver callbacks, which post the
            // move to CONNECTED onto the handler.
            ws.connect(new URI(wsServerUrl), wsObserver);
        } catch (URISyntaxException e) {
            reportError("URI error: " + e.getMessage());
        } catch (WebSocketException e) {
            reportError("WebSocket connection error: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs state CONNECTED exactly; once REGISTERED, a search is refused with a warning.
     */
    public void search() {

        checkIfCalledOnValidThread();
        CustomLog.d(TAG, hashCode() + " " + "ARMATCHDETAIL WS(4) search");

        if (state != WebSocketConnectionState.CONNECTED) {
            CustomLog.w(TAG, hashCode() + " " + "WebSocket search() in state " + state);
            return;
        }
        CustomLog.d(TAG, hashCode() + " " + "Searching WebSocket ClientID: " + clientID);

        JSONObject registerJson = new JSONObject();
        try {

            // A missing filter goes through reportError, which moves state to ERROR on the handler
            // and fires onWebSocketError, so a later search is refused until a new connection.
            if (mFilterAge == null || mFilterGender == null || mFilterAgeRegion == null) {
                reportError("WebSocket search error: mFilterAge=" + mFilterAge + " , mFilterGender=" + mFilterGender + " , mFilterAgeRegion=" + mFilterAgeRegion);
                return;
            }

            JSONObject jMsg = new JSONObject();
            jMsg.put("age", mFilterAge);
            jMsg.put("genderCode", mFilterGender);
            jMsg.put("regionId", mFilterAgeRegion);

            // The stored counter is raised before sending, so a stored 4 becomes 5, is saved, and
            // is sent as the string "5".
            int searchCount = Utils.getSharedPrefInt("pref_search_count", 0);
            searchCount++;
            Utils.putSharedPrefInt("pref_search_count", searchCount);
            jMsg.put("searchCount", Integer.toString(searchCount));

            registerJson.put("cmd", "search");
            registerJson.put("clientid", clientID);
            registerJson.put("msg", jMsg.toString());

            CustomLog.d(TAG, hashCode() + " " + "ARMATCHDETAIL WS search : save search time : " + System.currentTimeMillis());
            // Records the time of this search request under CASH_KEY_SEARCH_TIME in the shared
            // DataCash.
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_SEARCH_TIME, System.currentTimeMillis());

            CustomLog.d(TAG, hashCode() + " " + "ARMATCH WS search : C->WSS: " + registerJson.toString() + "\n=====");

            ws.sendTextMessage(registerJson.toString());

        } catch (JSONException e) {
            CustomLog.e(TAG, e.toString());
            reportError("WebSocket search JSON error: " + e.getMessage());
        }
    }

    /**
     * Asks the server for a call to targetID, sent as answerid; the sender is always
     * ArgoConstants.MY_CALL_NUMBER, not the clientID field.
     */
    public void directCall(String targetID) {

        checkIfCalledOnValidThread();
        CustomLog.d(TAG, "ARDIRECT WS " + "directCall" + " : " + targetID);


        if (state != WebSocketConnectionState.CONNECTED) {
            CustomLog.w(TAG, hashCode() + " " + "WebSocket " + "directCall" + "() in state " + state);
            return;
        }
        CustomLog.d(TAG, hashCode() + " " + "Searching WebSocket targetID: " + targetID);

        JSONObject registerJson = new JSONObject();
        try {

            JSONObject jMsg = new JSONObject();
            jMsg.put("answerid", targetID);

            registerJson.put("cmd", "direct");
            registerJson.put("clientid", ArgoConstants.MY_CALL_NUMBER);
            registerJson.put("msg", jMsg.toString());

            CustomLog.d(TAG, hashCode() + " " + "C->WSS: " + registerJson.toString());
            CustomLog.d(TAG, "ARDIRECT WS " + "directCall" + " : " + registerJson.toString());
            ws.sendTextMessage(registerJson.toString());

        } catch (JSONException e) {
            CustomLog.e(TAG, e.toString());
            reportError("WebSocket search JSON error: " + e.getMessage());
        }
    }

    /**
     * Sends a recommendVideo command whose msg is the string of an empty JSON object, "{}".
     */
    public void getRecommendVideo() {

        checkIfCalledOnValidThread();
        CustomLog.d(TAG, "WS " + "getRecommendVideo");


        if (state != WebSocketConnectionState.CONNECTED) {
            CustomLog.w(TAG, hashCode() + " " + "WebSocket " + "getRecommendVideo" + "() in state " + state);
            return;
        }


        JSONObject registerJson = new JSONObject();
        try {

            JSONObject jMsg = new JSONObject();

            registerJson.put("cmd", "recommendVideo");
            registerJson.put("clientid", ArgoConstants.MY_CALL_NUMBER);
            registerJson.put("msg", jMsg.toString());

            CustomLog.d(TAG, hashCode() + " " + "C->WSS: " + registerJson.toString());
            ws.sendTextMessage(registerJson.toString());

        } catch (JSONException e) {
            CustomLog.e(TAG, e.toString());
            reportError("WebSocket search JSON error: " + e.getMessage());
        }
    }

    /**
     * Sends the profile of the current user as an init command and returns false if building or
     * sending it throws; unlike search it does not check state.
     */
    public boolean init() {

        checkIfCalledOnValidThread();
        CustomLog.d(TAG, "WS init s");

        boolean result = true;
        JSONObject registerJson = new JSONObject();
        // clientID is set before the try block, so it keeps the new value even when init fails.
        clientID = ArgoConstants.MY_CALL_NUMBER;
        try {

            String birthYear = ArgoConstants.MY_USER_INFO.getBirthYear();
            String countryCode = ArgoConstants.MY_USER_INFO.getCountryCode();
            String genderCode = ArgoConstants.MY_USER_INFO.getGenderCode();
            String userType = ArgoConstants.MY_USER_INFO.getUserType();


            RecommendVideoHostInfo hostVideo = (RecommendVideoHostInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO);
            boolean isRecommend =false;
            // hasRecommendVideo is 1 only when cached host info exists and is visible; with no
            // cache entry it is 0.
            if(hostVideo != null){
                isRecommend = hostVideo.visible;
            }


            JSONObject jMsg = new JSONObject();
            jMsg.put("birthYear", birthYear);
            jMsg.put("genderCode", genderCode);
            jMsg.put("countryCode", countryCode);
            jMsg.put("os", "ANDROID");
            jMsg.put("userType", userType);
            jMsg.put("hasRecommendVideo", isRecommend ? 1 : 0);

            registerJson.put("cmd", "init");
            registerJson.put("clientid", clientID);
            registerJson.put("msg", jMsg.toString());

            CustomLog.d(TAG, hashCode() + " " + "C->WSS: " + registerJson.toString());
            ws.sendTextMessage(registerJson.toString());

        } catch (JSONException e) {
            reportError("WebSocket init JSON error: " + e.getMessage());
            result = false;
        } catch (NullPointerException e) {
            reportError("WebSocket init Null Point error: " + e.getMessage());
            result = false;
        }

        CustomLog.d(TAG, "WS init e");
        return result;
    }

    /**
     * Room and client IDs are stored even when the state check below rejects the call, so a later
     * call can reuse them.
     */
    public void register(String roomID, String clientID) {

        CustomLog.d(TAG, "WS register");
        checkIfCalledOnValidThread();
        this.roomID = roomID;
        this.clientID = clientID;
        if (state != WebSocketConnectionState.CONNECTED) {
            Log.w(TAG, "WebSocket register() in state " + state);
            return;
        }
        Log.d(TAG, "Registering WebSocket for room " + roomID + ". CLientID: " + clientID);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "register");
            jsonObject.put("roomid", roomID);
            jsonObject.put("clientid", clientID);
            Log.d(TAG, "C->WSS: " + jsonObject.toString());
            ws.sendTextMessage(jsonObject.toString());

            // State changes to REGISTERED before the queue is flushed, so each send call in the
            // loop takes the sending branch instead of adding to the list being iterated.
            state = WebSocketConnectionState.REGISTERED;
            // Send any previously accumulated messages.
            for (String sendMessage : wsSendQueue) {
                send(sendMessage);
            }
            wsSendQueue.clear();

        } catch (JSONException e) {
            reportError("WebSocket register JSON error: " + e.getMessage());
        }
    }

    /**
     * With state NEW or CONNECTED the message is queued, with ERROR or CLOSED it is dropped with a
     * log line, and with REGISTERED it is wrapped and sent at once.
     */
    public void send(String message) {
        checkIfCalledOnValidThread();
        switch (state) {
            case NEW:
            case CONNECTED:
                // Store outgoing messages and send them after websocket client
                // is registered.
                Log.d(TAG, "WS ACC: " + message);
                wsSendQueue.add(message);
                return;
            case ERROR:
            case CLOSED:
                Log.e(TAG, "WebSocket send() in error or closed state : " + message);
                return;
            case REGISTERED:
                JSONObject json = new JSONObject();
                try {

                    // The message stays a string value, so "hi" goes out as
                    // {"cmd":"send","msg":"hi"}.
                    json.put("cmd", "send");
                    json.put("msg", message);

                    message = json.toString();
                    Log.d(TAG, "C->WSS: " + message);
                    ws.sendTextMessage(message);

                } catch (JSONException e) {
                    reportError("WebSocket send JSON error: " + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    public void disconnect(boolean waitForComplete) {
        checkIfCalledOnValidThread();
        CustomLog.d(TAG, hashCode() + " " + "Disconnect WebSocket. State: " + state);
        // Sends a bye while registered, then drops to CONNECTED so the close block below also
        // runs.
        if (state == WebSocketConnectionState.REGISTERED) {
            send("{\"type\": \"bye\"}");
            state = WebSocketConnectionState.CONNECTED;
        }

        // Close WebSocket in CONNECTED or ERROR states only.
        if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.ERROR) {
            CustomLog.e(TAG, hashCode() + " " + " " + " ws.disconnect");

            // Calls the observer directly with NORMAL, so isSocketClosed stays unchanged; this
            // sets closeEvent and posts the CLOSED transition and onWebSocketClose to the handler.
            wsObserver.onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL,"normal");
            roomID = null;
            clientID = null;

            // Wait for the websocket close event.
            if (waitForComplete) {
                synchronized (closeEventLock) {
                    // Because the onClose call above has already set closeEvent on this thread,
                    // the loop normally finds it true; otherwise it waits once for at most
                    // CLOSE_TIMEOUT and breaks, and it waits again only after an interrupt.
                    while (!closeEvent) {
                        try {
                            closeEventLock.wait(CLOSE_TIMEOUT);
                            break;
                        } catch (InterruptedException e) {
                            CustomLog.e(TAG, hashCode() + " " + "Wait error: " + e.toString());
                        }
                    }
                }
            }

        }
        CustomLog.d(TAG, hashCode() + " " + "Disconnecting WebSocket done.");
    }

    /**
     * Logs at once but changes state on the handler; only the first error fires onWebSocketError,
     * and none fires once state is ERROR or CLOSED.
     */
    private void reportError(final String errorMessage) {

        CustomLog.e(TAG, errorMessage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != WebSocketConnectionState.ERROR && state != WebSocketConnectionState.CLOSED) {
                    state = WebSocketConnectionState.ERROR;
                    events.onWebSocketError(errorMessage);
                }
            }
        });
    }

    /**
     * Receives the library's connection callbacks and posts each state change and event onto the
     * handler thread.
     */
    private class WebSocketObserver implements WebSocket.WebSocketConnectionObserver {
        @Override
        public void onOpen() {

            CustomLog.d(TAG, hashCode() + " " + "WebSocket connection opened to: " + wsServerUrl);
            CustomLog.d(TAG, "WS Observer, " + clientID);

            // isFirstTime is captured before the flag is set, then used by the runnable below.
            final boolean isFirstTime = !isSocketOpened;
            isSocketOpened = true;

            // Update state on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    state = WebSocketConnectionState.CONNECTED;
                    events.onOpen(isFirstTime);
                }
            });

        }

        @Override
        public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
            CustomLog
                    .d(TAG, hashCode() + " "
                            + "WebSocket connection closed. Code: " + code + ". Reason: "
                            + reason + ". State: " + state);

            // A non-null close code other than NORMAL marks the socket as closed abnormally;
            // disconnect's own NORMAL close does not.
            if (code != null && !code.equals(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL)) {
                isSocketClosed = true;
            }

            synchronized (closeEventLock) {
                closeEvent = true;
                // Wakes a disconnect that is blocked in closeEventLock.wait.
                closeEventLock.notify();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The guard makes onWebSocketClose fire once per move into CLOSED, even if
                    // onClose is called more than once.
                    if (state != WebSocketConnectionState.CLOSED) {
                        state = WebSocketConnectionState.CLOSED;
                        events.onWebSocketClose();
                    }
                }
            });
        }

        @Override
        public void onTextMessage(String payload) {
            CustomLog.d(TAG, hashCode() + " " + "WSS->C: " + payload);

            final String message = payload;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Messages arriving in NEW, CLOSED or ERROR are dropped; since the handler
                    // runs posts in order, messages received after onOpen's post already see
                    // CONNECTED.
                    if (state == WebSocketConnectionState.CONNECTED
                            || state == WebSocketConnectionState.REGISTERED) {
                        events.onWebSocketMessage(message);
                    }
                }
            });
        }

        /**
         * Raw text and binary frames are ignored; only text messages reach the events.
         */
        @Override
        public void onRawTextMessage(byte[] payload) {
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
        }
    }

    // Ensures that WebSocket method is called on the handler's looper thread.
    private void checkIfCalledOnValidThread() {
        // Compares the calling thread with the handler's looper thread and throws
        // IllegalStateException on a mismatch, before the method changes anything.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }
}
