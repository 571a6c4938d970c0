/*
 * Opens one short signaling connection for each getRecommendVideo call to fetch the recommended
 * video list, hands the received text to the caller's listener, then disconnects. The client is
 * built with an event handler in which only the list callback and the channel-error callback act;
 * each delivers a string to the listener and tears the connection down. The recommend flag is set
 * before connectToRoom. socketClient tracks the newest connection across calls, while each call
 * keeps its own connection in a one-slot array.
 */
package com.quavonex.videocalllivechat.Async;

import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Interface.AppRTCClient;
import com.quavonex.videocalllivechat.WebRTC.WebSocketRTCClient;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalHelper {

    static private volatile SignalHelper mInstance;

    /**
     * Double-checked locking on the volatile field, so concurrent first callers still create just
     * one instance.
     */
    public static SignalHelper getInstance() {
        if (mInstance == null) {//이중 lock
            synchronized (SignalHelper.class) {//crtical section에 lock걸고
                if (mInstance == null) {
                    try {
                        mInstance = new SignalHelper();//instance 생성
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mInstance;//instance return;
    }

    WebSocketRTCClient socketClient;
    public void getRecommendVideo(BaseActivity.DataListener dataListener){
        // The one-slot array lets the anonymous handler read and clear a client that is assigned
        // only after the handler is built; a plain local would have to be effectively final.
        final WebSocketRTCClient[] client = new WebSocketRTCClient[1];
        socketClient = client[0] = new WebSocketRTCClient(new AppRTCClient.SignalingEvents() {
            @Override
            public void onRecommendVideoList(String s) {
                dataListener.get(s);
                // client holds this call's own connection, which the other ending callback may
                // already have cleared, hence the check.
                if (client[0] != null) {
                    client[0].disconnectFromRoom();
                    // A later call may already have replaced socketClient with its own client, so
                    // the field is cleared only while it still refers to this call's client.
                    if (socketClient == client[0]) socketClient = null;
                    client[0] = null;
                }
            }

            @Override
            public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {

            }

            @Override
            public void onRemoteDescription(SessionDescription sdp) {

            }

            @Override
            public void onRemoteIceCandidate(IceCandidate candidate) {

            }

            @Override
            public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {

            }

            @Override
            public void onChannelClose() {

            }

            @Override
            public void onChannelError(String description) {
                // On a channel error the listener still gets a value, the empty string, so the
                // caller hears back on failure as well as on success.
                dataListener.get("");
                if (client[0] != null) {
                    client[0].disconnectFromRoom();
                    if (socketClient == client[0]) socketClient = null;
                    client[0] = null;
                }
            }

            @Override
            public void onDirectRoomCallback(String roomId, String remoteCallUrl, String remoteUserID) {

            }

            @Override
            public void onMatchingTimeout() {

            }

            @Override
            public void onUserFind(boolean request, String room, String url) {

            }

            @Override
            public void onPassUser() {

            }

            @Override
            public void invalideRoom() {

            }
        });
        // Set before connectToRoom, so the flag is already in place when the connection starts.
        client[0].isRecommendVideo = true;
        client[0].connectToRoom();
    }

}
