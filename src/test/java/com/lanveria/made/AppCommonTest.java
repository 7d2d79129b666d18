/*
 * Checks that AppCommon.setDebug sets the application's debug flag from the isDebug field of its
 * JSON, and that unparseable JSON makes the flag false.
 */
package com.lanveria.made;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanveria.texaspoker.LanveriaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCommonTest {

    @Test
    public void setDebugFollowsLuaAndFallsBackOnBadJson() {
        new AppCommon().setDebug("k", "{\"isDebug\":true}");
        assertTrue(LanveriaApp.getApplication().isDebug());
        // Unparseable input sets false rather than keeping the earlier true.
        new AppCommon().setDebug("k", "not json");
        assertFalse(LanveriaApp.getApplication().isDebug());
    }
}
