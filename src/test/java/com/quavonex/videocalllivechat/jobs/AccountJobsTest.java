/*
 * Drives the app's account screens through AppHost command lines against a freshly served backend
 * and checks the text the host prints. Each test starts the backend and the host in setUp. run
 * notes how long the printed buffer is before it sends its lines and returns only what was added
 * after that. until keeps sending "wait 100" until a given text shows up, so a backend reply has
 * time to arrive. assertFront and toast turn the front activity and resource strings into values a
 * test can compare. The tests cover permissions, sign-up, log-in, a suspended account, password
 * mail and the terms pages.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quavonex.videocalllivechat.Activity.LoginActivity;
import com.quavonex.videocalllivechat.Activity.LoginWebViewActivity;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Activity.SplashActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.host.AppHost;
import com.quavonex.videocalllivechat.host.WithBackend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The account jobs, typed into the app from its launcher as a person would, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest extends WithBackend {
    /**
     * Holds everything the host prints. run and until read from an offset into it, so output from
     * earlier steps never reaches a later check.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private AppHost h;

    @Before
    public void setUp() throws Exception {
        // serve starts the chat server if needed, starts the backend and sets vcl.server, so it
        // has to come before the host starts the app.
        serve();
        // The host writes UTF-8, the same encoding printedSince uses to decode the buffer.
        h = AppHost.start(new PrintStream(printed, true, "UTF-8"));
    }

    /** Runs the command lines and gives what they printed. */
    private String run(String... lines) {
        // The buffer length before these lines is the point where the returned text begins.
        int from = printed.size();
        for (String line : lines) h.command(line);
        return printedSince(from);
    }

    /** Runs the command lines, then waits (the app's clock and real time, for the backend's replies) until the text is printed; gives all printed. */
    private String until(String shown, String... lines) {
        int from = printed.size();
        run(lines);
        // The first check runs before any wait, so text the lines already printed returns at once.
        // After 100 rounds of 100 (10000 of app time) it gives up without failing, and the
        // caller's assertion then shows what was printed.
        for (int i = 0; i < 100 && !printedSince(from).contains(shown); i++) run("wait 100");
        return printedSince(from);
    }

    private String printedSince(int from) {
        // Decodes the whole buffer on every call, then drops everything before from.
        return new String(printed.toByteArray(), StandardCharsets.UTF_8).substring(from);
    }

    /** The line the host prints for a toast of that string. */
    private static String toast(int id) {
        // The text is resolved through the running application, so the expected line follows the
        // current resources, in the form toast: "text".
        return "toast: \"" + RuntimeEnvironment.getApplication().getString(id) + "\"";
    }

    /** The activity in front; on a failure the message is what was printed (or the screen). */
    private void assertFront(Class<? extends Activity> expected, String out) {
        // Compares classes, with null standing for no activity in front, as after the app closes.
        // The out text becomes the failure message.
        assertEquals(out, expected, h.current() == null ? null : h.current().getClass());
    }

    /** The login screen: permissions granted on the splash, the access token fetched. */
    private void toLogin() {
        // grant answers the permission request. The email join button appearing in the output is
        // taken as the sign that the login screen is up.
        String out = until("#email_join_btn", "grant");
        assertTrue(out, out.contains("#email_join_btn"));
    }

    /** An account someone made earlier on another device. */
    private void existingAccount(String email, String password) throws Exception {
        // Creates the account through the backend with a fresh client token, without the app.
        // Birth year, gender and country are fixed.
        form("POST", "/api/user", accessToken(), "email=" + email + "&password=" + password + "&birthYear=1990&genderCode=M&countryCode=US");
    }

    @Test
    public void deniedPermissionsToastOpenTheSettingsAndCloseTheApp() {
        // Before any command, the splash is in front.
        assertFront(SplashActivity.class, h.screen());
        String out = run("deny");
        assertTrue(out, out.contains("permissions RECORD_AUDIO, CAMERA, READ_EXTERNAL_STORAGE, READ_PHONE_STATE: denied"));
        assertTrue(out, out.contains(toast(R.string.LN_LOGIN_DENY_AUTHORITY)));
        // The system settings screen is reported by the host but not opened, and afterwards no
        // activity is left.
        assertTrue(out, out.contains("app started an outside screen (not followed): Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS"));
        assertNull(h.current());
    }

    @Test
    public void theStartReadsTheAdSettingsAndToastsNothing() {
        String out = until("#email_join_btn", "grant");
        // The banner setting can arrive after the login screen shows, so it is polled for up to 50
        // more waits of 100.
        for (int i = 0; i < 50 && SplashActivity.appPreferance.getAdmob_Banner() == null; i++) out += run("wait 100");
        assertEquals("stand-in-Admob_Banner", SplashActivity.appPreferance.getAdmob_Banner());
        assertFalse(out, out.contains("toast:"));
    }

    @Test
    public void tokenFetchFailureToastsAndClosesTheLogInScreen() {
        // The backend is stopped before permissions are granted, so the token fetch fails once the
        // login screen starts.
        server.stop();
        String out = until("the app has closed", "grant");
        assertTrue(out, out.contains("started LoginActivity"));
        assertTrue(out, out.contains(toast(R.string.LN_RETRY)));
        assertNull(h.screen(), h.current());
    }

    @Test
    public void signUpChecksTheFormThenShowsTheGuideThenMain() {
        toLogin();
        // The birth year is still empty, so the missing year is the first check that fails.
        String out = run("tap email_join_btn", "tap sign_switch", "type login_email ann@example", "type login_pwd pass1", "tap btn_sign_up");
        assertTrue(out, out.contains(toast(R.string.LN_LOGIN_BIRTH_NO_YEAR)));
        // Year and gender are now set, and the incomplete address ann@example draws the
        // LN_LOGIN_INFO_CORRECT toast.
        out = run("tap join_birth", "pick 22", "tap radio_gender_female", "tap btn_sign_up");
        assertTrue(out, out.contains(toast(R.string.LN_LOGIN_INFO_CORRECT)));
        out = until(toast(R.string.LN_LOGIN_INFO_EXIST), "type login_email stopped@example.com", "tap btn_sign_up");
        assertTrue(out, out.contains(toast(R.string.LN_LOGIN_INFO_EXIST)));
        // abc is three characters long, one short of the four the rule needs.
        out = run("type login_email ann@example.com", "type login_pwd abc", "tap btn_sign_up");
        assertTrue(out, out.contains("toast: \"The password must be 4 to 12 characters.\""));   // the rule checkRegistValue applies

        // Sign-up success is recognised by the guide's first step text. LoginActivity stays in
        // front.
        String guide = "#guide_text \"" + h.current().getString(R.string.LN_GUIDE_STEP1);
        out = until(guide, "type login_pwd pass1", "tap btn_sign_up");
        assertTrue(out, out.contains(guide));
        assertFront(LoginActivity.class, h.screen());
        // Two arrow taps, each followed by a second of app time, reach the third step.
        out = run("tap navigator_right_arrow", "wait 1000", "tap navigator_right_arrow", "wait 1000");
        assertTrue(out, out.contains("#guide_text \"" + h.current().getString(R.string.LN_GUIDE_STEP3)));
        out = run("tap start_argo_text");
        assertFront(MainActivity.class, out);
    }

    @Test
    public void logInTellsAWrongPasswordThenEntersAndLogsInByItselfAtTheNextStart() throws Exception {
        existingAccount("bob@example.com", "right1");
        toLogin();
        // A wrong password draws the same toast as an invalid form, and the login screen stays.
        String out = until(toast(R.string.LN_LOGIN_INFO_CORRECT), "tap email_join_btn", "type login_email bob@example.com", "type login_pwd wrong1", "tap btn_login");
        assertTrue(out, out.contains(toast(R.string.LN_LOGIN_INFO_CORRECT)));
        assertFront(LoginActivity.class, h.screen());
        out = until("started MainActivity", "type login_pwd right1", "tap btn_login");
        assertFront(MainActivity.class, out);

        // After restart, the stored login leads straight to MainActivity, and no email field is
        // printed on the way.
        out = until("started MainActivity", "restart");
        assertFront(MainActivity.class, out);
        assertFalse(out, out.contains("#login_email"));
    }

    @Test
    public void aSuspendedAccountGetsItsDialogAndTheAppCloses() {
        toLogin();
        // The message sits in the system alert's android:message view. button1 is its positive
        // button.
        String dialog = "#android:message \"" + h.current().getString(R.string.LN_FRIEND_STOP_USER) + "\"";
        String out = until(dialog, "tap email_join_btn", "type login_email stopped@example.com", "type login_pwd stop1", "tap btn_login");
        assertTrue(out, out.contains(dialog));
        run("tap android:button1");
        assertNull(h.current());
    }

    @Test
    public void forgotPasswordSendsTheMailOrTellsAnUnknownAddress() throws Exception {
        existingAccount("bob@example.com", "right1");
        toLogin();
        // With a known address, the sent-mail dialog shows without waiting for the backend and
        // without a toast.
        String out = run("tap email_join_btn", "type login_email bob@example.com", "tap find_pwd");
        assertTrue(out, out.contains("#dialog_content \"" + h.current().getString(R.string.LN_LOGIN_SEND_EMAIL) + "\""));
        assertFalse(out, out.contains("toast:"));
        // The dialog is confirmed first. Then an unknown address draws the LN_LOGIN_INFO_CORRECT
        // toast once the backend replies.
        out = until(toast(R.string.LN_LOGIN_INFO_CORRECT), "tap dialog_confirm", "type login_email nobody@example.com", "tap find_pwd");
        assertTrue(out, out.contains(toast(R.string.LN_LOGIN_INFO_CORRECT)));
    }

    @Test
    public void termsAndPrivacyOpenInAWebPage() {
        toLogin();
        // Each link opens LoginWebViewActivity, and the screen dump contains the URL it loads.
        run("tap terms_text");
        assertFront(LoginWebViewActivity.class, h.screen());
        assertTrue(h.screen(), h.screen().contains(ArgoConstants.TERMS_SERVICE_URL));
        run("back", "tap policy_text");
        assertFront(LoginWebViewActivity.class, h.screen());
        assertTrue(h.screen(), h.screen().contains(ArgoConstants.PRIVACY_POLICY_URL));
    }
}
