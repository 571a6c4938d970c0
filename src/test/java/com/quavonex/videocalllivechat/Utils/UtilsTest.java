/*
 * The Utils tests share preferences set up against the Robolectric application, emptied before
 * each test. The static prohibited-words list is reset after each test. The date tests give fixed
 * timestamps in one shared pattern and check differences in whole days, seconds and clock minutes.
 */
package com.quavonex.videocalllivechat.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String FMT = "yyyy-MM-dd HH:mm:ss";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // initSharedPref has to run before the preference writes and deletePrefData, which act on
        // the preferences it set up.
        Utils.initSharedPref(context);
        Utils.deletePrefData();
    }

    @After
    public void tearDown() {
        // The list is static, so it is reset to keep the masking test from affecting other tests.
        ArgoConstants.PROHIBITED_WORDS_LIST = "";
    }

    // ---------------------------------------------------------------- token check

    @Test
    public void checkToken_passesOnlyWhenTheBalanceCoversTheCost() {
        // The boundary: a balance equal to the cost of 10 passes, and 9 fails.
        Utils.putSharedPrefInt(context.getString(R.string.pref_remain_token), 10);
        assertTrue(Utils.checkToken(context, 10));
        Utils.putSharedPrefInt(context.getString(R.string.pref_remain_token), 9);
        assertFalse(Utils.checkToken(context, 10));
    }

    // ---------------------------------------------------------------- prohibited words

    @Test
    public void parseProhibitedWords_masksListedWordsIgnoringCaseAndLeavesACleanNameEqual() {
        ArgoConstants.PROHIBITED_WORDS_LIST = "bad, ugly";
        // Matching ignores case, and each listed word is replaced by stars of the same length:
        // "Bad" gives 3 stars, "UGLY" gives 4.
        assertEquals("*** boy ****", Utils.parseProhibitedWords("Bad boy UGLY"));
        // ChangeNameDialogActivity accepts a name only when filtering leaves it equal.
        String name = "Goodname";
        assertEquals(name, Utils.parseProhibitedWords(name));
    }

    // ---------------------------------------------------------------- dates

    @Test
    public void calcDiffDay_countsCalendarDaysNotElapsedHours() {
        // Worked: today 00:00:01 minus 2 seconds is yesterday 23:59:59, only 2 seconds before now,
        // yet calcDiffDay still reports 1 day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        cal.add(Calendar.SECOND, -2); // yesterday 23:59:59, less than a day ago
        String lateYesterday = new SimpleDateFormat(FMT, Locale.US).format(cal.getTime());
        assertEquals(1, Utils.calcDiffDay(FMT, lateYesterday));
    }

    @Test
    public void calcDiffDayGMT_isLaterMinusEarlierByDate() {
        // The header of a chat shows when two messages fall on different dates, even one minute
        // apart.
        assertEquals(1, Utils.calcDiffDayGMT(FMT, "2024-02-28 23:59:00", "2024-02-29 00:00:00"));
        // Same date, almost 24 hours apart, gives 0.
        assertEquals(0, Utils.calcDiffDayGMT(FMT, "2024-02-29 00:00:00", "2024-02-29 23:59:59"));
        // MainActivity stores tomorrow as the ignore date: today gives -1 (stay quiet), tomorrow 0.
        assertEquals(-1, Utils.calcDiffDayGMT("yyyy-MM-dd", "2024-03-01", "2024-02-29"));
    }

    @Test
    public void calcDiffSecGMT_isExpiryMinusNow_independentOfDeviceZone() {
        // The default zone is saved and restored in finally, so the Seoul zone does not reach
        // other tests.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
            // 23:59:00 to 00:00:30 on the next day is 60 + 30 = 90 seconds, computed with Seoul as
            // the default zone.
            assertEquals(90, Utils.calcDiffSecGMT(FMT, "2024-01-01 23:59:00", "2024-01-02 00:00:30"));
            // An expiry already past gives a negative count.
            assertEquals(-30, Utils.calcDiffSecGMT(FMT, "2024-01-01 00:00:30", "2024-01-01 00:00:00"));
        } finally {
            TimeZone.setDefault(saved);
        }
        // BaseActivity treats a difference under one second as expired.
        assertTrue(Utils.calcDiffSecGMT(FMT, "2024-01-01 00:00:00", "not a date") < 1);
    }

    @Test
    public void isDiffMin_comparesClockMinutes() {
        // One second apart across a minute boundary counts as different minutes.
        assertTrue(Utils.isDiffMin("2024-01-01 12:00:59", "2024-01-01 12:01:00"));
        // 59 seconds apart within the same minute does not count.
        assertFalse(Utils.isDiffMin("2024-01-01 12:00:00", "2024-01-01 12:00:59"));
    }
}
