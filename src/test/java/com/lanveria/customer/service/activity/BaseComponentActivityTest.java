/*
 * Robolectric tests for the complaint, report and feedback screens that open from the chat
 * screen's menu bar, run against a local ImServer. setUp points the customer-service manager at
 * the server's HTTP port, waits for the settings request, enters chat, rewrites the MQTT port in
 * the started intent and builds NormalChatActivity. Each test opens a screen with openMenu, fills
 * fields with type and pick, and waits with until for requests to show in im.lines(). Answers
 * queued with im.answer are then checked by reopening the screen, to see how history, badges and
 * drafts reflect them.
 */
package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.customer.service.utils.IMResUtil;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;
import com.lanveria.stubs.im.ImServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The menu screens (complaint, report, feedback) opened from the chat screen's menu buttons, against the IM
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseComponentActivityTest {

    /**
     * im lives for one test and is closed in tearDown. menu is the screen last opened by openMenu
     * and is read by item, type, pick, history and pickScreenshot.
     */
    private ImServer im;
    private ActivityController<NormalChatActivity> chat;
    private Activity menu;

    @Before
    public void setUp() throws Exception {
        im = new ImServer(0, 0);
        // Assigned before setEnvParams, whose settings request is the first thing awaited below.
        Constant.HTTP_URL_TEST_PREFIX = "http://cs-test.csgame.example:" + im.getHttpPort() + "/";
        // A bare Activity hosts the manager calls; it is used only to enter chat and to read the
        // intent chat starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LanveriaCustomerServiceManager.getInstance().setEnvParams(host, "{\"ssl\":false,\"abroad\":false,\"model\":\"debug\","
                + "\"gameId\":\"1\",\"siteId\":\"2\",\"stationId\":\"3\"}");
        // Entering chat waits until the server has logged the settings GET.
        until(() -> im.lines().contains("im http GET client/settings"));
        LanveriaCustomerServiceManager.getInstance().enterChat(host, "{\"role\":\"2\",\"nickname\":\"Tom\"}");
        // A one-element array lets the lambda hand back the intent it polls for, since lambdas can
        // capture only effectively final locals.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
        // The bundle's port is replaced with the server's MQTT port before the activity is built
        // from the intent.
        next[0].getBundleExtra("lanveria_im_infos").putString("port", String.valueOf(im.getMqttPort()));
        chat = Robolectric.buildActivity(NormalChatActivity.class, next[0]).setup();
    }

    @After
    public void tearDown() {
        // The chat is torn down before im is closed.
        chat.pause().stop().destroy();
        im.close();
    }

    /**
     * Polls up to 500 times. Each round runs 10 ms of main-looper work, so callbacks posted to the
     * main thread get delivered, then sleeps 10 ms so network threads can progress; that gives
     * about 5 seconds of wall time. On timeout it fails with the server's logged lines, to show
     * which requests arrived.
     */
    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            pump(10);
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met; stand-in saw " + im.lines());
    }

    private static void pump(long ms) {
        // Advances the main looper clock by ms and runs what becomes due; pump(0) runs only tasks
        // already due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Taps chat menu button n (1 complaint, 2 report, 3 feedback) and starts the screen it asks for. */
    private Activity openMenu(int n) throws Exception {
        // The button id is looked up by name through IMResUtil, so n must match an
        // appkefu_menubar_menubtn_ resource. The click only records a start intent; the activity
        // is built below.
        chat.get().findViewById(IMResUtil.getResofR(chat.get()).getId("appkefu_menubar_menubtn_" + n)).performClick();
        Intent intent = shadowOf(chat.get()).getNextStartedActivity();
        // The class is loaded from the intent's component, so one helper serves all three screens;
        // setup runs create through resume.
        menu = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // Runs work posted while the screen was being set up.
        pump(0);
        return menu;
    }

    private LanveriaValiditedItemLayout item(int id) {
        return (LanveriaValiditedItemLayout) menu.findViewById(id);
    }

    private void type(int id, String text) {
        // The field is focused, filled, then left by moving focus to the title, as a user would,
        // so the item's focus-change handling runs before the button state is asserted.
        item(id).getEidtText().requestFocus();
        item(id).setEditText(text);
        menu.findViewById(R.id.lanveria_kefu_top_title_name).requestFocus();
    }

    /** Taps a field that opens a picker, then its OK button. */
    private void pick(int editTextId) throws Exception {
        // A lone ACTION_UP is the only event sent to open the field's picker.
        menu.findViewById(editTextId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog picker = ShadowDialog.getLatestDialog();
        // OK is clicked without touching the picker, so its preset value is accepted.
        picker.findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn).performClick();
        pump(0);
    }

    /** The history page: group count once the stand-in's answer has been shown. */
    private ExpandableListView history(int id, int groups) throws Exception {
        ExpandableListView list = (ExpandableListView) menu.findViewById(id);
        // Waits for the exact group count, so a history reload triggered by an answer is waited
        // for, not just the list's presence.
        until(() -> list.getExpandableListAdapter().getGroupCount() == groups);
        return list;
    }

    private void pickScreenshot(int buttonId) throws Exception {
        // A 4x4 PNG written to the cache dir is the file handed back as the picked image.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pickIntent = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // Registers a gallery activity so the package manager resolves the ACTION_PICK image
        // intent.
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(pickIntent, gallery);
        menu.findViewById(buttonId).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        // Only if the screen asked for a permission: it is granted and the result delivered by
        // hand, because Robolectric records the request but answers nothing.
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Intent asked = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        shadowOf(menu).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Taken right after the result, so the dialog waited on is the one shown for the upload.
        Dialog uploading = ShadowDialog.getLatestDialog();
        until(() -> !uploading.isShowing());
        assertTrue(im.lines().contains("im http POST upload"));
    }

    @Test
    public void complaintFormChecksEachStepAndSubmitsToHistory() throws Exception {
        openMenu(1);
        View next = menu.findViewById(R.id.btn_next);
        // 12a is not all digits, so next stays disabled even once the date is picked.
        type(R.id.bvitem_stolen_id, "12a");
        type(R.id.bvitem_stolen_amount, "5000");
        pick(R.id.et_stolen_date);
        assertFalse(next.isEnabled());
        type(R.id.bvitem_stolen_id, "12345");
        assertTrue(next.isEnabled());
        // A far-future time typed into the date item disables next again; picking restores a valid
        // value.
        type(R.id.bvitem_stolen_date, "2999-01-01 10:00");
        assertFalse(next.isEnabled());
        pick(R.id.et_stolen_date);
        // The amount must be numeric.
        type(R.id.bvitem_stolen_amount, "lots");
        assertFalse(next.isEnabled());
        type(R.id.bvitem_stolen_amount, "5000");
        // Moves from the stolen-chips step to the login step.
        next.performClick();

        type(R.id.bvitem_common_ip, "1.2.3.4");
        pick(R.id.et_first_login_date);
        pick(R.id.et_last_login_date);
        type(R.id.bvitem_last_amount, "x");
        assertFalse(next.isEnabled());
        type(R.id.bvitem_last_amount, "100");
        assertTrue(next.isEnabled());
        // The safe-box amount is optional: non-numeric text disables next, but clearing it enables
        // it again.
        type(R.id.bvitem_safe_box_amount, "a lot");
        assertFalse(next.isEnabled());
        type(R.id.bvitem_safe_box_amount, "");
        assertTrue(next.isEnabled());
        next.performClick();

        // Disagreeing blocks the last step; only agreeing lets next submit.
        menu.findViewById(R.id.rb_disagree).performClick();
        assertFalse(next.isEnabled());
        menu.findViewById(R.id.rb_agree).performClick();
        next.performClick();
        until(() -> im.lines().contains("im http POST appeal"));
        history(R.id.exList_complain_history, 1);
        // After the appeal is posted, the pager switches to the history tab, index 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) menu.findViewById(R.id.lanveria_kefu_component_pager)).getCurrentItem());
        im.answer("appeal", 1, "", "2", "");
        menu.finish();

        // The port was bound and is released again, so the reply URL points at a port that refuses
        // connections. History must still show the one group, with the default reply text.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY = "http://127.0.0.1:" + closed.getLocalPort() + "/appeal/tag";
        }
        openMenu(1);
        ExpandableListView list = history(R.id.exList_complain_history, 1);
        assertEquals(menu.getString(R.string.lanveria_kefy_mqtt_menu_replay_default),
                ((com.lanveria.customer.service.bean.IMComplainItem) list.getExpandableListAdapter().getGroup(0)).getReply());
    }

    @Test
    public void complaintHistoryShowsStatusUnreadAndReComplainsFlaggedFields() throws Exception {
        openMenu(1);
        type(R.id.bvitem_stolen_id, "12345");
        pick(R.id.et_stolen_date);
        type(R.id.bvitem_stolen_amount, "5000");
        menu.findViewById(R.id.btn_next).performClick();
        type(R.id.bvitem_common_ip, "1.2.3.4");
        type(R.id.bvitem_last_amount, "100");
        menu.findViewById(R.id.btn_next).performClick();
        menu.findViewById(R.id.btn_next).performClick();
        until(() -> im.lines().contains("im http POST appeal"));
        // The answer sets status 5 and flags lost_mid, which the later checks tie to the stolen id
        // field.
        im.answer("appeal", 1, "", "5", "lost_mid");
        menu.finish();

        openMenu(1);
        ExpandableListView list = history(R.id.exList_complain_history, 1);
        assertTrue(((com.lanveria.customer.service.bean.IMComplainItem) list.getExpandableListAdapter().getGroup(0)).isUnReadable());
        View historyTab = menu.findViewById(R.id.lanveria_kefu_component_tab2);
        // The badge is the second child of the tab's parent: it shows 1 until the tab is clicked,
        // then hides.
        TextView tabBadge = (TextView) ((android.view.ViewGroup) historyTab.getParent()).getChildAt(1);
        assertEquals("1", tabBadge.getText().toString());
        assertEquals(View.VISIBLE, tabBadge.getVisibility());
        historyTab.performClick();
        pump(0);
        assertEquals(View.GONE, tabBadge.getVisibility());
        list.expandGroup(0);
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // The reply line combines status 5 with the submitted amount 5000 and id 12345.
        assertEquals("状态5: 5000 筹码, ID 12345", ((TextView) child.findViewById(R.id.tv_reply)).getText().toString());
        View reComplain = child.findViewById(R.id.tv_re_complain);
        assertEquals(View.VISIBLE, reComplain.getVisibility());
        reComplain.performClick();
        pump(0);
        // The flagged field turns red and next stays disabled until it is changed.
        assertEquals(Color.RED, item(R.id.bvitem_stolen_id).getEidtText().getCurrentTextColor());
        assertFalse(menu.findViewById(R.id.btn_next).isEnabled());
        type(R.id.bvitem_stolen_id, "54321");
        assertTrue(menu.findViewById(R.id.btn_next).isEnabled());
        menu.findViewById(R.id.btn_next).performClick();
        menu.findViewById(R.id.btn_next).performClick();
        menu.findViewById(R.id.btn_next).performClick();
        // Resubmitting posts to appeal/1, the existing complaint, rather than creating a new
        // appeal.
        until(() -> im.lines().contains("im http POST appeal/1"));
    }

    @Test
    public void reportFormNeedsScreenshotForCheatingKeepsDraftAndSubmits() throws Exception {
        openMenu(2);
        View submit = menu.findViewById(R.id.lanveria_kefu_id_inform_submit);
        // 9x is rejected as an id.
        type(R.id.lanveria_kefu_id_inform_id_value, "9x");
        pick(R.id.lanveria_kefu_id_inform_type_value);
        ((TextView) menu.findViewById(R.id.lanveria_kefu_id_inform_content)).setText("sells chips");
        assertFalse(submit.isEnabled());
        type(R.id.lanveria_kefu_id_inform_id_value, "999");
        // A valid id is still not enough; submit waits for the screenshot as well.
        assertFalse(submit.isEnabled());
        // The description is saved as a draft in shared preferences while the form is filled.
        assertTrue(IMSharedPreferencesUtils.getInformTmpHistory(menu).contains("sells chips"));
        pickScreenshot(R.id.lanveria_kefu_id_pick_picture_btn);
        menu.finish();

        openMenu(2);
        // Reopening restores the draft description.
        assertEquals("sells chips", ((TextView) menu.findViewById(R.id.lanveria_kefu_id_inform_content)).getText().toString());
        type(R.id.lanveria_kefu_id_inform_id_value, "998");
        submit = menu.findViewById(R.id.lanveria_kefu_id_inform_submit);
        // Submit is enabled after reopening, with only a new id typed, so the screenshot attached
        // on the first visit was kept.
        assertTrue(submit.isEnabled());
        submit.performClick();
        until(() -> im.lines().contains("im http POST report"));
        history(R.id.lanveria_kefu_id_inform_listview, 1);
        // Reads the report history straight from the server, to confirm shot.png was attached to
        // the report.
        assertTrue(new java.util.Scanner(new java.net.URL("http://127.0.0.1:" + im.getHttpPort()
                + "/report/history?gid=1&site_id=2&client_id=3").openStream()).useDelimiter("\\A").next().contains("shot.png"));
        // Submitting clears the draft.
        assertEquals("", IMSharedPreferencesUtils.getInformTmpHistory(menu));
        type(R.id.lanveria_kefu_id_inform_id_value, "997");
    }

    @Test
    public void feedbackFormSubmitsAndHistoryTakesCommentAndRating() throws Exception {
        openMenu(3);
        View submit = menu.findViewById(R.id.lanveria_kefu_id_comment_submit);
        // Without a full address the control field is invalid.
        type(R.id.bvitem_control_id, "tom@");
        pick(R.id.lanveria_kefu_id_comment_type_value);
        ((TextView) menu.findViewById(R.id.lanveria_kefu_id_content_value)).setText("cannot log in");
        assertFalse(submit.isEnabled());
        type(R.id.bvitem_control_id, "tom@example.com");
        assertTrue(submit.isEnabled());
        // Granted in advance, so pickScreenshot finds no permission request and skips its grant
        // branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickScreenshot(R.id.lanveria_kefu_id_pick_picture_btn_comment);
        submit.performClick();
        until(() -> im.lines().contains("im http POST advise"));
        history(R.id.lanveria_kefu_id_inform_listview, 1);
        im.answer("advise", 1, "fixed", null, null);
        menu.finish();

        openMenu(3);
        ExpandableListView list = history(R.id.lanveria_kefu_id_inform_listview, 1);
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals(View.VISIBLE, child.findViewById(R.id.lanveria_kefu_comment_history_feedback_describe).getVisibility());
        child.findViewById(R.id.lanveria_kefu_comment_history_feedback_unfix_layout).performClick();
        child.findViewById(R.id.lanveria_kefu_comment_history_feedback_addtional_comment_click).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input is found by searching its decor view.
        findEditText(dialog.getWindow().getDecorView()).setText("still broken");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a history GET logged after the reply POST, meaning the list was refetched. The
        // contains check is needed because indexOf is -1 when the POST is missing, and then any
        // GET would pass.
        until(() -> im.lines().lastIndexOf("im http GET advise/history") > im.lines().indexOf("im http POST advise/reply/1")
                && im.lines().contains("im http POST advise/reply/1"));

        im.answer("advise", 1, "try again now", null, null);
        menu.finish();
        openMenu(3);
        list = history(R.id.lanveria_kefu_id_inform_listview, 1);
        child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // Three rows: the answer "fixed", the comment "still broken" and the answer "try again
        // now".
        assertEquals(3, ((android.view.ViewGroup) child.findViewById(R.id.lanveria_kefu_comment_history_dynamic_layout)).getChildCount());
        // Marking the issue fixed starts the rating activity, which is built from the recorded
        // intent.
        child.findViewById(R.id.lanveria_kefu_comment_history_feedback_fix_layout).performClick();
        Intent rate = shadowOf(menu).getNextStartedActivity();
        Activity rating = Robolectric.buildActivity(IMCommentRateActivity.class, rate).setup().get();
        rating.findViewById(R.id.lanveria_kefu_rate_submit).performClick();
        until(() -> im.lines().contains("im http PUT advise/reply/feedback/1/3"));
        until(rating::isFinishing);
        child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // Once rated, the feedback controls for that item are hidden.
        assertEquals(View.GONE, child.findViewById(R.id.lanveria_kefu_comment_history_feedback).getVisibility());
    }

    /**
     * Depth-first search in child order: returns the first EditText found, or null if there is
     * none.
     */
    private static android.widget.EditText findEditText(View v) {
        if (v instanceof android.widget.EditText) {
            return (android.widget.EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void chatMenuDotsShowUnreadAnswersUntilRead() throws Exception {
        // One item of each kind is created by posting straight to the server, then answered, so
        // every menu has an unread reply without filling in a form.
        for (String kind : new String[]{"appeal", "report", "advise"}) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + im.getHttpPort() + "/" + kind).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write("{\"gid\":\"1\",\"site_id\":\"2\",\"client_id\":\"3\"}".getBytes("UTF-8"));
            assertEquals(200, c.getResponseCode());
            im.answer(kind, 1, "done", kind.equals("appeal") ? "6" : null, "");
        }
        // Pausing and resuming makes the chat screen re-check unread answers.
        chat.pause().resume();
        BaseActivity a = chat.get();
        // The badge fields can still be null during the wait, so each is checked before isShow.
        until(() -> a.mComplainBadgeView != null && a.mComplainBadgeView.isShow() && a.mInformBadgeView != null
                && a.mInformBadgeView.isShow() && a.mAdviceBadgeView != null && a.mAdviceBadgeView.isShow());

        openMenu(1);
        // Clicking the history item marks the complaint answer as read.
        history(R.id.exList_complain_history, 1).performItemClick(null, 0, 0);
        menu.finish();
        chat.pause().resume();
        until(() -> !a.mComplainBadgeView.isShow());
        // Only the complaint dot clears; the report and feedback dots stay until their answers are
        // read.
        assertTrue(a.mInformBadgeView.isShow() && a.mAdviceBadgeView.isShow());
    }
}
