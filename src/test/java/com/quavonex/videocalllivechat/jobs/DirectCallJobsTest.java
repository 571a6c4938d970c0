/*
 * Drives the app as Ann through direct video calls with her friend Bob. Bob's side is played by a
 * chat peer on the chat server and a signaling peer that either answers or places the WebRTC call.
 * Each test logs Ann in and starts a call, either from Bob's profile in the app or from Bob's
 * side. It then steps the two ends in turn: a direct-type request travels over chat, and its msg
 * field carries the room the signaling peer joins. The test waits on the peer's ICE state and on
 * the rendered screen. The decline, cancel, non-friend and paid-host cases check the toasts and
 * the coin balance the server keeps for Ann.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavonex.videocalllivechat.Activity.main.DirectCallActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants.DirectCallSubType;
import com.quavonex.videocalllivechat.Base.ArgoConstants.MessageType;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.host.ChatPeer;
import com.quavonex.videocalllivechat.host.SignalPeer;
import com.quavonex.videocalllivechat.host.TwoFriends;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.PeerConnection.IceConnectionState;

/**
 * Direct video calls between friends: Ann in the app, Bob's app as the other end (its chat on the chat server,
 * its call at the signaling server and the WebRTC stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DirectCallJobsTest extends TwoFriends {
    /**
     * Direct call messages are typed by the enum ordinal, both in the filter used on Bob's chat
     * peer and in the messages the tests send, so the two sides agree only while the app also
     * sends the ordinal.
     */
    private static final int DIRECT = MessageType.MESSAGE_TYPE_DIRECT.ordinal();

    private String signal() {
        // Builds the signaling endpoint on the same test server by swapping the http: prefix of
        // its URL for ws: and appending /signal.
        return server.url().replace("http:", "ws:") + "/signal";
    }

    /** Ann calls Bob from his profile; gives the call request Bob's app got over the chat server. */
    private JSONObject annCallsBob() throws Exception {
        // Row 4 of the expandable user list is where Bob's profile opens in these tests; the call
        // button on that profile starts the call.
        run("tap main_tab_userlist", "pick expandable_user_list 4", "tap call_btn");
        waitFor(() -> h.current() instanceof DirectCallActivity);
        // until keeps polling Bob's chat peer until a direct-type message arrives; its msg value
        // is later handed to SignalPeer.answering as the room to join.
        JSONObject request = until(() -> bobChat.next(DIRECT));
        // Checking the sub_type against the REQUEST ordinal keeps a cancel or other direct message
        // from being taken for the request.
        assertEquals(DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal(), request.getInt("sub_type"));
        return request;
    }

    private String string(int id) {
        // Resolves the resource through whatever activity is current at call time, so checks
        // inside waitFor follow the app's own strings.
        return h.current().getString(id);
    }

    @Test
    public void aFriendCalledAcceptsTheCallRunsAndEnds() throws Exception {
        logIn("ann@example.com");
        JSONObject request = annCallsBob();
        // Bob's signaling peer joins the room named by the request; try-with-resources closes it
        // even when a wait below fails.
        try (SignalPeer bobCall = SignalPeer.answering(signal(), bob, request.getString("msg"))) {
            // Waits for Bob's ICE state to connect and for the progress overlay to leave Ann's
            // screen, so the taps that follow land on the live call screen.
            waitFor(() -> bobCall.ice == IceConnectionState.CONNECTED && !h.screen().contains("#include_progress_view"));
            bobCall.chat("chat", "msg", "Hi Ann", "tmsg", "");   // chat over the data channel, both ways
            waitFor(() -> h.screen().contains("#call_recv_chat_up \"Hi Ann\""));
            // Picks entry 1 of the canned chat list; the next wait expects Bob to receive the text
            // of LN_CALL_MSG1 on the data channel.
            run("tap btn_chat", "pick chatting_list 1");
            waitFor(() -> bobCall.data.stream().anyMatch(m -> string(R.string.LN_CALL_MSG1).equals(m.optString("msg"))));
            // After entry 0, the text is typed into the call's edit field and sent, and Bob must
            // see exactly that text arrive.
            run("tap btn_chat", "pick chatting_list 0", "type call_chat_edit_text See you", "tap btn_send_message");
            waitFor(() -> bobCall.data.stream().anyMatch(m -> "See you".equals(m.optString("msg"))));
            String screen = h.screen();
            // The screen dump is the failure message, so a broken assertion shows which controls
            // were visible.
            assertFalse(screen, screen.contains("#report_btn") || screen.contains("#swipe_text"));   // only the controls that work
            run("tap speaker_mute_switch");
            run("tap btn_disconnect");
            // Disconnecting on Ann's side has to bring Bob's ICE state to DISCONNECTED, proving
            // the app closed its peer connection.
            waitFor(() -> bobCall.ice == IceConnectionState.DISCONNECTED);
            waitFor(() -> h.screen().contains("#dialog_call_end_ok_btn"));   // the end dialog after the call
        }
    }

    @Test
    public void aCallDeclinedTellsTheCallerAndOneCancelledTellsTheOneCalled() throws Exception {
        logIn("ann@example.com");
        JSONObject request = annCallsBob();
        // Bob's app rejects by sending back the request's msg with the REJECT sub_type; the app
        // must then leave the call screen and toast the reject string.
        bobChat.send(ann, DIRECT, new JSONObject().put("msg", request.getString("msg")).put("pmsg", "declined")
                .put("sub_type", DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()).put("isPush", "0"));
        waitFor(() -> !(h.current() instanceof DirectCallActivity));
        assertTrue(log().contains("toast: \"" + string(R.string.LN_FRIEND_DIRECTCALL_REJECT) + "\""));

        // Closes the profile screen so annCallsBob can navigate from the tabs again for a second
        // call.
        run("tap user_profile_dismiss");
        request = annCallsBob();
        run("tap btn_disconnect");   // Ann gives up before an answer
        // Ann's disconnect before any answer must make the app send a CANCEL to Bob.
        JSONObject cancel = until(() -> bobChat.next(DIRECT));
        assertEquals(DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(), cancel.getInt("sub_type"));
        // The cancel repeats the second request's msg, showing it names that call and not the
        // declined one.
        assertEquals(request.getString("msg"), cancel.getString("msg"));
    }

    @Test
    public void aCallFromAFriendAsksAndIsTakenAndOneCancelledGoes() throws Exception {
        logIn("ann@example.com");
        // This time Bob places the call; the signaling server answers his peer with a direct
        // message holding the room id.
        try (SignalPeer bobCall = SignalPeer.calling(signal(), bob, ann)) {
            JSONObject room = until(() -> bobCall.next("direct"));
            // Bob's chat request carries that room id as msg, the same field Ann's app filled when
            // she was the caller.
            bobChat.send(ann, DIRECT, new JSONObject().put("msg", room.getString("roomid")).put("pmsg", "Bob is calling")
                    .put("sub_type", DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()).put("isPush", "1").put("free", 1).put("languageCode", "en"));
            // The incoming call screen must show Bob's name and the accept label before the test
            // answers.
            waitFor(() -> h.current() instanceof DirectCallActivity && h.screen().contains("\"Bob\"") && h.screen().contains("\"" + string(R.string.LN_ACCEPT) + "\""));
            // android:button1 is the dialog's positive button, here accepting the incoming call.
            run("tap android:button1");
            waitFor(() -> bobCall.ice == IceConnectionState.CONNECTED);
            run("tap btn_disconnect");
            waitFor(() -> bobCall.ice == IceConnectionState.DISCONNECTED);
        }
        try (SignalPeer bobCall = SignalPeer.calling(signal(), bob, ann)) {   // he calls again and gives up
            String room = until(() -> bobCall.next("direct")).getString("roomid");
            bobChat.send(ann, DIRECT, new JSONObject().put("msg", room).put("pmsg", "Bob is calling")
                    .put("sub_type", DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()).put("isPush", "1").put("free", 1).put("languageCode", "en"));
            waitFor(() -> h.current() instanceof DirectCallActivity && h.screen().contains("\"" + string(R.string.LN_ACCEPT) + "\""));
            // The cancel names the same room, so the app is expected to close the ringing screen
            // and toast the cancel string.
            bobChat.send(ann, DIRECT, new JSONObject().put("msg", room).put("pmsg", "cancelled")
                    .put("sub_type", DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal()).put("isPush", "1"));
            waitFor(() -> !(h.current() instanceof DirectCallActivity));
            assertTrue(log().contains("toast: \"" + string(R.string.LN_FRIEND_DIRECTCALL_CANCEL) + "\""));
        }
    }

    @Test
    public void onlyAFriendCanBeCalled() throws Exception {
        // Cid is a fresh account that is only matched with Ann, never made a friend.
        String cid = account("cid@example.com", "Cid");
        logIn("ann@example.com");
        // matched puts Cid on Ann's History tab, which is where his profile is opened from.
        matched(cid);
        run("tap main_tab_historylist", "tap history_image_container");
        waitFor(() -> h.screen().contains("#profile_user_name \"Cid\""));
        run("tap call_btn");
        // Calling a non-friend must end in the cannot-call toast; the log is the failure message.
        assertTrue(log(), log().contains("toast: \"" + string(R.string.LN_CHAT_CANNOT_CALL) + "\""));
    }

    @Test
    public void aCallToAHostShowsItsPriceAndIsPaidWithCoinsOnly() throws Exception {
        String host = account("host1@example.com", "Hana");   // data.json makes this e-mail a host; P005 costs 20
        // FORCE_ACCEPT makes Ann and the host friends at once, without a request round.
        http("POST", "/api/user/" + ann + "/friend/" + host + "/request", "regType=FORCE_ACCEPT");
        try (ChatPeer hostChat = new ChatPeer(host, "host1")) {
            logIn("ann@example.com");
            // The expected price text is the balance format filled with 20, the cost of the host's
            // product.
            String price = String.format(string(R.string.LN_DIRECTCALL_COST_BALANCE), "20");
            run("tap main_tab_userlist", "pick \"Hana\"");
            waitFor(() -> h.screen().contains("#profile_user_name \"Hana\""));
            // With no coins, the second of waiting gives the app time to fetch the host's info, so
            // a missing price means it was not offered, not just late.
            String screen = run("tap call_btn", "wait 1000");
            assertTrue(screen, !screen.contains(price) && !(h.current() instanceof DirectCallActivity));   // no coins: no call

            server.backend().account(ann).tokenBalances = 50;   // test-only access: coins as if bought
            // Restarting makes the app load the account again, now with a balance of 50.
            run("restart");
            waitFor(() -> h.screen().contains("#main_tab_userlist"));
            run("wait 1000", "tap main_tab_userlist", "pick \"Hana\"");
            waitFor(() -> h.screen().contains("#profile_user_name \"Hana\""));
            run("tap call_btn");
            // The price confirmation appears only once the host's info has arrived.
            waitFor(() -> h.screen().contains(price));   // after the host's info came
            run("tap android:button1");
            JSONObject request = until(() -> hostChat.next(DIRECT));
            try (SignalPeer hostCall = SignalPeer.answering(signal(), host, request.getString("msg"))) {
                // The balance falls from 50 to 30, so exactly the 20-coin price was taken by the
                // time the call connected.
                waitFor(() -> hostCall.ice == IceConnectionState.CONNECTED && server.backend().account(ann).tokenBalances == 30);
                run("tap btn_disconnect");
            }
        }
    }
}
