/*
 * Opens the hidden edit dialog through SoftInputUtil, types into it, then has
 * SystemManager.closeEditIme read the text back and close the dialog.
 */
package com.lanveria.entity.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.lanveria.stubs.engine.Start;
import com.lanveria.widget.HiddenEditDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SoftInputUtilTest {

    @Test
    public void hiddenEditTextIsReturnedByCloseEditIme() throws Exception {
        Start.start(null);
        // inputMaxLength 5 caps the text, so content ab plus the appended cdefg comes back as
        // abcde.
        Start.lua("com.lanveria.entity.utils.SoftInputUtil", "showHiddenEditDialog",
                "{\"content\":\"ab\",\"inputMode\":6,\"inputFlag\":1,\"inputReturnType\":1,\"inputMaxLength\":5}", false);
        Start.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HiddenEditDialog && dialog.isShowing());
        ((EditText) dialog.getCurrentFocus()).append("cdefg");

        String key = "com_lanveria_entity_sysInfo_SystemManager_closeEditIme";
        Start.lua("com.lanveria.entity.sysInfo.SystemManager", "closeEditIme", "{}", true);
        Start.await("dict_set_string " + key + " " + key + " abcde");
        // closeEditIme also dismisses the dialog after handing over its text.
        assertFalse(dialog.isShowing());
    }
}
