/*
 * Drives the app end to end through the profile screens against a backend started by serve(), and
 * checks the results on two sides: what the app shows or logs, and what the backend then stores.
 * Each test makes its accounts, logs in, and issues host commands such as tap, type, hold, pick,
 * answer and back through run. The app's work is asynchronous, so waitFor blocks until the current
 * activity or the screen dump reaches the expected state. Stored results are read back with direct
 * HTTP calls: the user name, the host's video list, the profile image, and a friend's sync.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebView;

import com.quavonex.videocalllivechat.Activity.main.ChangeNameDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.DirectCallActivity;
import com.quavonex.videocalllivechat.Activity.main.MyProfileDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.RecommendVideoActivity;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.host.AppJobs;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** My profile: my ID to the clipboard, my nickname, my photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileJobsTest extends AppJobs {
    /**
     * The id that account returns for the logged-in user; it goes into backend paths such as
     * /api/user/{id}, and the clipboard is expected to hold exactly this text.
     */
    private String ann;

    /**
     * serve() runs before every test, ahead of any account, form or http call that a test makes
     * against the backend.
     */
    @Before
    public void anAccount() throws Exception {
        serve();
    }

    /**
     * Builds the log line the host writes for a toast, resolving the message from the current
     * activity's resources the same way the app does; a string "Copied" would give toast:
     * "Copied".
     */
    private String toast(int id) {
        return "toast: \"" + h.current().getString(id) + "\"";
    }

    @Test
    public void myIdIsCopiedAndMyNicknameChangedUnlessItHasAProhibitedWord() throws Exception {
        ann = account("ann@example.com", "Ann");
        logIn("ann@example.com");
        // Opening the profile is asynchronous, so the test waits for the dialog activity before
        // acting on its views.
        run("tap my_profile_container");
        waitFor(() -> h.current() instanceof MyProfileDialogActivity);
        // A long press copies the id, and the log quotes the clipboard content, so the whole id
        // must match.
        run("hold my_id_container");
        assertTrue(log(), log().contains("clipboard: \"" + ann + "\""));
        assertTrue(log().contains(toast(R.string.LN_FRIEND_COPY_CLIPBOARD)));

        // The first name contains a word the app rejects, so confirm only shows the
        // improper-nickname toast, and the name dialog stays open for the second try.
        run("tap profile_name_container", "type edit_name Spam King", "tap change_name_title_confirm");
        assertTrue(log().contains(toast(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER)));
        run("type edit_name Annie", "tap change_name_title_confirm");
        // The wait needs two things: the profile dialog back in front, and its name view showing
        // the new name.
        waitFor(() -> h.current() instanceof MyProfileDialogActivity && h.screen().contains("#profile_user_name \"Annie\""));
        // Checks that the backend kept the change, not only the screen.
        assertEquals("Annie", new JSONObject(http("GET", "/api/user/" + ann, null)).getString("userName"));
    }

    @Test
    public void aNewAccountWithoutANameOpensTheNicknameScreen() throws Exception {
        // The account is posted directly as a form with no name field, unlike account(), so the
        // profile starts without a nickname.
        form("POST", "/api/user", token, "email=ann@example.com&password=pass12&birthYear=1990&genderCode=F&countryCode=US&languageCode=en&timezone=UTC");
        logIn("ann@example.com");
        run("tap my_profile_container");
        waitFor(() -> h.current() instanceof MyProfileDialogActivity);
        run("tap profile_name_container");
        assertTrue(h.screen(), h.current() instanceof ChangeNameDialogActivity);
        assertFalse(log(), log().contains("error: "));   // its start ran to the end
        assertFalse(h.screen(), h.screen().contains("#clear_text"));
        run("type edit_name Ann");
        assertTrue(h.screen(), h.screen().contains("#clear_text"));   // the first letters show the clear button
    }

    @Test
    public void aHostSeesTheIncomePageAndUploadsWatchesAndDeletesAVideo() throws Exception {
        String host = account("host1@example.com", "Hana");   // data.json makes this e-mail a host
        logIn("host1@example.com");
        run("tap my_profile_container");
        waitFor(() -> h.current() instanceof MyProfileDialogActivity);
        // The income page is loaded into the WebView as HTML data; the shadow records the last
        // loadDataWithBaseURL call, which stays null until the page is built.
        run("tap btn_my_graph");
        WebView page = h.current().findViewById(R.id.my_graph_webView);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Income of " + host));
        run("tap my_graph_done_btn");

        String none = h.current().getString(R.string.LN_VIDEO_NOT_UPLOADED);
        // run returns its output, so the not-uploaded message can be checked directly in it.
        assertTrue(run("tap btn_show_video").contains(none));   // no video yet: nothing to watch
        run("back");
        File video = File.createTempFile("clip", ".mp4");
        // A file of 2048 zero bytes is enough for the upload, since its content is not inspected.
        Files.write(video.toPath(), new byte[2048]);
        String uploaded = h.current().getString(R.string.LN_VIDEO_UPLOAD_SUCCESS);
        // Two videos are uploaded so that one can be deleted: the delete button hides once only
        // one is left.
        for (int i = 0; i < 2; i++) {
            // Each round taps upload, confirms the dialog, and answers the file chooser with the
            // temp file's path.
            run("tap btn_upload_video", "tap dialog_confirm", "answer " + video);
            waitFor(() -> h.screen().contains(uploaded));
            run("back");
        }
        assertEquals(2, new JSONObject(http("GET", "/api/recommendVideo/" + host + "/myInfo", null)).getJSONArray("fileList").length());

        run("tap btn_show_video");
        waitFor(() -> h.current() instanceof RecommendVideoActivity && h.screen().contains("#video_delete_btn"));
        // The dialog's positive button confirms the delete, which leaves one video, so the count
        // read back goes from 2 to 1.
        run("tap video_delete_btn", "tap android:button1");
        waitFor(() -> !h.screen().contains("#video_delete_btn"));   // the last one can't be deleted
        assertEquals(1, new JSONObject(http("GET", "/api/recommendVideo/" + host + "/myInfo", null)).getJSONArray("fileList").length());
    }

    @Test
    public void aManSeesTheHostsVideosReportsOneAndCallsTheOther() throws Exception {
        String[] hosts = new String[2];
        for (int i = 0; i < 2; i++) {
            hosts[i] = account("host" + (i + 1) + "@example.com", i == 0 ? "Hana" : "Iris");   // data.json's hosts
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Each host uploads directly as a multipart body: the XyZ boundary opens one part
            // named videoFile, 1024 zero bytes form its content, and --XyZ-- closes the body.
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"videoFile\"; filename=\"v.mp4\"\r\n"
                    + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(new byte[1024]);
            body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
            send("POST", "/api/recommendVideo/" + hosts[i], token, "multipart/form-data; boundary=XyZ", body.toByteArray());
        }
        String andy = account("andy@example.com", "Andy");   // a man (the test accounts are "M")
        server.backend().account(andy).tokenBalances = 50;   // test-only access: coins as if bought
        logIn("andy@example.com");
        waitFor(() -> DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING) != null);   // the start-up sync's
        run("home", "open");   // the list of hosts is asked when the app comes back (and at the keep-alive)
        waitFor(() -> h.screen().contains("#btn_recommend_video"));
        run("tap btn_recommend_video");
        waitFor(() -> h.current() instanceof RecommendVideoActivity && h.screen().contains("#video_report_btn"));
        // The deck may open on either host, so the name on screen decides which one is reported
        // and must later be missing.
        String first = h.screen().contains("#video_user_name \"Hana\"") ? "Hana" : "Iris";
        // Reporting with the chat reason and confirming closes the screen, which the next wait
        // relies on.
        run("tap video_report_btn", "tap report_reason_chat", "tap android:button1");
        waitFor(() -> !(h.current() instanceof RecommendVideoActivity));   // the host is reported: the screen closes

        run("tap btn_recommend_video");
        waitFor(() -> h.current() instanceof RecommendVideoActivity && h.screen().contains("#video_call_btn"));
        assertFalse(h.screen(), h.screen().contains("\"" + first + "\""));   // the reported host is hidden
        // The expected text is the cost message formatted with "20"; tapping call must print it
        // before the positive button starts the direct call.
        String price = String.format(h.current().getString(R.string.LN_DIRECTCALL_COST_BALANCE), "20");
        assertTrue(run("tap video_call_btn").contains(price));
        run("tap android:button1");
        waitFor(() -> h.current() instanceof DirectCallActivity);
    }

    @Test
    public void myPhotoIsJudgedCroppedAndUploadedAndAFriendsNewPhotoComesWithTheSync() throws Exception {
        ann = account("ann@example.com", "Ann");
        String bob = account("bob@example.com", "Bob");
        http("POST", "/api/user/" + ann + "/friend/" + bob + "/request", "regType=FORCE_ACCEPT");
        logIn("ann@example.com");
        run("tap my_profile_container");
        waitFor(() -> h.current() instanceof MyProfileDialogActivity);
        run("tap my_profile_change_img", "pick item_container 1", "answer " + galleryPhoto());   // the album, a blue photo
        waitFor(() -> h.current() instanceof UCropActivity && h.screen().contains("#menu_crop"));   // judged fit
        run("tap menu_crop");
        waitFor(() -> h.current() instanceof MyProfileDialogActivity && h.screen().contains("#my_profile_img"));
        // The image is fetched the way a friend's app gets it; equal width and height show the
        // crop ran, and a centre pixel with blue above 200 shows it is the picked photo.
        byte[] image = fetch("GET", "/api/user/" + ann + "/profile/image", token, null, null);   // as a friend's app downloads it
        Bitmap uploaded = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(uploaded.getWidth(), uploaded.getHeight());   // cropped square
        assertTrue(Color.blue(uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2)) > 200);
        // Ann's id must appear in what Bob's app syncs.
        assertTrue(http("GET", "/api/user/" + bob + "/friend/sync", null).contains(ann));   // what Bob's app syncs

        // After Bob's photo changes on the backend, the chat list tab triggers the sync, and the
        // thumbnail stored in DBHelper is expected to be red at pixel (8, 8).
        photo(bob);   // Bob's app changes his
        run("back", "tap main_tab_chatlist");   // the tab asks for the changes
        waitFor(() -> DBHelper.getInstance().getUserThumbImg(bob) != null);
        byte[] thumb = DBHelper.getInstance().getUserThumbImg(bob);
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getPixel(8, 8));
    }
}
