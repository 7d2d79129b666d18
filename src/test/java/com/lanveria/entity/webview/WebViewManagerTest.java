/*
 * Drives WebViewManager through Start's Lua calls, as the engine would, and checks the Android
 * views that result. An embedded WebView is added to the game's container at the given margins and
 * size, and is removed by hideWebView or by the back key. A WebDialog loads the given URL and is
 * dismissed by hideWebDialog. Each Lua call is followed by Start.pump, so the work queued on the
 * Lua thread and the main looper has run before the asserts.
 */
package com.lanveria.entity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lanveria.activity.Game;
import com.lanveria.entity.widget.WebDialog;
import com.lanveria.stubs.engine.Start;
import com.lanveria.texas.engine.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {
    private static final String CLS = "com.lanveria.entity.webview.WebViewManager";

    @Test
    public void webViewShownHiddenAndClosedByBack() throws Exception {
        Start.start(null);
        FrameLayout container = Game.mGame.getContainView();
        // The child count before showing; the web view must be appended last, so it lands at this
        // index.
        int before = container.getChildCount();
        Start.lua(CLS, "showWebView", "{\"url\":\"http://127.0.0.1/news\",\"x\":10,\"y\":20,\"w\":300,\"h\":200}", false);
        Start.pump();
        // The static index must name the appended child: with 3 children already, it is 3.
        assertEquals(before, WebViewManager.mWebViewIndex);
        // x and y from the JSON become the left and top margins, and w becomes the width; h is not
        // checked.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getChildAt(before).getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(300, lp.width);
        Start.lua(CLS, "hideWebView", "{}", false);
        Start.pump();
        assertEquals(before, container.getChildCount());

        // Shown again without x and y, only so that there is a view for the back key to close.
        Start.lua(CLS, "showWebView", "{\"url\":\"http://127.0.0.1/news\",\"w\":300,\"h\":200}", false);
        Start.pump();
        assertEquals(before + 1, container.getChildCount());
        // No pump comes before the count check, so the back press must remove the view at once.
        Start.controller.get().onBackPressed();
        assertEquals(before, container.getChildCount());
        // Closing the web view does not swallow the back key: Lua still gets a BackKey event.
        Start.await("dict_set_string LuaEventCall LuaEventCall BackKey");
    }

    @Test
    public void webDialogShownAndHiddenByLaterCall() throws Exception {
        Start.start(null);
        Start.lua(CLS, "showWebDialog", "{\"url\":\"http://127.0.0.1/pay\",\"isShowFrame\":true}", false);
        Start.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDialog && dialog.isShowing());
        // The WebView with id pay_page must have loaded exactly the URL given in the JSON.
        assertEquals("http://127.0.0.1/pay", shadowOf((WebView) dialog.findViewById(R.id.pay_page)).getLastLoadedUrl());
        Start.lua(CLS, "hideWebDialog", "{}", false);
        Start.pump();
        assertFalse(dialog.isShowing());
    }
}
