/*
 * Runs one random-match history scenario: creates three accounts, gives Bob two earlier likes from
 * Cid, then matches Ann with Bob so he appears on her History tab. From that row the test opens
 * his profile, likes him, reports him and deletes the entry. Each step is checked against Bob's
 * chat messages, the local database, the app's cached report list or the server's stored reports.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavonex.videocalllivechat.Activity.main.UserProfileDialogActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants.MessageType;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.host.AppJobs;
import com.quavonex.videocalllivechat.host.ChatPeer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The History tab after random matches: each partner, their profile, like, report and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryJobsTest extends AppJobs {

    @Test
    public void aPartnerIsShownOpenedLikedReportedAndDeleted() throws Exception {
        serve();
        account("ann@example.com", "Ann");
        String bob = account("bob@example.com", "Bob");
        String cid = account("cid@example.com", "Cid");
        http("POST", "/api/user/" + cid + "/likeIt/" + bob, null);   // Bob has two likes from before
        http("POST", "/api/user/" + cid + "/likeIt/" + bob, null);
        try (ChatPeer bobChat = new ChatPeer(bob, "bob")) {
            logIn("ann@example.com");
            matched(bob);
            assertTrue(run("tap main_tab_historylist").contains("#history_user_name \"Bob\""));
            run("tap history_image_container");
            waitFor(() -> h.current() instanceof UserProfileDialogActivity && h.screen().contains("#profile_user_name \"Bob\""));
            run("tap user_profile_dismiss");

            run("tap history_like_btn");
            until(() -> bobChat.next(MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()));   // Bob is told
            // The two earlier likes plus Ann's make 3 in the local record of Bob.
            waitFor(() -> "3".equals(DBHelper.getInstance().getUser(bob).getLikeItCount()));

            run("tap history_report_btn", "tap report_reason_chat");
            assertTrue(log().contains("toast: \"" + h.current().getString(R.string.LN_CALL_REPORT_RESULT) + "\""));
            // The cached report list is a map keyed by user id, and Bob's id must be in it after
            // the report.
            waitFor(() -> ((Map<?, ?>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST)).containsKey(bob));
            // Reads the server's stored reports by reflection.
            List<?> reports = ReflectionHelpers.getField(server.backend(), "reports");
            // Half a second more lets any second report arrive before the count is checked.
            run("wait 500");
            assertEquals(1, reports.size());   // the reason tapped alone, no improper-video report beside it
            assertEquals("VERBAL_ABUSE", ReflectionHelpers.getField(reports.get(0), "reportCode"));

            String asked = run("tap history_delete_btn");
            assertTrue(asked, asked.contains(h.current().getString(R.string.LN_MATCH_DELETE_QUESTION)));
            // Confirming the delete leaves the tab showing its empty text and no history users in
            // the local database.
            String empty = run("tap android:button1");
            assertTrue(empty, empty.contains("\"No call history yet\""));
            assertEquals(0, DBHelper.getInstance().getAllHistoryUserList().size());
            run("tap history_like_btn");   // still on screen with no entry left
            // No error line may appear in the app log after that tap.
            assertFalse(log(), log().contains("error: "));
        }
    }
}
