/*
 * Checks how the app turns pushes into notifications: each test logs a user in, sends a push
 * through the host's push command, and polls with until(shown(text)) for the notification posted
 * under GcmIntentService.NOTIFICATION_ID. shown returns a notification only when it would really
 * be visible, so a test passes only if the app created the channel and set a mutability flag on
 * the tap intent. The tests cover the title for a friend, an unknown sender and marketing, the
 * all-alerts switch, and a direct-call push that opens the app.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.ArgoConstants.FriendRequestSubType;
import com.quavonex.videocalllivechat.Service.GcmIntentService;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.host.TwoUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Push notifications: the push service's broadcast (AppHost's push command) reaches GcmBroadcastReceiver, which
 * starts GcmIntentService; the notification it posts is read from the notification manager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushJobsTest extends TwoUsers {

    /**
     * The notification shown now, if it has that text; else null. As on SDK 26+, one without a created channel does
     * not show; as on SDK 31+, a tap intent must say whether it is mutable.
     */
    private static Notification shown(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
        // A missing notification, channel id or created channel all count as not shown, so until
        // keeps polling instead of failing.
        if (n == null || n.getChannelId() == null || nm.getNotificationChannel(n.getChannelId()) == null) return null;
        // A tap intent with neither mutability flag fails the test at once, rather than returning
        // null.
        assertNotEquals(0, shadowOf(n.contentIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE));
        // String.valueOf turns a missing text into "null", which simply does not match.
        return text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) ? n : null;
    }

    /**
     * An absent title reads as "null", so an assertion on it shows a mismatch instead of throwing.
     */
    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void aFriendsChatPushShowsUnderTheirNameAMarketingOneUnderTheAppsName() throws Exception {
        // The friendship is forced to accepted, and the wait on DBHelper makes sure Bob is stored
        // locally before the push arrives.
        http("POST", "/api/user/" + ann + "/friend/" + bob + "/request", "regType=FORCE_ACCEPT");
        logIn("ann@example.com");
        waitFor(() -> DBHelper.getInstance().getUser(bob) != null);
        run("push chat " + bob + " See you\u11a0Bob");   // chat text ends at the marker
        assertEquals("Bob", title(until(() -> shown("See you"))));
        run("push marketing 0 Half price today");
        // A marketing push has no sender, so its title is the app type constant.
        assertEquals(ArgoConstants.APP_TYPE, title(until(() -> shown("Half price today"))));
    }

    @Test
    public void anUnknownSendersPushShowsAfterTheLookupWithOrWithoutAToken() throws Exception {
        String cid = account("cid@example.com", "Cid");
        logIn("ann@example.com");
        // Bob is not in the local database, so the app must look him up before it can title the
        // notification; afterwards he is stored with a received-request relation.
        assertNull(DBHelper.getInstance().getUser(bob));
        run("push chat " + bob + " Hello Ann");
        assertEquals("Bob", title(until(() -> shown("Hello Ann"))));
        assertEquals(FriendRequestSubType.RECV.ordinal(), DBHelper.getInstance().getFriendRelation(bob));

        ArgoConstants.ACCESS_TOKEN = null;   // a process the push started has none yet
        run("push chat " + cid + " Hi from Cid");
        assertEquals("Cid", title(until(() -> shown("Hi from Cid"))));
    }

    @Test
    public void withAllAlertsSwitchedOffAPushShowsNothing() throws Exception {
        logIn("ann@example.com");
        // With alerts off, the first sale is pushed and given 1000 ms; the switch is then turned
        // back on before the second push.
        run("tap appbar_menu", "tap main_drawer_settings_btn", "tap main_drawer_all_alarm_switch", "push marketing 0 First sale", "wait 1000");
        run("tap main_drawer_all_alarm_switch", "push marketing 0 Second sale");
        // Seeing the second notification first proves pushes are handled, so the missing log line
        // for the first sale is meaningful.
        until(() -> shown("Second sale"));
        assertFalse(log(), log().contains("notification: \"" + ArgoConstants.APP_TYPE + "\" \"First sale\""));
    }

    @Test
    public void aDirectCallPushOpensTheAppAsADirectCall() throws Exception {
        http("POST", "/api/user/" + ann + "/friend/" + bob + "/request", "regType=FORCE_ACCEPT");
        logIn("ann@example.com");
        waitFor(() -> DBHelper.getInstance().getUser(bob) != null);
        // The push command passes type 3, a JSON payload and then the text shown.
        run("push 3 " + bob + " {\"st\":0} Bob is calling");
        until(() -> shown("Bob is calling"));
        run("notification");
        waitFor(() -> h.current() instanceof MainActivity);
        // After the notification is tapped, the LoginActivity log tag must record that the
        // direct-call check returned true.
        assertTrue(ShadowLog.getLogsForTag("LoginActivity").stream().anyMatch(l -> l.msg.equals("ARLAUNCH checkDirectCall : true")));
    }
}
