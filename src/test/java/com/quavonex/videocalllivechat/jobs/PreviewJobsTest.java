/*
 * Tests for the call tab's preview page, each starting from a log-in with a chosen token balance.
 * They drive the filter and region dialogs through `run`, then check the filter button's selected
 * state and the stored filter preference, read through `pref`, whose keys are string resources.
 * The deck test sends raw touch events to the top card instead of using a `run` step.
 */
package com.quavonex.videocalllivechat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.quavonex.videocalllivechat.host.AppJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The call tab's preview page: the filters, the ad-gated region lock and camera switch, and the profile search deck. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreviewJobsTest extends AppJobs {

    /** Ann logs in with that many tokens (test-only access: as if bought). */
    private void annLogsIn(int tokens) throws Exception {
        serve();
        String ann = account("ann@example.com", "Ann");
        // The balance is set before log-in, so the app starts with it.
        server.backend().account(ann).tokenBalances = tokens;
        logIn("ann@example.com");
    }

    private String pref(int key) {
        // The key is resolved through the current activity, so it can only be called while an
        // activity is showing.
        return Utils.getSharedPrefString(h.current().getString(key));
    }

    @Test
    public void aPaidGenderOrAgeFilterAsksItsPriceFirstAndCancelGoesBackToAll() throws Exception {
        annLogsIn(10);   // each costs 10 a call
        String asked = run("tap btn_gender_filter", "pick 2", "tap dialog_confirm");   // women
        // The dialog text is the resource string with the price 10 filled in.
        assertTrue(asked, asked.contains(String.format(h.current().getString(R.string.LN_CASH_NEED_GENDER), 10)));
        assertTrue(run("tap android:button1"), h.current().findViewById(R.id.btn_gender_filter).isSelected());
        assertEquals("F", pref(R.string.pref_filter_gender));
        // Moving from one paid value to another does not ask for the price again.
        String again = run("tap btn_gender_filter", "pick 1", "tap dialog_confirm");   // from one paid value to another: no question
        assertFalse(again, again.contains("AlertDialog"));
        assertEquals("M", pref(R.string.pref_filter_gender));

        asked = run("tap btn_age_filter", "pick 2", "tap dialog_confirm");   // in their 20s
        assertTrue(asked, asked.contains(String.format(h.current().getString(R.string.LN_CASH_NEED_AGE), 10)));
        run("tap android:button2");
        assertFalse(h.current().findViewById(R.id.btn_age_filter).isSelected());
        // After cancelling, the age filter falls back to "00", the all-ages value.
        assertEquals("00", pref(R.string.pref_filter_age));
    }

    @Test
    public void withoutTokensAPaidFilterIsNotTakenAndNothingIsAsked() throws Exception {
        annLogsIn(0);
        String after = run("tap btn_gender_filter", "pick 2", "tap dialog_confirm");
        assertFalse(after, after.contains("AlertDialog") || after.contains("CustomRadioDialog"));   // Utils.checkToken is a plain check
        assertFalse(h.current().findViewById(R.id.btn_gender_filter).isSelected());
        // The gender preference must not have become "F", the value option 2 would have set.
        assertFalse("F".equals(pref(R.string.pref_filter_gender)));
        String reopened = run("tap btn_gender_filter");
        assertTrue(reopened, reopened.contains("CustomRadioDialog"));   // with "All" checked again
    }

    @Test
    public void aLockedRegionAndTheCameraSwitchOfferARewardedVideoThatTheAdStandInCannotShow() throws Exception {
        annLogsIn(0);
        // Option 4 lies past the three regions open without an ad, so the app offers a video.
        String offer = run("tap btn_region_filter", "pick 4");   // Americas, past the three open ones
        assertTrue(offer, offer.contains("\"Watch a video to unlock this?\""));
        String after = run("tap \"Yes\"", "wait 500");   // no ad is ready: the offer goes, nothing plays
        assertFalse(after, after.contains("Watch a video"));
        assertTrue(after, after.contains("RegionFilterDialog"));
        run("tap dialog_cancel");
        // The region stays unselected because no ad unlocked it.
        assertFalse(h.current().findViewById(R.id.btn_region_filter).isSelected());

        offer = run("tap btn_camera_direction");
        assertTrue(offer, offer.contains("\"Watch a video to unlock this?\""));
        after = run("tap \"Yes\"", "wait 500");
        assertFalse(after, after.contains("Watch a video"));
        assertEquals(1, ArgoConstants.CURRENT_CAMERA_FACING);   // still the front camera
    }

    @Test
    public void theProfileSearchDeckOpensFlingsACardAwayAndCloses() throws Exception {
        annLogsIn(0);
        String deck = run("tap btn_profile_search");
        assertTrue(deck, deck.contains("#preview_profile_search") && deck.contains("\"Ann 1\"") && !deck.contains("#main_tab_setting"));
        ViewGroup cards = h.current().findViewById(R.id.profile_search_profile_deck);
        // The last child is the card drawn on top of the deck.
        View top = cards.getChildAt(cards.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // The touch starts at 80% of the card's width and moves 70% of it to the left; for a 300
        // px card that is from x 240 to x 30.
        float x = top.getWidth() * 0.8f, y = top.getHeight() / 2f;
        // All three events share the down time t and follow at 100 ms steps, so the card reads
        // them as one gesture.
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - top.getWidth() * 0.7f, y, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - top.getWidth() * 0.7f, y, 0));   // a left fling
        String next = run("wait 1000");   // the card flies off and leaves the deck
        // The flung card is gone and "Ann 22" is now on show.
        assertTrue(next, !next.contains("\"Ann 1\"") && next.contains("\"Ann 22\""));
        String closed = run("tap profile_search_title_back");
        assertTrue(closed, !closed.contains("#preview_profile_search") && closed.contains("#main_tab_setting"));
    }
}
