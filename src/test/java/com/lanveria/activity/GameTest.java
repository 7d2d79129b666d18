/*
 * Robolectric tests that drive the game activity through Start and check the textual log
 * Engine.lines() of what reached the engine. Each test triggers a platform event (start, keys,
 * shake, app-link intent, going to the background) and waits with Start.await for the matching
 * dict or call_lua line. Absence checks first pump the looper, so the missing line cannot just be
 * late.
 */
package com.lanveria.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void systemInfoIsWrittenBeforeLuaLoads() throws Exception {
        // A null intent starts the activity with no launch extras; the three system_info strings
        // must already be logged when start returns.
        Start.start(null);
        assertTrue(Engine.lines().contains("dict_set_string system_info versionName 3.2.1"));
        assertTrue(Engine.lines().contains("dict_set_string system_info phpVersionName 5.2.1"));
        assertTrue(Engine.lines().contains("dict_set_string system_info package_name com.lanveria.texas.engine.game"));
    }

    @Test
    public void backAndMenuKeysGoToLua() throws Exception {
        Start.start(null);
        Start.key(KeyEvent.KEYCODE_BACK);
        Start.await("dict_set_string LuaEventCall LuaEventCall BackKey");
        Start.key(KeyEvent.KEYCODE_MENU);
        Start.await("dict_set_string LuaEventCall LuaEventCall MenuKey");
        // The back and menu keys are passed to Lua instead of closing the activity.
        assertFalse(Start.controller.get().isFinishing());
    }

    @Test
    public void shakeGoesToLuaOnlyOnceLuaAsksForIt() throws Exception {
        Start.start(null);
        Start.shake();
        Start.pump();
        // Shakes before Lua enables the sensor must produce no sensorEventListener call.
        assertFalse(Engine.lines().contains("call_lua sensorEventListener"));
        // Lua-side request with openSensor 1; only after it does a shake reach Lua.
        Start.lua("com.lanveria.entity.sysInfo.SystemManager", "checkSensorEvent", "{\"openSensor\":1}", false);
        Start.pump();
        Start.shake();
        Start.await("call_lua sensorEventListener");
    }

    @Test
    public void appLinkRewardReachesLua() throws Exception {
        Bundle appLink = new Bundle();
        // The sn and ref query values are expected as param1 and param2 in the JSON written to
        // action_url_login.
        appLink.putString("target_url", "https://game.example/fans?sn=S1&ref=R2");
        Start.start(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink));
        Start.await("dict_set_string system_info action_url_login {\"param1\":\"S1\",\"param2\":\"R2\"}");
        Start.await("call_lua fans_Reward");
    }

    @Test
    public void socketStatusFromTheBackgroundReachesLuaOnResume() throws Exception {
        Start.start(null);
        Start.background(true);
        Engine.packet("room_1", new byte[] {0x30});
        // The Lua thread is drained and the log reset, so the status line awaited after resume
        // cannot come from the packet's own delivery.
        Engine.drainLuaThread();
        Engine.reset();
        Start.background(false);
        Start.await("dict_set_int socket_info game_socket_status 1");
    }
}
