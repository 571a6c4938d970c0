/*
 * Holds connection endpoints: WebRTC ICE servers, a websocket URL, a websocket post URL, and a
 * list of ServerDetail entries. getVfServer reads only the first entry of that list.
 * checkOldFormatUri scans the ICE server URIs for a marker substring.
 */
package com.quavonex.videocalllivechat.Model;

import java.util.LinkedList;

import org.webrtc.PeerConnection;

public class ServerInfo {
    public class ServerDetail {
        public String serverUrl;
        public String serverId;
        public int priority;
    }

    private LinkedList<PeerConnection.IceServer> iceServers;
    private String wsUrl;
    private String wsPostUrl;
    /**
     * The list starts empty rather than null, so getVfServer works before setVfServers is called.
     * Passing null to setVfServers makes later getVfServer calls throw NullPointerException.
     */
    private LinkedList<ServerDetail> vfServers = new LinkedList<>();

    public LinkedList<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(LinkedList<PeerConnection.IceServer> iceServers) { this.iceServers = iceServers; }

    public String getWsPostUrl() {
        return wsPostUrl;
    }

    public void setWsPostUrl(String wsPostUrl) {
        this.wsPostUrl = wsPostUrl;
    }

    public String getWsUrl() {
        return wsUrl;
    }

    public void setWsUrl(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    /**
     * Returns the first list entry whatever its priority. An empty list gives a new ServerDetail
     * with a null URL, a null id and priority 0, so this method never returns null.
     */
    public ServerDetail getVfServer() {
        if(vfServers.size() > 0) {
            return vfServers.get(0);
        }
        return new ServerDetail();
    }

    public void setVfServers(LinkedList<ServerDetail> vfServers) {
        this.vfServers = vfServers;
    }

    /**
     * Returns true as soon as any ICE server uri contains "argo@". A null list, an empty list, or
     * entries with null uris all give false.
     */
    public boolean checkOldFormatUri() {
        if(iceServers != null && iceServers.size() > 0) {
            for (PeerConnection.IceServer iceServer: iceServers) {
                if(iceServer.uri != null && iceServer.uri.contains("argo@")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * toString leaves out the vfServers list.
     */
    @Override
    public String toString() {
        return "{" +
                "iceServers=" + iceServers +
                ", wsUrl='" + wsUrl + '\'' +
                ", wsPostUrl='" + wsPostUrl + '\'' +
                '}';
    }
}
