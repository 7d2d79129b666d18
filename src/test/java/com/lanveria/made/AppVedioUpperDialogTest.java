/*
 * Checks that Lua's PlayVedio call opens a showing AppVedioUpperDialog. Once Start.surface hands
 * the dialog's SurfaceView its surface, PlayVedio must be reported to Lua and the dialog must
 * close.
 */
package com.lanveria.made;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lanveria.stubs.engine.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppVedioUpperDialogTest {

    @Test
    public void videoPlaysThenReportsPlayVedio() throws Exception {
        Start.start(null);
        Start.lua("com.lanveria.entity.login.PlatformManage", "PlayVedio",
                "{\"vedioPath\":\"/sdcard/intro.mp4\",\"useDefault\":false}", false);
        Start.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppVedioUpperDialog && dialog.isShowing());
        // Robolectric creates no surface itself, so this calls surfaceCreated on the view's
        // callbacks.
        Start.surface();
        Start.await("dict_set_string LuaEventCall LuaEventCall PlayVedio");
        // Gives the main looper 100 ms more of fake clock before checking that the dialog has
        // closed.
        Start.pump(100);
        assertFalse(dialog.isShowing());
    }
}
