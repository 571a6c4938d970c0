package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavonex.videocalllivechat.Activity.main.ChangeNameDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.MyProfileDialogActivity;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.host.AppJobs;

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
    private String ann;

    @Before
    public void anAccount() throws Exception {
        serve();
        token = accessToken();
    }

    private String toast(int id) {
        return "toast: \"" + h.current().getString(id) + "\"";
    }

    @Test
    public void myIdIsCopiedAndMyNicknameChangedUnlessItHasAProhibitedWord() throws Exception {
        ann = account("ann@example.com", "Ann");
        logIn("ann@example.com");
        run("tap my_profile_container");
        waitFor(() -> h.current() instanceof MyProfileDialogActivity);
        run("hold my_id_container");
        assertTrue(log(), log().contains("clipboard: \"" + ann + "\""));
        assertTrue(log().contains(toast(R.string.LN_FRIEND_COPY_CLIPBOARD)));

        run("tap profile_name_container", "type edit_name Spam King", "tap change_name_title_confirm");
        assertTrue(log().contains(toast(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER)));
        run("type edit_name Annie", "tap change_name_title_confirm");
        waitFor(() -> h.current() instanceof MyProfileDialogActivity && h.screen().contains("#profile_user_name \"Annie\""));
        assertEquals("Annie", new JSONObject(http("GET", "/api/user/" + ann, null)).getString("userName"));
    }

    @Test
    public void aNewAccountWithoutANameOpensTheNicknameScreen() throws Exception {
        form("POST", "/api/user", token, "email=ann@example.com&password=pass12&birthYear=1990&genderCode=F&countryCode=US&languageCode=en&timezone=UTC");
        logIn("ann@example.com");
        run("tap my_profile_container");
        waitFor(() -> h.current() instanceof MyProfileDialogActivity);
        run("tap profile_name_container");
        assertTrue(h.screen(), h.current() instanceof ChangeNameDialogActivity);
        assertFalse(log(), log().contains("error: "));   // its start ran to the end
    }
}
