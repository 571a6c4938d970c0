/*
 * Exercises one-to-one chat end to end: Ann is logged in to the app, while Bob, and in some tests
 * Cid, talk to it through ChatPeer over the chat server. Each message goes out as JSON, with
 * msg_type set to an enum ordinal and a msg_body carrying msg, pmsg and, for files, sub_type. The
 * peer's next(type) discards queued messages of other types until it finds one of that type. Each
 * test sends a message or command and then waits for the app's printed output, its screen or its
 * local database to show the effect. A test also checks what the app sent back through the peer,
 * the backend or its stored files.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Switch;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.ArgoConstants.FriendRequestSubType;
import com.quavonex.videocalllivechat.Base.ArgoConstants.MessageType;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.host.ChatPeer;
import com.quavonex.videocalllivechat.host.TwoFriends;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Chat between two users over the backend replacement and the chat server: Ann in the app, Bob (and Cid) at the
 * other end as their apps would be.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatJobsTest extends TwoFriends {
    /**
     * The message type number is the position of the app's own enum constant, the same value the
     * app reads as msg_type.
     */
    private static final int CHAT = MessageType.MESSAGE_TYPE_CHAT.ordinal();

    private static JSONObject text(String msg) throws Exception {
        // pmsg carries the sender name Bob, just as the app puts Ann's name there when she sends.
        return new JSONObject().put("msg", msg).put("pmsg", "Bob");
    }

    private String printedSince(int from) {
        // log() holds everything printed so far. from is a length taken earlier, so only the newer
        // output is returned.
        return log().substring(from);
    }

    @Test
    public void textGoesBothWaysAndTheChatListShowsTheLastMessage() throws Exception {
        logIn("ann@example.com");
        bobChat.send(ann, CHAT, text("Hi Ann"));
        // While Ann is on another screen, an incoming message is printed as a toast, and any toast
        // line holding the text counts.
        waitFor(() -> log().lines().anyMatch(l -> l.startsWith("toast:") && l.contains("Hi Ann")));   // the top toast
        String list = run("tap main_tab_chatlist");
        // The list shows the message text in quotes and an unread badge of 1 on the chat tab.
        assertTrue(list, list.contains("\"Hi Ann\"") && list.contains("#main_tab_chatlist_badge \"1\""));

        run("pick \"Bob\"", "tap btn_send_message", "type chat_edit_text Hello Bob", "tap btn_send_message");
        // next returns null until a chat-type message has come in. Messages of other types queued
        // before it are dropped from the peer's queue.
        JSONObject sent = until(() -> bobChat.next(CHAT));
        assertEquals("Hello Bob", sent.getString("msg"));   // the empty message before it was not sent
        assertEquals("Ann", sent.getString("pmsg"));
        bobChat.send(ann, CHAT, text("How are you?"));
        waitFor(() -> h.screen().contains("#chat_content_msg \"How are you?\""));
        // Back on the list, Bob's row shows his newest message.
        assertTrue(run("tap chat_title_back").contains("\"How are you?\""));
    }

    @Test
    public void withTranslationOnAndAnotherLanguageTheTextGoesThroughTheTranslator() throws Exception {
        // Bob's language is set before log-in, so the app has it from the start.
        http("PUT", "/api/user/" + bob, "languageCode=ko");
        logIn("ann@example.com");
        // Row 4 of the expandable user list opens Bob's chat, here and in the tests below.
        run("tap main_tab_userlist", "pick expandable_user_list 4", "tap message_btn");
        assertTrue(((Switch) h.current().findViewById(R.id.translate_switch)).isChecked());   // on by itself for another language
        run("type chat_edit_text Good morning", "tap btn_send_message");
        JSONObject sent = until(() -> bobChat.next(CHAT));
        assertEquals("Good morning", sent.getString("msg"));
        // tmsg carries the translated text, which the served translator marks with the target
        // language code in brackets.
        assertEquals("[ko] Good morning", sent.getString("tmsg"));
    }

    @Test
    public void aMessageWithItsChatClosedToastsUnlessItsAlertsAreOffAndAStrangerBecomesARequest() throws Exception {
        // Cid has an account but is not Ann's friend.
        String cid = account("cid@example.com", "Cid");
        logIn("ann@example.com");
        try (ChatPeer cidChat = new ChatPeer(cid, "cid")) {
            cidChat.send(ann, CHAT, new JSONObject().put("msg", "Who is this?").put("pmsg", "Cid"));
            // A message from a stranger is recorded locally as a received friend request. The wait
            // happens before the try block closes Cid's connection.
            waitFor(() -> DBHelper.getInstance().getFriendRelation(cid) == FriendRequestSubType.RECV.ordinal());
        }
        // The alarm switch in the chat menu turns off alerts for Bob. The wait lasts until the
        // stored alarm value for the Ann–Bob pair reads false.
        run("tap main_tab_userlist", "pick expandable_user_list 4", "tap message_btn", "tap chat_title_menu", "tap alarm_switch");
        waitFor(() -> "false".equals(friendValue(ann, bob, "alarm")));
        // Output from before this point is ignored, so the switch taps cannot trip the no-toast
        // check.
        int from = log().length();
        run("tap chat_title_back", "tap main_tab_chatlist");
        bobChat.send(ann, CHAT, text("Muted one"));
        waitFor(() -> h.screen().contains("\"Muted one\""));   // the list still shows it
        // No toast was printed for the muted chat.
        assertFalse(printedSince(from).contains("toast:"));

        run("pick \"Bob\"", "tap chat_title_menu", "tap alarm_switch", "tap chat_title_back");
        waitFor(() -> "true".equals(friendValue(ann, bob, "alarm")));
        // Bob's alarm is back on, so this part tests the global switch in the drawer settings on
        // its own.
        run("tap main_tab_callpager", "tap appbar_menu", "tap main_drawer_settings_btn", "tap main_drawer_all_alarm_switch", "back", "tap main_tab_chatlist");
        from = log().length();
        bobChat.send(ann, CHAT, text("All muted"));
        waitFor(() -> h.screen().contains("\"All muted\""));
        assertFalse(printedSince(from).contains("toast:"));
    }

    @Test
    public void aPhotoIsUploadedAndAnnouncedAndOneReceivedIsDownloadedAndShownFullScreen() throws Exception {
        logIn("ann@example.com");
        // The host logs the app's request for a file, which the answer command then fills with the
        // gallery photo.
        run("tap main_tab_userlist", "pick expandable_user_list 4", "tap message_btn", "tap bound_content_send", "tap send_content_image");
        assertTrue(log().contains("answer FILE"));
        run("answer " + galleryPhoto());
        JSONObject file = until(() -> bobChat.next(MessageType.MESSAGE_TYPE_FILE.ordinal()));
        assertEquals(ArgoConstants.TransFileSubType.TRANS_TYPE_IMAGE.ordinal(), file.getInt("sub_type"));
        // The download takes no token, and the body is the stored image.
        byte[] got = fetch("GET", "/file/download?fileUUID=" + file.getString("msg"), null, null, null);
        // The tolerance of 2 allows for JPEG rounding of the blue channel.
        assertEquals(255.0, Color.blue(BitmapFactory.decodeByteArray(got, 0, got.length).getPixel(10, 10)), 2);   // the photo, as JPEG

        byte[] bobsPhoto = Files.readAllBytes(galleryPhoto().toPath());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand with boundary XyZ, the same boundary named in the
        // Content-Type below. The closing boundary ends with two dashes.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"bob.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bobsPhoto);
        body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        // Bob uploads to the backend directly, then sends only the returned fileUUID as msg.
        String uuid = new JSONObject(send("POST", "/file/upload", null, "multipart/form-data; boundary=XyZ", body.toByteArray())).getString("fileUUID");
        bobChat.send(ann, MessageType.MESSAGE_TYPE_FILE.ordinal(), new JSONObject().put("msg", uuid).put("pmsg", "Bob sent a photo.")
                .put("sub_type", ArgoConstants.TransFileSubType.TRANS_TYPE_IMAGE.ordinal()).put("isPush", "1"));
        // The app saves the download under its image path, named by the uuid.
        File saved = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, uuid);
        waitFor(saved::isFile);
        assertArrayEquals(bobsPhoto, Files.readAllBytes(saved.toPath()));
        // The last-chat record for Bob has to exist and have type 11 before the screen is checked.
        waitFor(() -> DBHelper.getInstance().getLastChatList().containsKey(bob) && DBHelper.getInstance().getLastChatList().get(bob).getType() == 11);
        waitFor(() -> h.screen().contains("#chat_listview (2 items)"));   // the open chat shows it beside mine
        run("tap chat_content_image");
        // Tapping the received image opens it in the full-screen view.
        assertTrue(h.screen(), h.screen().contains("#full_image_view"));
    }

    @Test
    public void aMessageIsDeletedTheRoomIsLeftAndAUserBlockedFromTheChat() throws Exception {
        String cid = account("cid@example.com", "Cid");
        // Cid becomes Ann's friend at once, so the later cut-out acts on an existing friend.
        http("POST", "/api/user/" + ann + "/friend/" + cid + "/request", "regType=FORCE_ACCEPT");
        logIn("ann@example.com");
        bobChat.send(ann, CHAT, text("Delete me"));
        bobChat.send(ann, CHAT, text("Keep me"));
        // The last-chat entry reading "Keep me" shows that both messages have been stored before
        // the chat is opened.
        waitFor(() -> DBHelper.getInstance().getLastChatList().containsKey(bob) && "Keep me".equals(DBHelper.getInstance().getLastChatList().get(bob).getMsg()));
        // Holding a message opens its menu, and item 0 removes it from the chat.
        run("tap main_tab_chatlist", "pick \"Bob\"", "hold \"Delete me\"", "pick 0");
        assertFalse(h.screen(), h.screen().contains("Delete me"));
        assertTrue(h.screen().contains("\"Keep me\""));

        // Leaving the room asks for confirmation, accepted with button1.
        run("tap chat_title_menu", "tap slide_menu_back_btn", "tap android:button1");
        waitFor(() -> !DBHelper.getInstance().getLastChatList().containsKey(bob));   // the room left the list
        run("tap main_tab_chatlist");

        try (ChatPeer cidChat = new ChatPeer(cid, "cid")) {
            cidChat.send(ann, CHAT, new JSONObject().put("msg", "Hello from Cid").put("pmsg", "Cid"));
            waitFor(() -> h.screen().contains("\"Hello from Cid\""));
            run("pick \"Cid\"", "tap chat_title_menu", "tap slide_menu_back_with_cutout", "tap android:button1");
            // The cut-out appears both in the local friend record and in the friend row for Ann
            // and Cid.
            waitFor(() -> "CUTOUT".equals(DBHelper.getInstance().getFriendUser(cid).getFriendStatusCode()));
            assertEquals("CUTOUT", friendRow(ann, cid).getString("friendStatusCode"));
        }
    }

    @Test
    public void chatWithANonFriendIsPaidAndGoesNowhereWithoutCoins() throws Exception {
        String cid = account("cid@example.com", "Cid");
        logIn("ann@example.com");
        matched(cid);
        // The price is the payment string formatted with 5.
        String price = String.format(h.current().getString(R.string.LN_MATCH_PAYMENT), 5);
        String screen = run("tap main_tab_historylist", "tap history_chat_btn");
        // With no coins, neither a price dialog nor the chat screen appears.
        assertFalse(screen, screen.contains(price) || screen.contains("== ChatDialogActivity"));
        // The local relation stays at -25535 and is not a sent request.
        assertEquals(-25535, DBHelper.getInstance().getFriendRelation(cid));

        server.backend().account(ann).tokenBalances = 50;   // test-only access: coins as if bought
        // The app restarts after the balance change, and the history tab is waited for before it
        // is tapped.
        run("restart");
        waitFor(() -> h.screen().contains("#main_tab_historylist"));
        run("wait 1000", "tap main_tab_historylist");
        // With coins, the history chat button now shows the price dialog.
        assertTrue(run("tap history_chat_btn").contains(price));
        run("tap android:button1");
        waitFor(() -> h.screen().contains("== ChatDialogActivity"));
        // Accepting lowers the balance on the server and records a sent friend request locally.
        assertTrue(server.backend().account(ann).tokenBalances < 50);
        assertEquals(FriendRequestSubType.REQ.ordinal(), DBHelper.getInstance().getFriendRelation(cid));
    }
}
