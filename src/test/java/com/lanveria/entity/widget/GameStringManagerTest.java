/*
 * Checks that GameStringManager.initString fills the GameString table from native_strs, a JSON
 * object sent as a string inside the param JSON. A later call with unparseable native_strs must
 * leave the earlier entries in place.
 */
package com.lanveria.entity.widget;

import static org.junit.Assert.assertEquals;

import com.lanveria.stubs.engine.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStringManagerTest {

    @Test
    public void initStringFillsTableAndBadJsonKeepsIt() throws Exception {
        Start.start(null);
        Start.lua("com.lanveria.entity.widget.GameStringManager", "initString",
                "{\"native_strs\":\"{\\\"btn_done\\\":\\\"Done\\\",\\\"close\\\":\\\"Close\\\"}\"}", false);
        Start.pump();
        assertEquals("Done", GameString.getString("btn_done"));
        // "{btn" is not valid JSON, so close must still give Close from the first call.
        Start.lua("com.lanveria.entity.widget.GameStringManager", "initString", "{\"native_strs\":\"{btn\"}", false);
        Start.pump();
        assertEquals("Close", GameString.getString("close"));
    }
}
