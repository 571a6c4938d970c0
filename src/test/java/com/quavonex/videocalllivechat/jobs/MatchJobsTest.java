/*
 * Tests for random matching on the call page. The logged-in app user is the device under test;
 * every partner is created by `searching`, which registers an account over HTTP and opens a
 * `SignalPeer` on the server's /signal websocket carrying that user's profile and match filters.
 * `inCallWith` waits for the partner's card and report button on screen, then checks the peer's
 * side: its partner is the app user and its ICE link is connected. Each peer lives in a
 * try-with-resources block and is closed when the block ends. Messages the app sends over the data
 * channel arrive in `peer.data`, and chat-server messages in a `ChatPeer`.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.ArgoConstants.FriendRequestSubType;
import com.quavonex.videocalllivechat.Base.ArgoConstants.MessageType;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.WebRTC.PeerConnectionClient;
import com.quavonex.videocalllivechat.host.AppJobs;
import com.quavonex.videocalllivechat.host.ChatPeer;
import com.quavonex.videocalllivechat.host.SignalPeer;

import java.util.List;

import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection.IceConnectionState;

/**
 * The random match from the start: Ann in the app swipes to the call page; the others are their apps at the
 * signaling server (host/SignalPeer), each with a peer connection of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MatchJobsTest extends AppJobs {
    /**
     * The app user's call number. `inCallWith` compares `peer.partner` with it, so it must be set
     * before any call check.
     */
    private String ann;

    private void annLogsIn() throws Exception {
        serve();
        ann = account("ann@example.com", "Ann");   // a man born in 1990, in the US
        logIn("ann@example.com");
    }

    /** Another user, who searches now with those filters. */
    private SignalPeer searching(String email, String name, String gender, String birthYear, String country,
                                 String filterGender, String filterAge, String filterRegion) throws Exception {
        // Values are joined into the form without encoding, so they must not contain '&' or '='.
        String form = "email=" + email + "&password=pass12&birthYear=" + birthYear + "&genderCode=" + gender
                + "&countryCode=" + country + "&languageCode=en&timezone=UTC";
        // The call number from the response identifies the user both in API paths and on the
        // signaling socket.
        String number = new JSONObject(http("POST", "/api/user", form)).getString("userCallNumber");
        http("PUT", "/api/user/" + number, "userName=" + name);
        // The socket address is the server URL with the http: scheme swapped for ws:; the first
        // JSON object is the peer's own profile and the second is what it accepts in a partner.
        return new SignalPeer(server.url().replace("http:", "ws:") + "/signal", number,
                new JSONObject().put("birthYear", birthYear).put("genderCode", gender).put("countryCode", country),
                new JSONObject().put("genderCode", filterGender).put("age", filterAge).put("regionId", filterRegion));
    }

    /** One who takes anyone. */
    private SignalPeer searching(String email, String name, String country) throws Exception {
        // A woman born in 1995 whose filters accept any gender, age and region.
        return searching(email, name, "F", "1995", country, "A", "00", "AA");
    }

    /** The partner's card is up, the call connected both ways and the first frame came; no searching panel over it. */
    private void inCallWith(SignalPeer peer, String name) {
        // Both conditions must hold, because the report button appears only once a call is up,
        // while the name alone could come from an earlier card.
        waitFor(() -> h.screen().contains("#preview_profile_name \"" + name + "\"") && h.screen().contains("#report_btn"));
        String screen = h.screen();
        assertFalse(screen, screen.contains("#loading_text"));
        assertEquals(ann, peer.partner);
        assertEquals(IceConnectionState.CONNECTED, peer.ice);
    }

    @Test
    public void swipeMatchesTwoUsersWhoSeeEachOtherTalkAndEnd() throws Exception {
        annLogsIn();
        try (SignalPeer bea = searching("bea@example.com", "Bea", "FR")) {
            // Picking page 1 stands for the swipe that starts the search.
            run("pick call_view_pager 1");   // the swipe from the preview
            inCallWith(bea, "Bea");
            String card = h.screen();
            assertTrue(card, card.contains("#preview_profile_region_name \"France\""));
            waitFor(() -> !bea.data.isEmpty());   // the app's data channel reached her: its level
            // The first data-channel message from the app must be its level.
            assertEquals("level", bea.data.poll().getString("type"));

            // After the message type, the arguments are key–value pairs; the empty "tmsg" means no
            // translation is attached.
            bea.chat("chat", "msg", "Hi Ann", "tmsg", "");
            waitFor(() -> h.screen().contains("#call_recv_chat_up \"Hi Ann\""));
            // Item 1 of the canned chat list must send the text of the LN_CALL_MSG1 string, as
            // checked next.
            run("tap btn_chat", "pick chatting_list 1");
            waitFor(() -> !bea.data.isEmpty());
            assertEquals(h.current().getString(R.string.LN_CALL_MSG1), bea.data.poll().getString("msg"));

            run("tap btn_disconnect");   // end: the loading dialog holds input until the call is down, then goes
            waitFor(() -> h.screen().contains("#my_profile_container") && !h.screen().contains("LoadingDialog"));
            // `until` polls until the lambda returns a value, here the peer's "bye" message.
            until(() -> bea.next("bye"));   // she is told
            waitFor(() -> bea.ice == IceConnectionState.DISCONNECTED);   // and the link goes
        }
        String history = run("tap main_tab_historylist");
        assertTrue(history, history.contains("#history_user_name \"Bea\""));
    }

    @Test
    public void onlyUsersWhoFitEachOthersGenderAgeAndRegionFiltersArePaired() throws Exception {
        annLogsIn();   // a man of 30-odd in the US, who takes anyone
        try (SignalPeer bob = searching("bob@example.com", "Bob", "M", "1990", "US", "A", "00", "A4");   // Korea only
             SignalPeer eve = searching("eve@example.com", "Eve", "F", "2004", "BR", "A", "20", "AA");   // in their 20s
             SignalPeer fay = searching("fay@example.com", "Fay", "F", "1980", "GB", "F", "00", "AA")) {   // women
            // Each of the three excludes Ann: Bob accepts Korea only while Ann is in the US, Eve
            // accepts people in their 20s while Ann was born in 1990, and Fay accepts women while
            // Ann is a man.
            run("pick call_view_pager 1");
            // The pause gives the server a chance to pair a wrong partner before a fitting one
            // arrives.
            run("wait 1500");
            // Gil fits both ways: his Americas filter covers Ann in the US, and Ann accepts
            // anyone.
            try (SignalPeer gil = searching("gil@example.com", "Gil", "M", "1980", "CA", "A", "00", "A2")) {   // the Americas
                inCallWith(gil, "Gil");
            }
            // Because none of the three got a partner, the Gil match was not merely the first one
            // available.
            for (SignalPeer left : new SignalPeer[]{bob, eve, fay}) assertNull(left.partner);
        }
    }

    @Test
    public void noPartnerInTimeSearchesAgainThePartnerLeavingRematchesAndSwipingOnEndsTheCallForTheNext() throws Exception {
        annLogsIn();
        // The 29 s wait, together with the `waitFor` polling, covers the 30 s limit before the
        // not-matched text appears.
        run("pick call_view_pager 1", "wait 29000");   // nobody there within the time limit (30 s)
        waitFor(() -> h.screen().contains("#loading_text \"" + h.current().getString(R.string.LN_CALL_NOT_MATCH)));
        run("wait 1500");   // the app searches again
        try (SignalPeer bea = searching("bea@example.com", "Bea", "FR")) {
            inCallWith(bea, "Bea");
            // Her leaving ends the call, and the app has to search again without any input.
            bea.bye();   // she leaves
        }
        try (SignalPeer cat = searching("cat@example.com", "Cat", "GB")) {
            inCallWith(cat, "Cat");   // the app searched again and the next one came
            try (SignalPeer dee = searching("dee@example.com", "Dee", "DE")) {
                // Picking page 2 swipes on to the next partner, which must end Cat's call with a
                // "bye".
                run("pick call_view_pager 2");   // swipe on
                until(() -> cat.next("bye"));
                inCallWith(dee, "Dee");
                run("tap btn_disconnect");
                waitFor(() -> h.screen().contains("#my_profile_container"));
            }
        }
        String history = run("tap main_tab_historylist");
        // Three rows, for Bea, Cat and Dee, one per call that connected.
        assertTrue(history, history.contains("#history_profile_list (3 items)") && history.contains("#history_user_name \"Dee\""));
    }

    @Test
    public void inTheCallBlurLikeAddFriendMuteReportAndPrivateChat() throws Exception {
        annLogsIn();
        // Blur is switched on before the call so the partner's video starts blurred.
        run("tap main_tab_setting", "tap setting_menu_blurry_option_switch", "tap main_tab_callpager");
        try (SignalPeer bea = searching("bea@example.com", "Bea", "FR");
             ChatPeer beaChat = new ChatPeer(bea.number, "bea")) {
            run("pick call_view_pager 1");
            inCallWith(bea, "Bea");
            // The fragment holding the blur view is found so its private face-detection flag can
            // be read by reflection.
            Object page = FragmentManager.findFragment(h.current().findViewById(R.id.blurry_container));
            // the blur lifts once a face is seen in the partner's frame; the bad-object check finds nothing there
            waitFor(() -> ReflectionHelpers.<Boolean>getField(page, "isFaceAutoDetected") && !h.screen().contains("#blurry_container"));
            run("wait 1500");
            assertTrue(h.screen(), h.screen().contains("#preview_profile_name \"Bea\"") && !h.screen().contains("WarningDialog"));

            run("wait 5000", "tap btn_like");
            waitFor(() -> h.screen().contains("#like_count_tv \"1\""));
            // Her chat connection receives a like-type message.
            until(() -> beaChat.next(MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()));   // she is told
            assertTrue(bea.data.stream().anyMatch(m -> "like".equals(m.optString("type"))));   // and sees it

            run("tap btn_add_user");
            // `until` returns the add-friend message itself, so its sub-type can be checked.
            JSONObject request = until(() -> beaChat.next(MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()));
            assertEquals(FriendRequestSubType.REQ.ordinal(), request.getInt("sub_type"));
            // Seen from Bea's side, the friend row is "RECV", meaning she received the request.
            assertEquals("RECV", friendRow(bea.number, ann).getString("friendRequestStatusCode"));

            // The remote audio track is taken before the tap, so the same object is checked for
            // being disabled.
            MediaStreamTrack voice = ReflectionHelpers.getField(PeerConnectionClient.getInstance(), "remoteAudioTrack");
            run("tap speaker_mute_switch");
            waitFor(() -> !voice.enabled());

            run("tap report_btn");
            waitFor(() -> h.screen().contains("#report_background_image"));   // over the frame grabbed from her video
            run("tap report_reason_video", "wait 1500");
            // The backend's private report list is read by reflection and polled, since the report
            // upload runs in the background.
            List<?> reports = ReflectionHelpers.getField(server.backend(), "reports");
            waitFor(() -> !reports.isEmpty());
            assertEquals(bea.number, ReflectionHelpers.getField(reports.get(0), "target"));
            // A positive image size shows that the grabbed frame was attached to the report.
            assertTrue(ReflectionHelpers.<Integer>getField(reports.get(0), "imageBytes") > 0);
            until(() -> bea.next("bye"));   // and the app goes on to the next
        }
        try (SignalPeer cat = searching("cat@example.com", "Cat", "GB")) {
            inCallWith(cat, "Cat");
            run("tap btn_private_chat", "tap android:button1");
            // The app's request arrives as a "private" message with subType 0.
            waitFor(() -> cat.data.stream().anyMatch(m -> "private".equals(m.optString("type")) && m.optInt("subType") == 0));
            // subType 1 is the acceptance, which makes the app show a confirmation dialog.
            cat.chat("private", "subType", 1, "msg", "");   // she accepts
            waitFor(() -> h.screen().contains("AlertDialog"));
            String monitored = run("tap android:button1");
            // After accepting, neither the report button nor the private-chat button is shown.
            assertFalse(monitored, monitored.contains("#report_btn") || monitored.contains("#btn_private_chat"));
        }
    }

    @Test
    public void inTheCallChatWithAPartnerOfAnotherLanguageIsTranslated() throws Exception {
        annLogsIn();
        try (SignalPeer bea = searching("bea@example.com", "Bea", "FR")) {
            // The language is changed before the match, so the app sees a French-speaking partner.
            http("PUT", "/api/user/" + bea.number, "languageCode=fr");
            run("pick call_view_pager 1");
            inCallWith(bea, "Bea");
            waitFor(() -> !bea.data.isEmpty());
            // The level message is cleared so that the next poll returns the chat that follows.
            bea.data.clear();

            bea.chat("chat", "msg", "Salut Ann", "tmsg", "Hi Ann");   // her app sends the translation along
            waitFor(() -> h.screen().contains("#call_recv_chat_up \"Hi Ann\""));
            assertTrue(h.screen(), h.screen().contains("#call_recv_chat_down \"Salut Ann\""));

            run("tap btn_chat", "pick chatting_list 0", "type call_chat_edit_text Hello Bea", "tap btn_send_message");   // translation is on for her
            // `until` waits for the app's outgoing message to reach her data queue.
            JSONObject sent = until(() -> bea.data.poll());
            assertEquals("Hello Bea", sent.getString("msg"));
            assertEquals("[fr] Hello Bea", sent.getString("tmsg"));   // the backend's translation stand-in
        }
    }

    @Test
    public void switchingToTheBackCameraInTheCallAsksItsPriceAndUsesTheTokens() throws Exception {
        serve();
        ann = account("ann@example.com", "Ann");
        server.backend().account(ann).tokenBalances = 10;   // test-only access: as if bought; P006 costs 10 for a day
        logIn("ann@example.com");
        try (SignalPeer bea = searching("bea@example.com", "Bea", "FR")) {
            run("pick call_view_pager 1");
            inCallWith(bea, "Bea");
            String asked = run("tap btn_camera_direction");
            // The spaces around 10 match the price as a whole number within the dialog text.
            assertTrue(asked, asked.contains("AlertDialog") && asked.contains(" 10 "));
            run("tap android:button1");
            // A balance of exactly 0 shows that the whole price of 10 was spent.
            waitFor(() -> server.backend().account(ann).tokenBalances == 0);
            // 0 is the back camera; the preview tests expect 1 for the front camera.
            waitFor(() -> ArgoConstants.CURRENT_CAMERA_FACING == 0);
        }
    }

    @Test
    public void filtersTheTokensDoNotCoverShowThePurchaseInsteadOfAMatch() throws Exception {
        serve();
        ann = account("ann@example.com", "Ann");
        server.backend().account(ann).tokenBalances = 10;   // test-only access: as if bought; each filter costs 10 a call
        logIn("ann@example.com");
        // Each step picks an option, confirms it, and accepts the price dialog with the positive
        // button.
        run("tap btn_gender_filter", "pick 2", "tap dialog_confirm", "tap android:button1");   // women
        run("tap btn_age_filter", "pick 2", "tap dialog_confirm", "tap android:button1");   // in their 20s
        try (SignalPeer bea = searching("bea@example.com", "Bea", "FR")) {
            // Two filters at 10 each cost 20, more than the 10 tokens held, so the swipe shows the
            // purchase message instead of starting a search.
            String asked = run("pick call_view_pager 1");
            assertTrue(asked, asked.contains(h.current().getString(R.string.LN_CASH_NEED)));
            // The negative button declines the purchase, and the preview comes back.
            run("tap android:button2", "wait 500");
            assertTrue(h.screen(), h.screen().contains("#my_profile_container"));
            // Bea was never paired, so no search started.
            assertNull(bea.partner);
        }
    }
}
