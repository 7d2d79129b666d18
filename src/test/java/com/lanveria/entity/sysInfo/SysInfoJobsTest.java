/*
 * Each test runs one Lua-callable job of SystemManager, SystemSettings or SystemInfo through
 * Start.lua. It then checks either the Android service the job touched, through Robolectric
 * shadows, or the reply line the job wrote to the engine dictionary. Value replies go to a group
 * and key both built from the class and method, with dots turned to underscores.
 */
package com.lanveria.entity.sysInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.lanveria.activity.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.stubs.engine.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Lua-callable jobs of SystemManager, SystemSettings and SystemInfo, called as Lua calls them. */
@RunWith(RobolectricTestRunner.class)
public class SysInfoJobsTest {
    private static final String MANAGER = "com.lanveria.entity.sysInfo.SystemManager";
    private static final String INFO = "com.lanveria.entity.sysInfo.SystemInfo";

    @Before
    public void start() throws Exception {
        Start.start(null);
    }

    @Test
    public void systemCopyFillsClipboardThenAnswersLua() throws Exception {
        Start.lua(MANAGER, "SystemCopy", "{\"content\":\"room 42\"}", false);
        // SystemCopy answers through LuaEventCall, so the clipboard is read only after that reply
        // has been seen.
        Start.await("dict_set_string LuaEventCall LuaEventCall com_lanveria_entity_sysInfo_SystemManager_SystemCopy");
        ClipboardManager cm = (ClipboardManager) Game.mGame.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 42", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void closeEditImeHandsEditBoxTextToDict() throws Exception {
        // An edit box has to be open first, because closeEditIme reads its text, Ann here, into
        // the dictionary.
        AppActivity.showEditTextDialog("name", "Ann", 0, 0, 0, 20);
        Start.pump();
        Start.lua(MANAGER, "closeEditIme", "", false);
        Start.await("dict_set_string com_lanveria_entity_sysInfo_SystemManager_closeEditIme com_lanveria_entity_sysInfo_SystemManager_closeEditIme Ann");
    }

    @Test
    public void checkSensorEventSwitchesShakeCallbackAndBadJsonTurnsItOff() throws Exception {
        Start.lua(MANAGER, "checkSensorEvent", "{\"openSensor\":1}", true);
        Start.pump();
        // sensorCallLua is the flag the job switches; it decides whether shaking calls back into
        // Lua.
        assertTrue(Game.mGame.sensorCallLua);
        // Malformed JSON turns the callback off; it does not keep the earlier state.
        Start.lua(MANAGER, "checkSensorEvent", "{openSensor", true);
        Start.pump();
        assertFalse(Game.mGame.sensorCallLua);
    }

    @Test
    public void setshakeVibratesForTimeAndNotOnBadJson() throws Exception {
        Vibrator vibrator = (Vibrator) Game.mGame.getSystemService(Context.VIBRATOR_SERVICE);
        Start.lua("com.lanveria.entity.sysInfo.SystemSettings", "setshake", "{\"time\":300}", false);
        Start.pump();
        // The time field is the vibration length, so 300 shows on the shadow Vibrator as 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // The vibrator is cancelled first, so isVibrating below can be true only if the bad-JSON
        // call started a new vibration.
        vibrator.cancel();
        Start.lua("com.lanveria.entity.sysInfo.SystemSettings", "setshake", "{time:", false);
        Start.pump();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void networkStateAndTypeGoToDict() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Game.mGame.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a connected TYPE_WIFI network, getNetType and isNetworkActivity both answer 1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Start.lua(INFO, "getNetType", "", false);
        Start.await("dict_set_string com_lanveria_entity_sysInfo_SystemInfo_getNetType com_lanveria_entity_sysInfo_SystemInfo_getNetType 1");
        Start.lua(INFO, "isNetworkActivity", "", false);
        Start.await("dict_set_string com_lanveria_entity_sysInfo_SystemInfo_isNetworkActivity com_lanveria_entity_sysInfo_SystemInfo_isNetworkActivity 1");
        // With no active network, isNetworkActivity answers 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        Start.lua(INFO, "isNetworkActivity", "", false);
        Start.await("dict_set_string com_lanveria_entity_sysInfo_SystemInfo_isNetworkActivity com_lanveria_entity_sysInfo_SystemInfo_isNetworkActivity 0");
    }
}
