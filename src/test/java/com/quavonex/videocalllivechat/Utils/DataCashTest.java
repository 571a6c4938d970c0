/*
 * One test of the shared singleton cache. getAndRemove returns a value once and null afterwards,
 * and removeAllData also clears a plain String key.
 */
package com.quavonex.videocalllivechat.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavonex.videocalllivechat.Others.DataCashKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-memory cache that hands a pending direct call or a restored setting from one screen to the next. */
@RunWith(RobolectricTestRunner.class)
public class DataCashTest {

    @Test
    public void getAndRemoveHandsAValueOnOnce() {
        DataCash cash = DataCash.getInstance();
        // Any key of the enum works; the first constant is used.
        DataCashKeys key = DataCashKeys.values()[0];
        cash.put(key, "room-1");
        assertTrue(cash.isDataInserted(key));
        assertEquals("room-1", cash.<String>getAndRemove(key));
        assertNull(cash.getAndRemove(key));
        assertFalse(cash.isDataInserted(key));

        // Keys are not limited to DataCashKeys: a String key is stored and cleared the same way.
        cash.put("id", 7);
        cash.removeAllData();
        assertNull(cash.get("id"));
    }
}
