/*
 * Runs the launcher's account checks end to end, with each test starting its own backend and app
 * through start, because the tests need different backend data or a SIM country. start copies the
 * default data file, overrides the given keys, serves the result, sets the vcl.sim property and
 * starts AppHost; noSim clears the property after each test. The tests cover Google sign-in and
 * signing in again, Korean phone certification with wrong, expired and over-limit codes, and the
 * forced and optional update dialogs. SMS codes are read straight from the backend.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavonex.videocalllivechat.Activity.CertifyPhoneActivity;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.host.AppHost;
import com.quavonex.videocalllivechat.host.AppJobs;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The account checks from the launcher: Google sign-in (the host's signin answers for Google), phone
 * certification on a Korean SIM (the backend replacement's SMS stand-in), and the update prompts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInChecksJobsTest extends AppJobs {
    /**
     * The number that sendCode types, without its dashes; the backend looks up sent codes by it.
     */
    private static final String PHONE = "01012345678";

    /** Starts the servers with the staff data changed as given ("key=JSON value"), then the app, on a SIM from that country (or none). */
    private void start(String sim, String... data) throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_DATA)), StandardCharsets.UTF_8));
        // Each pair is split at its first '=' only, so a value may contain '='; wrapping the value
        // as {"v": ...} lets JSONObject parse any JSON value, so storeVersion="2.4.0" stores the
        // string 2.4.0 and certifyPhone={...} stores an object.
        for (String kv : data) d.put(kv.split("=", 2)[0], new JSONObject("{\"v\":" + kv.split("=", 2)[1] + "}").get("v"));
        Path file = Files.createTempFile("data", ".json");
        Files.write(file, d.toString().getBytes(StandardCharsets.UTF_8));
        // The changed copy goes to a temp file, and the backend serves that copy.
        serveData(file);
        // Set before AppHost.start so the property is already present when the app starts; with
        // null it stays unset.
        if (sim != null) System.setProperty("vcl.sim", sim);
        // The host writes into log, which the tests search; autoflush keeps it up to date after
        // each line.
        h = AppHost.start(new PrintStream(log, true));
        run("grant", "wait 600");
    }

    @After
    public void noSim() {
        // System properties outlive a test, so without this a KR SIM would carry into the next
        // test.
        System.clearProperty("vcl.sim");
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void waitForText(String shown) {
        // Waits on the log, not the current screen, so text that appeared at any time since start
        // counts even if it is gone now.
        waitFor(() -> log().contains(shown));
    }

    /** Signs up with e-mail as a new user would, up to the screen that follows the sign-up. */
    private void signUp(String email) {
        // Fills in e-mail, password, a birth picker entry and female gender, then signs up.
        run("tap email_join_btn", "tap sign_switch", "type login_email " + email, "type login_pwd pass1",
                "tap join_birth", "pick 22", "tap radio_gender_female", "tap btn_sign_up");
    }

    /** Types the number and confirms the send, as on the certification screen. */
    private String sendCode() {
        // The positive button of the confirm dialog sends the code, the 500 ms wait lets it go
        // out, and run's output is returned.
        return run("type phone_num_et 010-1234-5678", "tap phone_num_btn", "tap android:button1", "wait 500");
    }

    @Test
    public void googleSignInMakesTheAccountAfterTheGenderDialogAndASecondSignInLogsTheSameAccountIn() throws Exception {
        start(null);
        run("tap google_join_btn");
        // The host logs how to answer the Google sign-in, and the next command answers it with an
        // address and a name.
        assertTrue(log(), log().contains("signin EMAIL NAME answers it"));
        run("signin ann.g@example.com Ann");
        waitFor(() -> h.screen().contains("#gender_confirm"));
        run("tap join_birth", "pick 22", "tap radio_gender_female", "tap gender_confirm");
        waitForText("#guide_text");
        // Two right arrows, each followed by a wait, step through the guide pages before the app
        // is started.
        run("tap navigator_right_arrow", "wait 1000", "tap navigator_right_arrow", "wait 1000", "tap start_argo_text");
        waitFor(() -> h.current() instanceof MainActivity && !h.screen().contains("LoadingDialog"));
        String number = ArgoConstants.MY_CALL_NUMBER;
        JSONObject made = new JSONObject(http("GET", "/api/user/" + number, null));
        assertEquals("ann.g@example.com", made.getString("email"));
        assertEquals("Ann", made.getString("userName"));
        assertEquals("U", made.getString("genderCode"));

        // Logging out and signing in again with the same Google address must skip the gender
        // dialog and reuse the same call number.
        run("tap main_tab_setting", "tap setting_menu_logout", "wait 1000", "tap google_join_btn", "signin ann.g@example.com Ann");
        waitFor(() -> h.current() instanceof MainActivity && !h.screen().contains("LoadingDialog"));
        assertFalse(log(), h.screen().contains("#gender_confirm"));
        assertEquals(number, ArgoConstants.MY_CALL_NUMBER);
        assertEquals("TYPE_GOOGLE", ArgoConstants.LOGIN_TYPE);
    }

    @Test
    public void signUpInKoreaCertifiesThePhoneWithTheTextedCodeAfterAWrongOne() throws Exception {
        start("KR");
        signUp("kim@example.com");
        waitFor(() -> h.current() instanceof CertifyPhoneActivity);
        sendCode();
        assertTrue(log(), log().contains("#android:message \"" + text(R.string.LN_CERTIFY_NUM_SEND) + "\""));
        String code = server.backend().smsCode(PHONE);
        // The wrong code is any other six-digit string: 111111 only when the real code is 000000,
        // and 000000 otherwise.
        run("type cert_num_et " + (code.equals("000000") ? "111111" : "000000"), "tap cert_num_btn");
        waitForText("toast: \"" + text(R.string.LN_CERTIFY_NUM_NOT_MATCH) + "\"");
        run("type cert_num_et " + code, "tap cert_num_btn");
        waitForText("#guide_text");
        // Success shows up as the backend marking the phone certified.
        assertTrue(new JSONObject(http("GET", "/api/user/" + ArgoConstants.MY_CALL_NUMBER, null)).getBoolean("phoneCertified"));
    }

    @Test
    public void anUncertifiedKoreanAccountIsOfferedCertificationAtStartAndAnExpiredCodeIsTold() throws Exception {
        // codeValidSeconds 1 makes the code expire during the 1500 ms wait below, and sendsPerDay
        // 3 sets the send limit.
        start("KR", "certifyPhone={\"codeValidSeconds\": 1, \"sendsPerDay\": 3}");
        signUp("kim@example.com");
        waitFor(() -> h.current() instanceof CertifyPhoneActivity);
        // On restart, an uncertified account must be offered certification before anything else.
        run("restart");
        waitForText("#android:message \"" + text(R.string.LN_CERTIFY_PHONE_DETAIL) + "\"");
        run("tap android:button1");
        waitFor(() -> h.current() instanceof CertifyPhoneActivity);
        sendCode();
        String code = server.backend().smsCode(PHONE);
        run("wait 1500", "type cert_num_et " + code, "tap cert_num_btn");
        waitForText("toast: \"" + text(R.string.LN_CERTIFY_NUM_EXPIRED) + "\"");
    }

    @Test
    public void afterThreeSendsNoMoreCodesComeAndAWrongCodeGetsTheClosingDialog() throws Exception {
        start("KR");
        signUp("kim@example.com");
        waitFor(() -> h.current() instanceof CertifyPhoneActivity);
        // Three sends reach the limit of three, so the fourth must leave the stored code unchanged
        // and the number field disabled.
        for (int i = 0; i < 3; i++) sendCode();
        String third = server.backend().smsCode(PHONE);
        sendCode();   // the confirm at the limit sends nothing
        assertEquals(third, server.backend().smsCode(PHONE));
        assertTrue(h.screen(), h.screen().contains("#phone_num_et \"010-1234-5678\" (disabled)"));
        run("type cert_num_et " + (third.equals("000000") ? "111111" : "000000"), "tap cert_num_btn");
        // At the limit, a wrong code brings a dialog instead of a toast, and the certification
        // screen stays open.
        waitForText("#android:message \"" + text(R.string.LN_CERTIFY_NUM_NOT_MATCH) + "\"");
        assertTrue(h.screen(), h.current() instanceof CertifyPhoneActivity);
    }

    @Test
    public void aVersionBelowTheLowestAndAStoreVersionEndingInZeroEachForceTheUpdate() throws Exception {
        // Both prompts are expected here: the low-version one and the new-version one.
        start(null, "lowestAppVersion=\"2.4\"", "storeVersion=\"2.4.0\"");
        account("bob@example.com", "Bob");
        logIn("bob@example.com");
        waitForText("#android:message \"" + text(R.string.LN_LOGIN_LOWVERSION) + "\"");
        waitForText("#android:message \"" + text(R.string.LN_LOGIN_NEWVERSION) + "\"");
        // The last (front) section of the screen dump is the top window; it must show the
        // new-version message with no negative button, so it cannot be dismissed.
        String front = h.screen().substring(h.screen().lastIndexOf("(front)"));
        assertTrue(front, front.contains(text(R.string.LN_LOGIN_NEWVERSION)) && !front.contains("#android:button2"));
    }

    @Test
    public void aCancelledOptionalUpdateIsNotOfferedAgain() throws Exception {
        start(null, "storeVersion=\"2.3.5\"");
        account("bob@example.com", "Bob");
        logIn("bob@example.com");
        waitForText("#android:message \"" + text(R.string.LN_LOGIN_NEWVERSION) + "\"");
        run("tap android:button2");
        // Only log written after this point is searched, so the prompt from before the restart
        // does not count.
        int from = log().length();
        run("restart");
        waitFor(() -> h.current() instanceof MainActivity && !h.screen().contains("LoadingDialog"));
        // The 2000 ms wait gives the update check time to run before its absence is asserted.
        run("wait 2000");
        assertFalse(log().substring(from), log().substring(from).contains(text(R.string.LN_LOGIN_NEWVERSION)));
    }
}
