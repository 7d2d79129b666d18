/*
 * Starts the game through Start and checks three AppActivity paths. The splash dialog outlives
 * Lua's dismissStartDialog until its fake video ends. The edit box returns its text to the engine
 * on Done or back. Handler message 9 writes nothing to the engine.
 */
package com.lanveria.made;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void splashStaysUntilItsVideoEndsThenTellsLua() throws Exception {
        Start.start(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        // Lua asks for dismissal early, and the splash must still show because its video has not
        // ended.
        Start.lua("com.lanveria.entity.login.PlatformManage", "dismissStartDialog", "{}", false);
        Start.pump();
        assertTrue(splash.isShowing());
        // Advancing the fake clock by SPLASH_MS, the length Start gives the media player, ends the
        // video.
        Start.pump(Start.SPLASH_MS);
        Start.await("dict_set_string LuaEventCall LuaEventCall com_lanveria_entity_login_PlatformManage_dismissStartDialog");
        assertFalse(splash.isShowing());
    }

    @Test
    public void editBoxHandsItsTextBackToTheEngine() throws Exception {
        Start.start(null);
        AppActivity.showEditTextDialog("", "hello", 6, 1, 1, 0);
        Start.pump();
        AppEditBoxDialog box = (AppEditBoxDialog) ShadowDialog.getLatestDialog();
        // Done must send nativeCloseIme with 1 and the text, then an IME height change to Lua.
        box.mInputEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.await("nativeCloseIme 1 hello");
        Start.await("call_lua event_ime_height_change");

        // Clears the recorded lines so the checks below see only the second dialog's output.
        Engine.reset();
        AppActivity.showEditTextDialog("", "bye", 6, 1, 1, 0);
        Start.pump();
        box = (AppEditBoxDialog) ShadowDialog.getLatestDialog();
        // A back key sent to the text field, not to the activity, must close the box and report 99
        // with the text.
        box.mInputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.await("nativeCloseIme 99 bye");
        assertFalse(box.isShowing());
    }

    @Test
    public void huodongBackCloseNeverReachesTheLuaDispatch() throws Exception {
        Start.start(null);
        // Resetting after start keeps start's own lines out of the emptiness check.
        Engine.reset();
        // The huodong back-close message 9 must leave Engine.lines() empty after pumping, so it
        // never reaches Lua.
        AppActivity.getHandler().sendEmptyMessage(9);
        Start.pump();
        assertTrue(Engine.lines().isEmpty());
    }
}
