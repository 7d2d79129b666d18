/*
 * Checks how calls cross between Java and Lua. A sync Start.lua call has run by the time the Lua
 * thread is drained, while an async one waits for the main thread. CallLuaManager writes its
 * arguments to the dictionary before each call_lua. Engine.lines records every engine call in
 * order, so the assertions read as a transcript.
 */
package com.lanveria.entity.luaManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LuaCallManagerTest {

    private static final String DATE = "com.lanveria.entity.utils.DateUtils";

    @Test
    public void luaCallsRunAtOnceWhenSyncAndThroughTheHandlerOtherwise() throws Exception {
        Start.start(null);
        String answer = "dict_set_string com_lanveria_entity_utils_DateUtils_getCountry"
                + " com_lanveria_entity_utils_DateUtils_getCountry " + TimeZone.getDefault().getID();

        Start.lua(DATE, "getCountry", "", true);
        Engine.drainLuaThread();
        assertTrue(Engine.lines().contains(answer));

        Engine.reset();
        // A call to a class that does not exist is queued as well, and it must not stop the
        // getCountry call queued behind it.
        Start.lua("com.lanveria.NoSuchClass", "run", "{}", false);
        Start.lua(DATE, "getCountry", "", false);
        Engine.drainLuaThread();
        // Draining the Lua thread alone does not deliver an async answer; it turns up later, and
        // await waits for it.
        assertFalse(Engine.lines().contains(answer));
        Start.await(answer);
    }

    @Test
    public void javaCallsLuaEventsAndFunctions() throws Exception {
        Start.start(null);
        Engine.reset();
        CallLuaManager.callLuaEvent("ev", "{\"a\":1}");
        CallLuaManager.callLuaEvent("none", null);
        CallLuaManager.callLuaFunc("fn", "p");
        Engine.drainLuaThread();
        // A null payload writes no _result entry and sets CallResult 1. callLuaFunc stores its
        // param under a group and key both named after the function.
        assertEquals(Arrays.asList(
                "dict_set_string LuaEventCall LuaEventCall ev", "dict_set_int ev CallResult 0",
                "dict_set_string ev ev_result {\"a\":1}", "call_lua event_call",
                "dict_set_string LuaEventCall LuaEventCall none", "dict_set_int none CallResult 1", "call_lua event_call",
                "dict_set_string fn fn p", "call_lua fn"), Engine.lines());
    }
}
