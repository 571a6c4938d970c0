/*
 * Runs one XMPP client over Smack that carries chat text, friend requests, private-chat requests,
 * direct-call signals, file notices and likes, each as a JSON string in a message body. init
 * builds the TCP connection and its listeners. connectConnection connects on a background task,
 * and the connection listener's connected callback then logs in with the SASL mechanisms set in
 * login. Each send method wraps a payload from its matching make method in a {msg_type, msg_body}
 * envelope and sends it to userId@argo. Incoming messages pass through a synchronous stanza
 * listener that parses the envelope, drops blocked senders and offline messages already stored,
 * and dispatches by msg_type to handlers that write through DBHelper and report to the registered
 * ChatListener. The connection and credentials live in static fields, so init must run before any
 * connect or send.
 */
package com.quavonex.videocalllivechat.Chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through getInstance; most state is static, so any second
 * instance would share and overwrite the same connection and credentials.
 */
public class ChatXMPP {
    private static ChatXMPP mInstance = null;
    /**
     * Used both as the XMPP service name and as the suffix of every recipient address; RESOURCE is
     * the resource part of this client's own full JID.
     */
    private static final String DOMAIN = "argo";
    private static final String RESOURCE = "argo";
    private static XMPPTCPConnection connection;
    private static String userName;
    private static String password;
    /**
     * Written only by XMPPConnectionListener callbacks: connected follows the socket and loggedin
     * follows authentication, while isConnected asks the connection object directly.
     */
    private static boolean connected = false;
    private static boolean loggedin = false;
    private static boolean isToasted;
    private FileTransferManager manager;

    private Roster roster;
    private ChatManager chatmanager;
    /**
     * Each send method replaces this with a fresh Chat to that call's recipient, so it never holds
     * a conversation that lasts beyond one call.
     */
    private Chat newChat;

    private static byte[] dataReceived;

    private XMPPConnectionListener connectionListener;
    private XMPPStanzaListener stanzaListener;
    private XMPPRosterListener rosterListener;
    /**
     * The single receiver of incoming events; each addChatListener call replaces the previous
     * listener.
     */
    private ChatListener chatListener;

    /**
     * Read in connectionClosedOnError: a session conflict leads to logout only when this holds a
     * MainActivity.
     */
    public static Context mContext;

    /**
     * Clears the static credentials, which init then fills; getInstance builds at most one
     * instance, so this runs once in normal use.
     */
    public ChatXMPP() {
        userName = "";
        password = "";
    }

    /**
     * The stanza listener calls these callbacks directly on the thread that delivers stanzas, and
     * nothing here switches them to the main thread.
     */
    public interface ChatListener {
        /**
         * isDelayed is true when the stanza carried delay information, meaning the server stored
         * it and delivered it later.
         */
        void onRecvMessage(String userId, String message, boolean isDelayed);

        /**
         * The map holds the keys userCallNumber, isDelayed, uuid and mimeType, plus downloadUrl
         * when the sender included a tmsg.
         */
        void notifyFileRecv(final HashMap<String, String> fileInfo);

        void onRecvPrivateChat(String userId, String message, boolean isDelayed);

        void onRecvLikeIt();

        /**
         * The int is the system sub_type ordinal; msg is empty except for the suspend sub type,
         * which passes the server's text.
         */
        void onSystemMessage(String msg, int i);

        /**
         * message is the call log key; isfree is 1 when the sender left out free, and languageCode
         * is null when it was left out.
         */
        void onDirectCall(String caller, String message, int sub_type, boolean delayed, int isfree, String languageCode);
    }

    /**
     * The check and the creation both run while holding the class lock, so concurrent first
     * callers still end up with exactly one instance.
     */
    public static ChatXMPP getInstance() {
        synchronized (ChatXMPP.class) {
            if (mInstance == null) {
                synchronized (ChatXMPP.class) {
                    mInstance = new ChatXMPP();
                }
            }
            return mInstance;
        }
    }

    /**
     * Stores the credentials in static fields and builds a new connection, which replaces the
     * static reference that every other method uses.
     */
    public void init(String userId, String pwd) {
        this.userName = userId;
        this.password = pwd;

        CustomLog.i("XMPP", "Initializing! userId : " + userId + " , pwd : ****");

        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        config.setUsernameAndPassword(this.userName, this.password);
        // TLS is used when the server offers it, and the session goes on without it when the
        // server does not.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
        config.setResource(RESOURCE);
        config.setServiceName(DOMAIN);
        config.setHost(ArgoConstants.OPENFIRE_URL);
        // The port constant must parse as an int; otherwise parseInt throws NumberFormatException
        // before any connection is built.
        config.setPort(Integer.parseInt(ArgoConstants.OPENFIRE_PORT));
        config.setDebuggerEnabled(true);
        connectionListener = new XMPPConnectionListener();
        stanzaListener = new XMPPStanzaListener();
        rosterListener = new XMPPRosterListener();

        connection = new XMPPTCPConnection(config.build());
        connection.addConnectionListener(connectionListener);
        connection.addSyncStanzaListener(stanzaListener, null);   // in order: an async listener may store a later message first
        // Enables stream management for servers that support it, so the session can be resumed and
        // stanzas acknowledged across brief drops.
        connection.setUseStreamManagement(true);
        // Outgoing stanzas carry this user's full JID as their from address.
        connection.setFromMode(XMPPConnection.FromMode.USER);

        manager = FileTransferManager.getInstanceFor(connection);

        // 리얼타임 수신 리스터
        roster = Roster.getInstanceFor(connection);
        // The roster listener only logs, so presence and roster changes have no other effect in
        // this class.
        roster.addRosterListener(rosterListener);

        Log.d("poooo","u"+connection);

        final FileTransferNegotiator negotiator = FileTransferNegotiator.getInstanceFor(connection);
        // IBB_ONLY is a static flag that limits file transfer negotiation to in-band bytestreams
        // for every connection in the process.
        negotiator.IBB_ONLY = true;
    }

    /**
     * Android forbids network work on the main thread, so the connect runs in doInBackground; this
     * needs init to have created the connection first.
     */
    public void connectConnection() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                CustomLog.e("ARGO", "connect " + ArgoConstants.OPENFIRE_URL + " : " + ArgoConstants.OPENFIRE_PORT);
                try {
                    // On success, XMPPConnectionListener.connected runs and calls login; a failure
                    // here is only printed, and this method schedules no retry.
                    connection.connect();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }.execute();
    }

    /**
     * Runs the disconnect on its own thread so that a main-thread caller does no network work.
     */
    public void disconnectConnection() {
        CustomLog.d("xmpp", "Disconnect!");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                connection.disconnect();
            }
        });
        thread.start();
    }

    /**
     * Returns false before init, while connection is still null, and otherwise gives Smack's own
     * socket state rather than the connected flag.
     */
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Static so that the static connection listener can call it from connected.
     */
    private static void login() {
        CustomLog.d("xmpp", "Login! " + userName + " , " + DOMAIN + " , ****");
        try {
            // These calls change process-wide SASL settings: PLAIN is allowed, and SCRAM-SHA-1,
            // ANONYMOUS and DIGEST-MD5 are excluded from negotiation.
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
            SASLAuthentication.blacklistSASLMechanism("ANONYMOUS");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");

            // A failed login is only printed; authenticated never fires, so loggedin stays false
            // and nobody else is told.
            connection.login(userName, password);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Of the send methods, only this one checks connection for null; when disconnected, the
     * message is dropped without being queued and without an error.
     */
    public void sendMsg(String userId, String msg, String pmsg) {
        String to = userId + "@" + DOMAIN;
        //Start a new conversation
        if (connection != null) {
            if (connection.isConnected() == false) {
            } else {
                chatmanager = ChatManager.getInstanceFor(connection);
                // The recipient is the bare JID, for example "u1" becomes "u1@argo", so the server
                // picks which of the peer's resources gets it.
                newChat = chatmanager.createChat(to);
                try {
                    final String txMsg = makeChatMsg(msg, pmsg);
                    // txMsg is null only when makeChatMsg caught an exception, and in that case
                    // nothing is sent.
                    if (txMsg != null) {
                        newChat.sendMessage(txMsg);
                    }
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends with flag 0.
     */
    public void sendFriendRelationMsg(String userId, String msg, int subType) {
        sendFriendRelationMsg(userId, msg, subType, 0);
    }

    /**
     * Assumes init has run, because connection is dereferenced without a null check; a
     * disconnected state drops the request silently.
     */
    public void sendFriendRelationMsg(String userId, String msg, int subType, int flag) {
        String to = userId + "@" + DOMAIN;
        //Start a new conversation
        if (connection.isConnected() == false) {
        } else {
            chatmanager = ChatManager.getInstanceFor(connection);

            newChat = chatmanager.createChat(to);
            try {
                final String addFriendMsg = makeAddFriendMsg(msg, subType, flag);
                if (addFriendMsg != null)
                    newChat.sendMessage(addFriendMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a private-chat request whose sub_type comes from the caller; the body is built with
     * isPush "0".
     */
    public void sendRequestPrivateChatMsg(String userId, String comment, int sub_type) {
        String to = userId + "@" + DOMAIN;
        //Start a new conversation
        if (connection.isConnected() == false) {
        } else {
            chatmanager = ChatManager.getInstanceFor(connection);

            newChat = chatmanager.createChat(to);
            try {
                final String privateChatMsg = makeRequestPrivateChatMsg(comment, sub_type);
                if (privateChatMsg != null)
                    newChat.sendMessage(privateChatMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries call signalling; the receiver looks up the comment, which goes in msg, as a call log
     * key to skip duplicates.
     */
    public void sendDirectCallMsg(String userId, int subType, String comment, String pmsg, int flag) {
        String to = userId + "@" + DOMAIN;
        //Start a new conversation
        if (connection.isConnected() == false) {
        } else {
            chatmanager = ChatManager.getInstanceFor(connection);

            newChat = chatmanager.createChat(to);
            try {
                final String addFriendMsg = makeDirectCallMsg(subType, comment, pmsg, flag);
                if (addFriendMsg != null)
                    newChat.sendMessage(addFriendMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The comment argument travels as msg, which the receiver reads as the file uuid, and tmsg
     * goes along only when it is not null.
     */
    public void sendFileMsg(String userId, int subType, String comment, String pmsg, String tmsg) {
        String to = userId + "@" + DOMAIN;
        //Start a new conversation
        if (connection.isConnected() == false) {
        } else {
            chatmanager = ChatManager.getInstanceFor(connection);

            newChat = chatmanager.createChat(to);
            try {
                final String addFriendMsg = makeFileMsg(subType, comment, pmsg, tmsg);
                if (addFriendMsg != null)
                    newChat.sendMessage(addFriendMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a like with sub type ADDED, the only like sub type that the receiving side acts on.
     */
    public void sendLikeItMsg(String userId) {
        String to = userId + "@" + DOMAIN;
        if (connection.isConnected() == false) {
        } else {
            chatmanager = ChatManager.getInstanceFor(connection);

            newChat = chatmanager.createChat(to);
            try {
                final String likeItMsg = makeLikeItMsg();
                if (likeItMsg != null)
                    newChat.sendMessage(likeItMsg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The last separator character splits msg into text and tmsg; for example "helloᆠthumb" gives
     * msg "hello", tmsg "thumb" and isPush "1", while text with no separator carries no isPush key
     * at all.
     */
    private String makeChatMsg(String msg, String pmsg) {
        try {
            JSONObject jObjBody = new JSONObject();
            if (msg.contains("ᆠ")) {
                int s = msg.lastIndexOf('ᆠ');
                String tmsg = msg.substring(s + 1);
                msg = msg.substring(0, s);
                jObjBody.put("msg", msg);
                jObjBody.put("pmsg", pmsg);
                jObjBody.put("tmsg", tmsg);
                jObjBody.put("isPush", "1");
            } else {
                jObjBody.put("msg", msg);
                jObjBody.put("pmsg", pmsg);
            }

            JSONObject jObjMsg = new JSONObject();
            // Types go on the wire as enum ordinals, so reordering the ArgoConstants enums changes
            // the numbers and breaks interop with peers built from the old order.
            jObjMsg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal());
            jObjMsg.put("msg_body", jObjBody);

            String fin = jObjMsg.toString();
            return fin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the IGNORE sub type is sent with isPush "0"; every other friend sub type is sent with
     * "1".
     */
    private String makeAddFriendMsg(String msg, int subType, int flag) {
        try {
            JSONObject jObjBody = new JSONObject();
            jObjBody.put("msg", msg);
            jObjBody.put("sub_type", subType);
            if (subType == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                jObjBody.put("isPush", "0");
            } else {
                jObjBody.put("isPush", "1");
            }

            JSONObject jObjMsg = new JSONObject();
            jObjMsg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal());
            jObjMsg.put("msg_body", jObjBody);

            String fin = jObjMsg.toString();
            return fin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always sets isPush to "0", whatever the sub type.
     */
    private String makeRequestPrivateChatMsg(String msg, int sub_type) {
        try {
            JSONObject jObjBody = new JSONObject();
            jObjBody.put("msg", msg);
            jObjBody.put("sub_type", sub_type);
            jObjBody.put("isPush", "0");

            JSONObject jObjMsg = new JSONObject();
            jObjMsg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_PRIVATE_CHAT.ordinal());
            jObjMsg.put("msg_body", jObjBody);

            String fin = jObjMsg.toString();
            return fin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A reject is sent with isPush "0" and every other call sub type with "1"; every call message
     * carries the sender's own language code.
     */
    private String makeDirectCallMsg(int subType, String comment, String pmsg, int flag) {
        try {
            JSONObject jObjBody = new JSONObject();
            jObjBody.put("msg", comment);
            jObjBody.put("pmsg", pmsg);
            jObjBody.put("sub_type", subType);
            if (subType == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) {
                jObjBody.put("isPush", "0");
            } else {
                jObjBody.put("isPush", "1");
            }
            if (subType == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()) {
                // free is sent only with a request; executeDirectCallMsg treats a missing free as
                // 1.
                jObjBody.put("free", flag);
            }

            jObjBody.put("languageCode", ArgoConstants.MY_USER_INFO.getLanguageCode());

            JSONObject jObjMsg = new JSONObject();
            jObjMsg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal());
            jObjMsg.put("msg_body", jObjBody);

            String fin = jObjMsg.toString();
            return fin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The utype parameter is stored under msg, and executeFileMsg reads that field back as the
     * uuid.
     */
    private String makeFileMsg(int subType, String utype, String pmsg, String tmsg) {
        try {
            JSONObject jObjBody = new JSONObject();
            jObjBody.put("msg", utype);
            jObjBody.put("pmsg", pmsg);
            jObjBody.put("sub_type", subType);
            jObjBody.put("isPush", "1");

            // 썸네일 추가
            if (tmsg != null) {
                jObjBody.put("tmsg", tmsg);
            }

            JSONObject jObjMsg = new JSONObject();
            jObjMsg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal());
            jObjMsg.put("msg_body", jObjBody);

            String fin = jObjMsg.toString();
            return fin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The body carries only sub_type and isPush, with no msg, because the receiving like branch
     * reads sub_type alone.
     */
    private String makeLikeItMsg() {
        try {
            JSONObject jObjBody = new JSONObject();
            jObjBody.put("sub_type", ArgoConstants.LikeItSubType.ADDED.ordinal());
            jObjBody.put("isPush", "0");

            JSONObject jObjMsg = new JSONObject();
            jObjMsg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal());
            jObjMsg.put("msg_body", jObjBody);

            String fin = jObjMsg.toString();
            return fin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles every stanza; only Message stanzas with a non-empty body go on to JSON parsing and
     * dispatch.
     */
    private class XMPPStanzaListener implements StanzaListener {
        @Override
        public void processPacket(final Stanza packet) {
            CustomLog.d("xmpp", "processPacket:" + packet.toString());
            final boolean isOfflineMsg;
            if (packet instanceof Message) {
                Message message = (Message) packet;
                if(message.getBody() != null ){
                    Log.d("UYUujkjv","iuu"+message.getBody().equals(""));
                    if(!message.getBody().equals("")){
                        // A DelayInformation extension marks a message that the server stored
                        // while this client was offline.
                        DelayInformation inf = DelayInformation.from(packet);
                        if (inf != null)
                            isOfflineMsg = true;
                        else
                            isOfflineMsg = false;
                        CustomLog.d("xmpp", "===========> Recv Chat from:" + message.getFrom() + ", Msg:" + message.getBody() + ", Offline:" + isOfflineMsg);
                        String from = message.getFrom();
                        // Removes everything from the last "@" onward, so "u1@argo/argo" gives
                        // "u1"; an address without "@" is used whole.
                        String userId = from.lastIndexOf("@") >= 0 ? from.substring(0, from.lastIndexOf("@")) : from;
                        JSONObject jObj = Utils.parseStringToJSON(message.getBody());
                        FriendItem senderItem = DBHelper.getInstance().getFriendUser(userId);
                        // Stays -1 unless the body parsed as JSON and a listener is registered; -1
                        // matches no ordinal, so such a message takes the final plain-chat branch.
                        int msgType = -1;

                        if (jObj != null && chatListener != null) {
                            try {
                                msgType = jObj.getInt("msg_type");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // 젤잇이 아니고 차단한 사람일경우 중단
                        if (msgType != ArgoConstants.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal() && senderItem != null && senderItem.getFriendStatusCode().equals("CUTOUT")) {
                            // Likes pass even from a blocked sender, because the check skips that
                            // type; every other type from a CUTOUT sender is dropped before any
                            // database write.
                            return;
                        }

                        CustomLog.e("ARGO", "타입 : " + message.getType() + " , isOfflineMsg : " + isOfflineMsg);
                        String time = null;
                        // Offline messages may be delivered more than once, so the server
                        // timestamp, formatted to the millisecond, together with userId decides
                        // whether the message is already stored; a return of 25535 takes the
                        // branch logged as already inserted and stops.
                        if (isOfflineMsg) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            time = sdf.format(new Date(inf.getStamp().getTime()));
                            CustomLog.e("ARGO", "delay msg time : " + time);
                            if (DBHelper.getInstance().isInsertedChat(time, userId) != 25535) {
                                CustomLog.e("ARGO", "chat recved, NO DATA.");
                            } else {
                                CustomLog.e("ARGO", "chat recved, DATA INSERTED.");
                                return;
                            }
                        }
                        try {
                            // Uses the same pattern as the duplicate check above, so a resent
                            // offline message produces the same time string that goes into its
                            // ChatContent.
                            String timeStr = createMessageTime(isOfflineMsg, inf);
                            // Dispatch compares against enum ordinals; any msg_type not listed
                            // here is handled as plain chat.
                            if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_SYSTEM.ordinal()) {
                                // The suspend sub type passes the server's msg text to the
                                // listener; any other system sub type passes an empty string.
                                int sub_type = jObj.getJSONObject("msg_body").getInt("sub_type");
                                if (sub_type == ArgoConstants.SystemMessageType.SYSTEM_TYPE_SUSPEND.ordinal()) {
                                    String suspendstr = jObj.getJSONObject("msg_body").getString("msg");
                                    chatListener.onSystemMessage(suspendstr, sub_type);
                                } else {
                                    chatListener.onSystemMessage("", sub_type);
                                }
                            } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
                                executeDirectCallMsg(isOfflineMsg, userId, timeStr, jObj);
                            } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal()) {
                                executeFileMsg(isOfflineMsg, userId, timeStr, jObj);
                            } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()) {
                                executeFriendMsg(isOfflineMsg, userId, timeStr, jObj);
                            } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_PRIVATE_CHAT.ordinal()) {
                                executePrivateChatMsg(isOfflineMsg, userId, timeStr, jObj);
                            } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()) {
                                // A like with any sub type other than ADDED is dropped without a
                                // callback.
                                int sub_type = jObj.getJSONObject("msg_body").getInt("sub_type");
                                if (sub_type == ArgoConstants.LikeItSubType.ADDED.ordinal()) {
                                    chatListener.onRecvLikeIt();
                                }
                            } else {
                                // message type chat
                                String msg = jObj.getJSONObject("msg_body").getString("msg");
                                // Undoes the split in makeChatMsg and decodes HTML entities; for
                                // example, msg "hi" with tmsg "a&amp;b" gives "hiᆠa&b".
                                if (jObj.getJSONObject("msg_body").has("tmsg"))
                                    msg += "ᆠ" + StringEscapeUtils.unescapeHtml4(jObj.getJSONObject("msg_body").getString("tmsg"));
                                ChatContent content = new ChatContent(true, 10, msg, timeStr);
                                // DB에 저장
                                DBHelper.getInstance().saveChatArchive(userId, content);
                                // The archive and the last-chat row are written before the
                                // listener runs, so a listener that reloads from DBHelper finds
                                // the new message.
                                saveLastChat(userId, content);

                                chatListener.onRecvMessage(userId, msg, isOfflineMsg);
                            }
                        } catch (Exception e) {
                            // Any exception from a missing field or from the listener ends
                            // handling of this stanza only; it is not rethrown, so delivery of
                            // later stanzas goes on.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs roster and presence events and does nothing else.
     */
    private class XMPPRosterListener implements RosterListener {
        @Override
        public void entriesAdded(Collection<String> arg0) {
            CustomLog.d("xmpp", "entriesAdded:" + arg0.toString());
        }

        @Override
        public void entriesUpdated(Collection<String> arg0) {
            CustomLog.d("xmpp", "entriesUpdated:" + arg0.toString());
        }

        @Override
        public void entriesDeleted(Collection<String> arg0) {
            CustomLog.d("xmpp", "entriesDeleted:" + arg0.toString());
        }

        @Override
        public void presenceChanged(Presence arg0) {
            CustomLog.d("xmpp", "presenceChanged:" + arg0.toString());
        }
    }

    /**
     * Keeps one summary row per user in LastChatHistory; a null content writes nothing.
     */
    private void saveLastChat(String userId, ChatContent content) {
        if (content == null)
            return;

        // A result of -25535 from isInserted leads to an insert, and any other result updates the
        // existing row.
        if (DBHelper.getInstance().isInserted("LastChatHistory", userId) == -25535) {
            DBHelper.getInstance().insertLastChat(userId, content);
        } else {
            DBHelper.getInstance().updateLastChat(userId, content);
        }
    }

    /**
     * Static, so it reaches only the static fields and login; the private constructor means only
     * this class creates it, in init.
     */
    public static class XMPPConnectionListener implements ConnectionListener {
        private XMPPConnectionListener() {

        }

        @Override
        public void connected(final XMPPConnection connection) {
            CustomLog.d("xmpp", "Connected!");
            connected = true;
            // Login runs straight from the connected callback, so every successful connect,
            // including one made by connectConnection, authenticates at once.
            login();
        }

        @Override
        public void connectionClosed() {
            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            CustomLog.d("xmpp", "ConnectionClosed!");
            connected = false;
            loggedin = false;
            if (MainActivity.getThis() != null) {
                // The reconnect delay is 0 when XMPP_RECONNECT_TRY was set and 30 otherwise; the
                // flag is then cleared, so only the first close after setting it reconnects at
                // once.
                MainActivity.getThis().reconnectXmpp(MainActivity.XMPP_RECONNECT_TRY ? 0 : 30);
                MainActivity.XMPP_RECONNECT_TRY = false;
            }
        }

        @Override
        public void connectionClosedOnError(final Exception e) {
            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            CustomLog.d("xmpp", "ConnectionClosedOn Error! : " + (e != null ? e.getMessage() : "null"));
            connected = false;
            loggedin = false;
            // A stream error whose message contains "conflict" ends in logout, with no reconnect,
            // but only when mContext is a MainActivity; otherwise it falls through to the 30-delay
            // reconnect.
            if (e instanceof XMPPException.StreamErrorException && ((XMPPException.StreamErrorException) e).getMessage().contains("conflict")) { // 다른 디바이스에서 로그인한 경우
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).logout(false);
                    return;
                }
            }
            if (MainActivity.getThis() != null)
                MainActivity.getThis().reconnectXmpp(30);
        }

        @Override
        public void reconnectingIn(int seconds) {
            CustomLog.d("xmpp", "Reconnectingin " + seconds);
            // Authentication is treated as lost while Smack counts down to its own reconnect
            // attempt.
            loggedin = false;
        }

        @Override
        public void reconnectionFailed(final Exception e) {
            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            CustomLog.d("xmpp", "ReconnectionFailed!");
            connected = false;
            loggedin = false;
        }

        @Override
        public void reconnectionSuccessful() {
            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            CustomLog.d("xmpp", "ReconnectionSuccessful");
            connected = true;
            // The socket is back but loggedin stays false; only authenticated sets it true.
            loggedin = false;
        }

        @Override
        public void authenticated(XMPPConnection arg0, boolean arg1) {
            CustomLog.d("xmpp", "Authenticated!");
            // The only place that sets loggedin true.
            loggedin = true;
            CustomLog.d("xmpp", "Authenticated! " + Roster.getDefaultSubscriptionMode().toString());
            Thread tt = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            tt.start();

            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Takes a single listener, replacing any earlier one; every receive handler dereferences it.
     */
    public void addChatListener(ChatListener listener) {
        chatListener = listener;
    }

    /**
     * For offline messages inf must be non-null, and the time comes from the server stamp; live
     * messages use the device's current time in the same format.
     */
    private String createMessageTime(boolean isOfflineMsg, DelayInformation inf) {
        String timeStr;
        if (isOfflineMsg) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            timeStr = sdf.format(new Date(inf.getStamp().getTime()));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            timeStr = sdf.format(Calendar.getInstance().getTime());
        }
        return timeStr;
    }

    /**
     * ACCEPT and REQ both archive the text and notify the listener, and ACCEPT also records the
     * accepted relation; IGNORE only records the relation, without archiving or a callback; other
     * sub types do nothing.
     */
    private void executeFriendMsg(boolean isOfflineMsg, String userId, String timeStr, JSONObject jObj) {
        try {
            int sub_type = jObj.getJSONObject("msg_body").getInt("sub_type");
            // msg is read before the branch, so a body without msg aborts through JSONException
            // even for IGNORE.
            String msg = jObj.getJSONObject("msg_body").getString("msg");
            if (sub_type == ArgoConstants.FriendRequestSubType.ACCEPT.ordinal()) {
                ChatContent content = new ChatContent(true, 10, msg, timeStr);
                DBHelper.getInstance().updateFriendRelation(userId, ArgoConstants.FriendRequestSubType.RES_ACCEPT.ordinal());
                DBHelper.getInstance().saveChatArchive(userId, content);
                saveLastChat(userId, content);

                chatListener.onRecvMessage(userId, msg, isOfflineMsg);
            } else if (sub_type == ArgoConstants.FriendRequestSubType.REQ.ordinal()) {
                ChatContent content = new ChatContent(true, 10, msg, timeStr);
                DBHelper.getInstance().saveChatArchive(userId, content);
                saveLastChat(userId, content);

                chatListener.onRecvMessage(userId, msg, isOfflineMsg);
            } else if (sub_type == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                DBHelper.getInstance().updateFriendRelation(userId, ArgoConstants.FriendRequestSubType.RES_IGNORE.ordinal());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void executePrivateChatMsg(boolean isOfflineMsg, String userId, String timeStr, JSONObject jObj) {
        try {
            int sub_type = jObj.getJSONObject("msg_body").getInt("sub_type");
            String msg = jObj.getJSONObject("msg_body").getString("msg");
            // Stored in a global before the callback, so the listener and other screens can read
            // the new private-chat state; the message is neither archived nor deduplicated.
            ArgoConstants.PRIVATE_CHAT_STATUS = sub_type;
            chatListener.onRecvPrivateChat(userId, msg, isOfflineMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is built for every file message, but only the image sub type is archived and passed
     * to the listener; other sub types are dropped.
     */
    private void executeFileMsg(boolean isOfflineMsg, String userId, String timeStr, JSONObject jObj) {
        try {
            int sub_type = jObj.getJSONObject("msg_body").getInt("sub_type");
            String uuid = jObj.getJSONObject("msg_body").getString("msg");

            HashMap<String ,String> fileInfo = new HashMap<String, String>();
            fileInfo.put("userCallNumber",userId);
            fileInfo.put("isDelayed", isOfflineMsg?"true":"false");
            fileInfo.put("uuid",uuid);
            // mimeType is always the string "11", the same value passed to ChatContent below.
            fileInfo.put("mimeType",Integer.toString(11));
            if(jObj.getJSONObject("msg_body").has("tmsg")){
                String thumbnailUrl = jObj.getJSONObject("msg_body").getString("tmsg");
                // tmsg is passed on under the key downloadUrl.
                fileInfo.put("downloadUrl", thumbnailUrl);
            }

            if (sub_type == ArgoConstants.TransFileSubType.TRANS_TYPE_IMAGE.ordinal()) {
                ChatContent content = new ChatContent(true, 11, uuid, timeStr);
                DBHelper.getInstance().saveChatArchive(userId, content);
                saveLastChat(userId, content);
                chatListener.notifyFileRecv(fileInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the call log key from msg, then skips it if already recorded; REJECT and CANCEL write
     * a call-history row, and every message that gets past the check reaches onDirectCall.
     */
    private void executeDirectCallMsg(boolean isOfflineMsg, String userId, String timeStr, JSONObject jObj) {
        try {
            int sub_type = jObj.getJSONObject("msg_body").getInt("sub_type");
            String callLogKey = jObj.getJSONObject("msg_body").getString("msg");
            int isfree = 1;
            if(jObj.getJSONObject("msg_body").has("free"))
                isfree = jObj.getJSONObject("msg_body").getInt("free");

            String languageCode = null;
            if(jObj.getJSONObject("msg_body").has("languageCode"))
                languageCode = jObj.getJSONObject("msg_body").getString("languageCode");

            // skip call logs that are already recorded
            int ret = DBHelper.getInstance().isInsertedDirectCall(callLogKey);
            // The duplicate check runs before any branch, so a repeated key also suppresses the
            // listener callback.
            if(ret == 25535)
                return;

            if (sub_type == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) { // 영상 전화 요청을 거절한 경우
                ChatContent content = new ChatContent(true, 16, callLogKey, timeStr);
                // A reject is stored with type 16 under the sender's id and the call log key.
                DBHelper.getInstance().insertDirectCallHistory(userId, callLogKey, 16, timeStr, true);
            } else {
                if (sub_type == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal()) { // 영상전화 취소(상대방 부재중)
                    ChatContent content = new ChatContent(true, 15, callLogKey, timeStr);
                    // A cancel is stored with type 15; other non-reject sub types, such as a
                    // request, write no history row.
                    DBHelper.getInstance().insertDirectCallHistory(userId, callLogKey, 15, timeStr, true);
                }
                // saveLastChat returns at once for null content, so this call writes nothing.
                saveLastChat(userId, null);
            }
            // Offline delivery is passed on as delayed, so the listener can tell a stale call
            // signal from a live one.
            chatListener.onDirectCall(userId, callLogKey, sub_type, isOfflineMsg, isfree, languageCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
