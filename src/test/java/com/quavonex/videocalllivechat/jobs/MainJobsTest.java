/*
 * Robolectric tests that log a user in by e-mail and then drive the main screen through the shared
 * AppJobs helpers. `serve` starts the backend from its data file, `account` and `http` seed users
 * and relations, and `logIn` reaches the main activity. `run`, `waitFor` and `h.screen()` then act
 * on the rendered screen dump and poll it. Many tests also read what was stored behind the screen,
 * so a passing test shows both display and persistence: shared preferences through `Utils`, local
 * tables through `DBHelper`, and the server's device record through `device`. Each test calls
 * `serve` first and seeds accounts before logging in.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.videocalllivechat.Activity.LoginActivity;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.FilterItemElement;
import com.quavonex.videocalllivechat.Others.ItemContentManager;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.quavonex.videocalllivechat.host.AppJobs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The main screen's jobs, from the launcher and an e-mail log-in, against the backend replacement and the chat
 * server (no signaling server runs: the app goes on without it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainJobsTest extends AppJobs {

    /** Starts the backend replacement with its staff data, plus a notice for every locale when noticeHtml is given. */
    private void serve(String noticeHtml) throws Exception {
        // Without a notice the default data file is served as is; a changed copy is written only
        // when `noticeHtml` is given, so the shared default file is never modified.
        Path data = Paths.get(StubServer.DEFAULT_DATA);
        if (noticeHtml != null) {
            // The whole file is read as UTF-8 JSON and must hold a top-level "notices" array,
            // otherwise `getJSONArray` throws and the test fails before the server starts.
            JSONObject d = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
            // The notice is appended, so any notices already in the data stay in place alongside
            // it.
            d.getJSONArray("notices").put(new JSONObject().put("localeCode", "default").put("html", noticeHtml));
            // A fresh temporary file is created on each call, so tests that add notices do not
            // share one.
            data = Files.createTempFile("data", ".json");
            Files.write(data, d.toString().getBytes(StandardCharsets.UTF_8));
        }
        serveData(data);
    }

    /** The device the server holds for that member (push token and phone), or null. */
    private JSONObject device(String number) {
        // Any failure, such as an error status or a body that is not JSON, becomes null, which
        // lets callers poll with `waitFor(() -> device(x) != null)` until registration lands.
        try {
            return new JSONObject(http("GET", "/api/user/" + number + "/device", null));
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void startUpSyncFillsTheMainScreenAndRegistersTheDevice() throws Exception {
        serve(null);
        String ann = account("ann@example.com", "Ann");
        String bob = account("bob@example.com", "Bob");
        // The friendship exists before log-in, so the start-up friend sync is what brings Bob onto
        // the user list checked below.
        http("POST", "/api/user/" + bob + "/friend/" + ann + "/request", "regType=FORCE_ACCEPT");
        // The balance is set on the server's account object before log-in, so the value 7 can only
        // reach the preference through the start-up token sync.
        server.backend().account(ann).tokenBalances = 7;

        logIn("ann@example.com");

        Activity main = h.current();
        String screen = h.screen();
        // The screen dump is the assertion message, so a failure prints what was on screen.
        assertFalse(screen, screen.contains("LoadingDialog"));   // round 1 done although no chat server answers
        assertTrue(screen, screen.contains("#preview_profile_name \"Ann\""));
        assertEquals(7, Utils.getSharedPrefInt(main.getString(R.string.pref_remain_token)));
        run("tap main_tab_userlist");
        waitFor(() -> h.screen().contains("#user_name \"Bob\""));
        // `run` returns the dump after its steps; here it serves as the message, while the
        // condition reads the screen again.
        assertTrue(run("tap main_tab_callpager", "tap btn_region_filter"), h.screen().contains("\"Europe\""));
        assertTrue(Utils.getSharedPrefString("ServerInfo").contains("/signal"));
        assertTrue(Utils.getSharedPrefString(main.getString(R.string.pref_token_cost)).contains("P003"));
        assertEquals("scam,spam", Utils.getSharedPrefString(main.getString(R.string.pref_prohibited_words)));
        assertTrue(DataCash.getInstance().isDataInserted("uuid"));   // the app-use record the server opened
        // `containsAll` allows extra sync keys, but each of the four named categories must have a
        // recorded date.
        assertTrue(DBHelper.getInstance().getAllSyncDate().keySet().containsAll(Arrays.asList("SERVER", "TOKEN_INFO", "FRIEND", "MY_INFO")));
        // Device registration runs in the background after log-in, so the test polls before
        // reading the record.
        waitFor(() -> device(ann) != null);
        assertEquals("ANDROID", device(ann).optString("osType"));   // saved although Firebase gives no push token here
    }

    @Test
    public void tabsAndTheDrawerShowMyPhotoNameCoinsAndLikes() throws Exception {
        serve(null);
        String ann = account("ann@example.com", "Ann");
        String bob = account("bob@example.com", "Bob");
        // A single like from Bob is what makes the drawer's like count read "1" further down.
        http("POST", "/api/user/" + bob + "/likeIt/" + ann, null);
        // The drawer check below expects this photo's top-left pixel to be red, which tells it
        // apart from the default picture.
        photo(ann);
        server.backend().account(ann).tokenBalances = 7;
        logIn("ann@example.com");

        assertFalse(h.screen().contains("#main_top_tab_friend"));   // the top tabs belong to another flavour
        assertTrue(run("tap main_tab_setting").contains("#setting_menu_logout"));
        assertTrue(run("back").contains("#btn_region_filter"));   // back on another tab turns to the call page
        String history = run("tap main_tab_historylist");
        assertTrue(history, history.contains("No call history yet"));
        // An empty history tab must show only the empty-state text and no report button from a
        // list row.
        assertFalse(history, history.contains("#history_report_btn"));   // the empty state stands in place of the list
        assertTrue(run("tap main_tab_chatlist").contains("No messages yet"));
        waitFor(() -> DBHelper.getInstance().getUserThumbImg(ann) != null);   // my photo came down at the start
        String drawer = run("tap main_tab_callpager", "tap appbar_menu");
        assertTrue(drawer, drawer.contains("#main_drawer_name_tv \"Ann\""));
        assertTrue(drawer, drawer.contains("#main_drawer_coin_tv \"7\""));
        assertTrue(drawer, drawer.contains("#main_drawer_like_tv \"1\""));
        // The cast assumes the image view holds a `BitmapDrawable`; any other drawable would end
        // the test with a `ClassCastException`.
        Drawable mine = ((ImageView) h.current().findViewById(R.id.main_drawer_my_image)).getDrawable();
        assertEquals(Color.RED, ((BitmapDrawable) mine).getBitmap().getPixel(0, 0));   // my photo, not the default picture
        assertFalse(run("back").contains("#main_drawer_coin_tv"));   // back closes the drawer
    }

    @Test
    public void theFilterListAndItsThumbnailsAreReadyAfterLogIn() throws Exception {
        serve(null);
        account("ann@example.com", "Ann");
        logIn("ann@example.com");

        RecyclerView filters = h.current().findViewById(R.id.test_wizard_view);
        // The adapter count is compared with the fixed number 18.
        assertEquals(18, filters.getAdapter().getItemCount());   // every title that convertFilterNameToType knows
        for (FilterItemElement f : ItemContentManager.getInstance().getFilterList()) {
            assertNotNull(f.getTitle(), ItemContentManager.getInstance().getFilterTitle(f.getItemId()));
            // Each filter must have its thumbnail at FILTER_DIR/THUMBNAIL/<itemId>.png; the item
            // id is the failure message, so a miss names the filter.
            assertTrue(f.getItemId(), new File(ItemContentManager.FILTER_DIR, "THUMBNAIL/" + f.getItemId() + ".png").isFile());
        }
    }

    @Test
    public void noticeShowsAtEachStartUntilItIsPutOffTillTomorrow() throws Exception {
        serve("<h1>Maintenance</h1><p>Tonight from 2 to 3.</p>");
        account("ann@example.com", "Ann");
        logIn("ann@example.com");
        // The dump shows the notice text with its tags dropped and the heading and paragraph
        // joined by a space.
        waitFor(() -> h.screen().contains("page: \"Maintenance Tonight from 2 to 3.\""));

        // Closing without ticking the option sets no skip date, so the restart shows the notice
        // again.
        run("tap notice_close", "restart");   // closed without the tick: it comes again
        waitFor(() -> h.screen().contains("NoticeDialog"));

        // The tick is set before closing; that is what stores the skip date.
        run("tap notice_visible_option", "tap notice_close", "restart");
        waitFor(() -> h.current() instanceof MainActivity && !h.screen().contains("LoadingDialog"));
        // The pause gives the notice time to appear if it were going to, so the assertion that
        // follows cannot pass merely by checking too early.
        run("wait 1000");
        assertFalse(h.screen(), h.screen().contains("NoticeDialog"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The expected date is tomorrow as yyyy-MM-dd; `Calendar.add` rolls over month and year,
        // so a run on the 31st expects the 1st of the next month.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), Utils.getSharedPrefString("pref_ignore_notice_date"));
    }

    @Test
    public void backOnTheCallPageAsksToExitAndTheExitScreenSendsTheAppAway() throws Exception {
        serve(null);
        account("ann@example.com", "Ann");
        logIn("ann@example.com");

        // Back on the call page asks before leaving, unlike back on the other tabs, which only
        // returns to the call page.
        assertTrue(run("back").contains("\"Exit the app?\""));
        assertFalse(run("tap no").contains("Exit the app?"));
        String exit = run("back", "tap yes");
        assertTrue(exit, exit.startsWith("== ExitActivity   [stack: MainActivity > ExitActivity]"));
        assertTrue(exit.contains("\"Thank you for using the app.\""));
        // The exit button puts the app in the background rather than finishing it, so MainActivity
        // is still on the stack.
        assertTrue(run("tap exutbtn").startsWith("== the home screen (the app is in the background)   [stack: MainActivity]"));
        assertFalse(h.current().isFinishing());   // the main screen stays for when the app comes back
    }

    @Test
    public void notificationAndBlurSwitchesInTheDrawerAndInSettingsAreKept() throws Exception {
        serve(null);
        account("ann@example.com", "Ann");
        logIn("ann@example.com");

        String drawer = run("tap appbar_menu", "tap main_drawer_settings_btn");
        // In the dump "[x]" marks a checked switch and "[ ]" an unchecked one, so notifications
        // start on and blur starts off.
        assertTrue(drawer, drawer.contains("#main_drawer_all_alarm_switch \"Notifications\" [x]"));
        assertTrue(drawer.contains("#main_drawer_blurry_option_switch \"Blur partner video\" [ ]"));
        run("tap main_drawer_all_alarm_switch", "tap main_drawer_blurry_option_switch", "back");
        assertTrue(Utils.getSharedPrefBoolean("pref_all_ignore_alarm"));   // notifications off is stored as "ignore"
        // The settings tab reflects the blur change just made in the drawer, so both screens read
        // one stored value.
        assertTrue(run("tap main_tab_setting").contains("#setting_menu_blurry_option_switch \"Blur the partner video at first\" [x]"));

        // The restart shows that the values persist beyond the running activity.
        run("restart");
        waitFor(() -> h.current() instanceof MainActivity && !h.screen().contains("LoadingDialog"));
        String settings = run("tap main_tab_setting");
        assertTrue(settings, settings.contains("#setting_menu_switch_all_alarm \"Alarms\" [ ]"));
        assertTrue(settings.contains("#setting_menu_blurry_option_switch \"Blur the partner video at first\" [x]"));
        // Toggling both back from settings and then opening the drawer after a restart covers the
        // other direction: settings writes, the drawer reads.
        run("tap setting_menu_switch_all_alarm", "tap setting_menu_blurry_option_switch", "restart");
        waitFor(() -> h.current() instanceof MainActivity && !h.screen().contains("LoadingDialog"));
        drawer = run("tap appbar_menu", "tap main_drawer_settings_btn");
        assertTrue(drawer, drawer.contains("#main_drawer_all_alarm_switch \"Notifications\" [x]"));
        assertTrue(drawer.contains("#main_drawer_blurry_option_switch \"Blur partner video\" [ ]"));
    }

    @Test
    public void deleteAllCallHistoryEmptiesTheHistoryTab() throws Exception {
        serve(null);
        account("ann@example.com", "Ann");
        String bob = account("bob@example.com", "Bob");
        logIn("ann@example.com");
        // This gives the history one entry with Bob, which is then checked on the history tab.
        matched(bob);
        assertTrue(run("tap main_tab_historylist").contains("#history_user_name \"Bob\""));

        String ask = run("tap main_tab_callpager", "tap appbar_menu", "tap main_drawer_settings_btn", "tap main_drawer_remove_history_btn");
        assertTrue(ask, ask.contains("\"Delete all call history?\""));
        // `android:button1` is the dialog's positive button, so this confirms the deletion.
        String history = run("tap android:button1", "back", "tap main_tab_historylist");
        // `log()` collects toasts, which do not stay on screen long enough to be read from the
        // dump.
        assertTrue(log().contains("toast: \"Call history deleted.\""));
        assertTrue(history, history.contains("\"No call history yet\""));
        assertFalse(history.contains("Bob"));
        // Deletion is checked in the local table as well, not only in the tab's display.
        assertTrue(DBHelper.getInstance().getAllHistoryUserList().isEmpty());
    }

    @Test
    public void logOutFromTheDrawerAndFromSettingsReturnsToTheLogInScreen() throws Exception {
        serve(null);
        String ann = account("ann@example.com", "Ann");
        logIn("ann@example.com");

        run("tap appbar_menu", "tap main_drawer_settings_btn", "tap main_drawer_logout_btn");
        assertTrue(h.current() instanceof LoginActivity);
        assertTrue(h.screen().contains("#email_join_btn"));
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin"));
        // Log-out also clears the local user table, not just the auto-login flag.
        assertNull(DBHelper.getInstance().getUser(ann));   // the local tables went with the log-out

        // A second log-in tests the other route, from the settings tab.
        logIn("ann@example.com");
        // Waiting for registration first means the token check below reads a record that really
        // existed and was then cleared.
        waitFor(() -> device(ann) != null);
        run("tap main_tab_setting", "tap setting_menu_logout");
        waitFor(() -> h.current() instanceof LoginActivity);
        // With null as the default, a missing field fails the comparison, so the server must have
        // stored an empty token.
        assertEquals("", device(ann).optString("deviceToken", null));   // no push goes to this phone any more
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin"));
    }

    @Test
    public void logOutInSettingsWithoutTheServerStaysOnTheMainScreen() throws Exception {
        serve(null);
        account("ann@example.com", "Ann");
        logIn("ann@example.com");

        // Once the server is stopped the log-out request cannot succeed, so the app has to report
        // the failure and stay where it is.
        server.stop();
        run("tap main_tab_setting", "tap setting_menu_logout");
        waitFor(() -> log().contains("toast: \"Something went wrong. Please try again.\""));
        assertTrue(h.current() instanceof MainActivity);
        // The loading dialog must be dismissed on failure, or the main screen would stay blocked.
        assertFalse(h.screen().contains("LoadingDialog"));
    }
}
