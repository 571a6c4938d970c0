/*
 * Drives the app as Ann through friend requests, profile actions, hidden and blocked lists, chat
 * reconnection and staff notices. Bob, Cid and Dan act as their apps would, calling the API and
 * sending chat messages through ChatPeer. The relation helper reproduces the other side's two
 * steps in order: first the API change, then the chat notice. The app's reaction is then checked
 * against its local database and the server's friend rows. Photo checks read the centre pixel of a
 * row's image, so the red and blue photos set up for Bob and Dan can be told apart. Bob's chat
 * peer is opened before each test and closed after it.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavonex.videocalllivechat.Activity.main.UserManageDialogActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants.FriendRequestSubType;
import com.quavonex.videocalllivechat.Base.ArgoConstants.MessageType;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.host.ChatPeer;
import com.quavonex.videocalllivechat.host.TwoUsers;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The friend jobs between two users over the backend replacement and the chat server: Ann in the app, Bob (and
 * Cid) at the other end as their apps would be, on the chat server and the API.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FriendJobsTest extends TwoUsers {
    /**
     * Bob's chat connection for the current test; tests read what the app sent him with next.
     */
    private ChatPeer bobChat;

    @Before
    public void bobsPhotoAndChat() throws Exception {
        // Bob gets his photo before Ann logs in, so the list rows can later be checked for it by
        // colour, red in the checks below.
        photo(bob);
        bobChat = new ChatPeer(bob, "bob");
    }

    @After
    public void closeChat() {
        bobChat.close();
    }

    /** What the other user's app does to answer or make a request: the API call, then the chat message. */
    private void relation(ChatPeer chat, String from, String path, String form, FriendRequestSubType type, String text) throws Exception {
        // The API call goes first, so the server already holds the new relation when the chat
        // notice makes the app react; form may be null, as for a plain request.
        http("POST", "/api/user/" + from + "/friend/" + ann + "/" + path, form);
        // sub_type is the enum ordinal and isPush the string 1, as in the other chat messages
        // these tests send.
        chat.send(ann, MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal(), new JSONObject().put("msg", text).put("sub_type", type.ordinal()).put("isPush", "1"));
    }

    /** The middle pixel of the photo in that row of the friend list, or 0. */
    private int rowPhotoPixel(int row) {
        ExpandableListView list = h.current().findViewById(R.id.expandable_user_list);
        // getChildAt counts only views on screen, so the adapter row is shifted by the first
        // visible position; a row scrolled out of view gives null and so 0.
        View v = list.getChildAt(row - list.getFirstVisiblePosition());
        Drawable d = v == null ? null : ((ImageView) v.findViewById(R.id.user_image)).getDrawable();
        // Anything other than a bitmap drawable yields 0, which keeps a waitFor polling until the
        // photo is set.
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // For a 100 by 100 bitmap this reads the pixel at 50, 50.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The middle pixel of the photo in that row of the hidden or blocked list, as drawn. */
    private int managedPhotoPixel(int row) {
        View v = ((ListView) h.current().findViewById(R.id.user_container)).getChildAt(row);
        View photo = v == null ? null : v.findViewById(R.id.user_image);
        // A view that is not laid out yet has width 0 and cannot be drawn into a bitmap, so 0 is
        // returned and the caller's wait tries again.
        if (photo == null || photo.getWidth() == 0) return 0;
        Bitmap b = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view itself rather than reading its drawable, so the pixel is what the row
        // actually shows.
        photo.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static String lastChat(String with) {
        // The last-chat map is keyed by user id; no entry means no chat with that user was stored.
        ChatContent last = DBHelper.getInstance().getLastChatList().get(with);
        return last == null ? null : last.getMsg();
    }

    private String string(int id, Object... args) {
        // Formats the current activity's resource with the given arguments, for example a friend's
        // name filled into LN_FRIEND_ACCEPT_FRIEND.
        return String.format(h.current().getString(id), args);
    }

    @Test
    public void addAFriendByIdTheOtherIsAskedAndTheAnswerComesBack() throws Exception {
        logIn("ann@example.com");
        run("tap main_tab_userlist", "tap appbar_option_add", "type search_id " + bob, "tap search_user_btn");
        // Also waits for Bob's thumbnail in the local database, which the list row needs for his
        // photo later.
        waitFor(() -> h.screen().contains("#friend_name_view \"Bob\"") && DBHelper.getInstance().getUserThumbImg(bob) != null);
        run("tap btn_add_user");

        JSONObject request = until(() -> bobChat.next(MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()));
        assertEquals(FriendRequestSubType.REQ.ordinal(), request.getInt("sub_type"));
        assertEquals("Ann sent you a friend request.", request.getString("msg"));
        // friendRow(bob, ann) is the server's row for Bob's relation to Ann; RECV there means he
        // has received her request.
        assertEquals("RECV", friendRow(bob, ann).getString("friendRequestStatusCode"));
        waitFor(() -> h.screen().contains("#user_name \"Bob\"") && Color.RED == rowPhotoPixel(4));   // the list shows the friend, name and photo

        // Bob accepts; the app must store RES_ACCEPT for him, and the accept notice becomes the
        // last chat with Bob.
        relation(bobChat, bob, "response", "friendRequestStatusCode=ACCEPT", FriendRequestSubType.ACCEPT, "Bob accepted your friend request.");
        waitFor(() -> DBHelper.getInstance().getFriendRelation(bob) == FriendRequestSubType.RES_ACCEPT.ordinal());
        assertEquals("Bob accepted your friend request.", lastChat(bob));
    }

    @Test
    public void addByIdTellsAnUnknownIdASuspendedUserAndMyOwnId() throws Exception {
        logIn("ann@example.com");
        // An id the search finds no user for.
        run("tap main_tab_userlist", "tap appbar_option_add", "type search_id 99999999", "tap search_user_btn");
        waitFor(() -> h.screen().contains("#search_result_view \"" + string(R.string.LN_FRIEND_NO_RESULT) + "\""));
        run("type search_id 10000001", "tap search_user_btn");   // the staff's suspended account
        waitFor(() -> h.screen().contains("#search_result_view \"" + string(R.string.LN_FRIEND_STOP_USER) + "\""));
        run("type search_id " + ann, "tap search_user_btn");
        waitFor(() -> h.screen().contains("#friend_name_view \"Ann\""));
        // Ann's own id is found, but the add button stays disabled.
        assertFalse(h.current().findViewById(R.id.btn_add_user).isEnabled());
        // Searching the suspended account created no relation row between it and Ann.
        assertNull(friendRow(ann, "10000001"));
    }

    @Test
    public void aRequestIsAcceptedOrDeclinedInTheChatAndTheOtherIsTold() throws Exception {
        String cid = account("cid@example.com", "Cid");
        logIn("ann@example.com");
        // Bob's request is sent without form data; the app must store RECV for him before the chat
        // list is opened.
        relation(bobChat, bob, "request", null, FriendRequestSubType.REQ, "Bob sent you a friend request.");
        waitFor(() -> DBHelper.getInstance().getFriendRelation(bob) == FriendRequestSubType.RECV.ordinal());
        run("tap main_tab_chatlist", "pick 0");
        waitFor(() -> h.screen().contains("#chat_addfriend_text \"Bob sent you a friend request. Do you accept?\""));
        run("tap chat_approval");
        // Approving in the chat sends an ACCEPT notice to Bob and sets his server row to
        // RES_ACCEPT.
        JSONObject answer = until(() -> bobChat.next(MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()));
        assertEquals(FriendRequestSubType.ACCEPT.ordinal(), answer.getInt("sub_type"));
        assertEquals("RES_ACCEPT", friendRow(bob, ann).getString("friendRequestStatusCode"));
        assertTrue(h.screen().contains("\"" + string(R.string.LN_FRIEND_ACCEPT_FRIEND, "Bob") + "\""));

        try (ChatPeer cidChat = new ChatPeer(cid, "cid")) {
            // Leaves the chat before Cid's request arrives.
            run("back");
            relation(cidChat, cid, "request", null, FriendRequestSubType.REQ, "Cid sent you a friend request.");
            waitFor(() -> DBHelper.getInstance().getFriendRelation(cid) == FriendRequestSubType.RECV.ordinal());
            run("tap main_tab_chatlist", "pick \"Cid\"");
            waitFor(() -> h.screen().contains("Cid sent you a friend request. Do you accept?"));
            // Declining sends IGNORE to Cid and leaves RES_IGNORE on his server row.
            run("tap chat_disapproval");
            assertEquals(FriendRequestSubType.IGNORE.ordinal(), until(() -> cidChat.next(MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal())).getInt("sub_type"));
            assertEquals("RES_IGNORE", friendRow(cid, ann).getString("friendRequestStatusCode"));
        }
    }

    @Test
    public void aFriendsProfileLikesMarksAFavouriteHidesAndBlocks() throws Exception {
        // FORCE_ACCEPT makes them friends at once, skipping the request exchange.
        http("POST", "/api/user/" + ann + "/friend/" + bob + "/request", "regType=FORCE_ACCEPT");
        logIn("ann@example.com");
        run("tap main_tab_userlist");
        waitFor(() -> h.screen().contains("#user_name \"Bob\""));
        run("pick expandable_user_list 4");
        waitFor(() -> h.screen().contains("#profile_user_name \"Bob\""));

        run("tap btn_like");
        until(() -> bobChat.next(MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()));   // Bob is told
        // The like must also toast the sent-like string.
        assertTrue(log().contains("toast: \"" + string(R.string.LN_CALL_SEND_LIKEIT) + "\""));
        // http200 turns a failing GET into an empty string, so the wait retries until Bob's server
        // count reads 1.
        waitFor(() -> http200("GET", "/api/user/" + bob).contains("\"likeItCount\":\"1\""));

        // Marking Bob a favourite shows the add-favourite text on screen.
        run("tap profile_favorite");
        assertTrue(h.screen().contains(string(R.string.LN_FRIEND_ADD_FAVORITE)));
        run("back");
        assertTrue(run("tap message_btn").contains("== ChatDialogActivity"));   // a chat with the friend
        run("tap chat_title_back");
        // Back on the list, Bob's local status is FAVORITES and the list shows a Favourites group.
        assertEquals("FAVORITES", DBHelper.getInstance().getFriendUser(bob).getFriendStatusCode());
        assertTrue(h.screen(), h.screen().contains("\"Favourites\""));

        // Row 3 is Bob once he is a favourite; his status dialog hides him.
        run("pick expandable_user_list 3", "tap show_user_status_dialog", "tap dialog_text_hide");
        // Hiding is checked on the server row, and Bob must then be gone from the friend list.
        waitFor(() -> "HIDE".equals(friendValue(ann, bob, "friendStatusCode")));
        assertFalse(run("back").contains("#user_name \"Bob\""));

        // From the hidden list Bob is blocked, with the confirm dialog accepted.
        run("tap appbar_menu", "tap main_drawer_friends_btn", "tap main_drawer_friends_hidden_btn", "tap user_manage_button", "tap dialog_text_cutout", "tap android:button1");
        waitFor(() -> "CUTOUT".equals(DBHelper.getInstance().getFriendUser(bob).getFriendStatusCode()));
        // With Bob blocked, both a chat and a like come from him; only the like is expected to
        // have an effect.
        bobChat.send(ann, MessageType.MESSAGE_TYPE_CHAT.ordinal(), new JSONObject().put("msg", "hello?").put("pmsg", "Bob"));
        bobChat.send(ann, MessageType.MESSAGE_TYPE_LIKE_IT.ordinal(), new JSONObject().put("sub_type", 0).put("isPush", "0"));
        waitFor(() -> "1".equals(DBHelper.getInstance().getUser(ann).getLikeItCount()));   // a like comes through a block
        assertNull(lastChat(bob));   // a chat does not
    }

    private String http200(String method, String path) {
        // Returns the response body, or an empty string on any exception, so a failed call inside
        // waitFor just retries.
        try {
            return http(method, path, null);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void hiddenAndBlockedListsShowOnlyTheirFriendsAndGiveThemBack() throws Exception {
        String cid = account("cid@example.com", "Cid");
        String dan = account("dan@example.com", "Dan");
        // Dan's photo is blue so his row can be told from Bob's red one.
        photo(dan, Color.BLUE);
        for (String friend : new String[]{bob, cid, dan}) {
            http("POST", "/api/user/" + ann + "/friend/" + friend + "/request", "regType=FORCE_ACCEPT");
        }
        // Bob and Dan are hidden and Cid blocked on the server before login, so the app loads
        // these states at start.
        http("PUT", "/api/user/" + ann + "/friend/" + bob, "friendStatusCode=HIDE");
        http("PUT", "/api/user/" + ann + "/friend/" + dan, "friendStatusCode=HIDE");
        http("PUT", "/api/user/" + ann + "/friend/" + cid, "friendStatusCode=CUTOUT");
        logIn("ann@example.com");

        run("tap appbar_menu", "tap main_drawer_friends_btn", "tap main_drawer_friends_hidden_btn");
        // Rows 0 and 1 must show Bob's and Dan's photos, checked by colour, before the screen is
        // read.
        waitFor(() -> h.current() instanceof UserManageDialogActivity && managedPhotoPixel(0) == Color.RED && managedPhotoPixel(1) == Color.BLUE);
        String hidden = h.screen();
        assertTrue(hidden, hidden.contains("#user_name \"Bob\"") && hidden.contains("#user_name \"Dan\"") && !hidden.contains("Cid"));
        run("tap user_manage_button", "tap dialog_text_back_to_friendlist");   // Bob's, the first row
        waitFor(() -> !h.screen().contains("Bob"));
        assertEquals(Color.BLUE, managedPhotoPixel(0));   // the row that showed Bob now shows Dan's photo
        run("tap user_manage_button", "tap dialog_text_back_to_friendlist");
        // Once both are returned, the hidden list shows its empty text and Bob's server status is
        // NORMAL again.
        waitFor(() -> h.screen().contains("\"" + string(R.string.LN_SETTING_FRIEND_HIDDEN_NONE) + "\""));
        assertEquals("NORMAL", friendValue(ann, bob, "friendStatusCode"));

        // Leaves the hidden list and opens blocked friends from settings; the dump must list Cid
        // and not Bob.
        String blocked = run("tap button_back", "back", "tap main_tab_setting", "tap setting_menu_cutout_friends");
        assertTrue(blocked, blocked.contains("#user_name \"Cid\"") && !blocked.contains("Bob"));
        run("tap user_manage_button", "tap dialog_text_back_to_friendlist");
        // Returning Cid sets his server status back to NORMAL.
        waitFor(() -> "NORMAL".equals(friendValue(ann, cid, "friendStatusCode")));
        run("tap button_back", "tap main_tab_userlist");
        // Both returned friends appear on the friend list again.
        waitFor(() -> h.screen().contains("#user_name \"Bob\"") && h.screen().contains("#user_name \"Cid\""));
    }

    @Test
    public void theChatConnectionComesBackWithTheNetworkAndEndsAtLogOut() throws Exception {
        logIn("ann@example.com");
        waitFor(() -> ChatXMPP.getInstance().isConnected());
        // Reads ChatXMPP's static connection field, so the test can cut that connection and watch
        // the same object come back.
        XMPPTCPConnection lost = ReflectionHelpers.getStaticField(ChatXMPP.class, "connection");
        lost.instantShutdown();   // the network went
        // The connectivity broadcast prompts the reconnect; the wait expects the same connection
        // object to authenticate again.
        h.current().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(lost::isAuthenticated);
        // A like sent after the reconnect must arrive and set Ann's local count to 1.
        bobChat.send(ann, MessageType.MESSAGE_TYPE_LIKE_IT.ordinal(), new JSONObject().put("sub_type", 0).put("isPush", "0"));
        waitFor(() -> "1".equals(DBHelper.getInstance().getUser(ann).getLikeItCount()));

        run("tap appbar_menu", "tap main_drawer_settings_btn", "tap main_drawer_logout_btn");
        // Logging out must close that connection.
        waitFor(() -> !lost.isConnected());
    }

    @Test
    public void theStaffsWarningWarnsAndTheirSuspensionStops() throws Exception {
        logIn("ann@example.com");
        // A staff status post with only a message makes the app show a warning dialog.
        form("POST", "/staff/user/" + ann + "/status", null, "msg=Please+keep+to+the+rules.");
        waitFor(() -> h.screen().contains("#dialog_warning_ok_btn"));
        run("tap dialog_warning_ok_btn");

        // With userStatus=SUSPEND as well, the app shows the suspension text.
        form("POST", "/staff/user/" + ann + "/status", null, "userStatus=SUSPEND&msg=Your+account+is+suspended.");
        waitFor(() -> h.screen().contains("\"Your account is suspended.\""));
    }
}
