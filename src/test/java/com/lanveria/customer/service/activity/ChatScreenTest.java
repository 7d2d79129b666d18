package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.lanveria.customer.service.main.LanveriaConversation.ConversationStatus;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.customer.service.record.LanveriaKefuIMRecorderService;
import com.lanveria.customer.service.utils.IMResUtil;
import com.lanveria.customer.service.utils.KFEmotionMaps;
import com.lanveria.stubs.im.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The chat screens' jobs, started as the IM entry starts them, against the IM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private static final String CID = "1/2/3";

    private ImServer im;
    private ActivityController<? extends BaseActivity> chat;

    @Before
    public void setUp() throws Exception {
        im = new ImServer(0, 0);
        Constant.HTTP_URL_TEST_PREFIX = "http://cs-test.csgame.example:" + im.getHttpPort() + "/";
        LanveriaCustomerServiceManager.getInstance().setEnvParams(RuntimeEnvironment.getApplication(),
                "{\"ssl\":false,\"abroad\":false,\"model\":\"debug\",\"gameId\":\"1\",\"siteId\":\"2\",\"stationId\":\"3\"}");
    }

    @After
    public void tearDown() {
        if (chat != null && !chat.get().isDestroyed()) {
            chat.pause().stop().destroy();
        }
        // a new process in the program: the emotion grids are bound to the first chat until a logout clears them
        KFEmotionMaps.clear();
        im.close();
    }

    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("not met; stand-in saw " + im.lines(), condition.getAsBoolean());
    }

    /** Opens the chat for a role and waits until the agent has accepted the session. */
    private BaseActivity open(String role) throws Exception {
        LanveriaCustomerServiceManager.getInstance().enterChat(Robolectric.setupActivity(android.app.Activity.class),
                "{\"role\":\"" + role + "\",\"nickname\":\"Tom\"}", null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        intent.getBundleExtra("lanveria_im_infos").putString("port", String.valueOf(im.getMqttPort()));
        chat = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(BaseActivity.class), intent).setup();
        until(() -> LanveriaConversation.getInstance().getConversationStatus() == ConversationStatus.SESSION);
        // on a device the window gives the input box the focus
        shadowOf(chat.get()).setCurrentFocus(view(chat.get(), "appkefu_inputbar_edittext"));
        return chat.get();
    }

    private android.view.View view(BaseActivity a, String id) {
        return a.findViewById(IMResUtil.getResofR(a).getId(id));
    }

    /** The list row the adapter shows for the last message whose text contains part. */
    private android.view.View row(String part) {
        return row(m -> m.getTextMessageBody() != null && m.getTextMessageBody().contains(part));
    }

    private android.view.View row(java.util.function.Predicate<MqttMessage> which) {
        com.lanveria.customer.service.main.MessageAdapter adapter = chat.get().getAdapter();
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (which.test(adapter.getItem(i))) {
                return adapter.getView(i, null, chat.get().getListView());
            }
        }
        throw new AssertionError("no such row");
    }

    /** What the chat sent the agent, as JSON (pictures and voice). */
    private java.util.List<String> sentFiles() {
        java.util.List<String> sent = new java.util.ArrayList<>();
        for (String line : im.lines()) {
            if (line.startsWith("im " + CID + " -> agent {\"localUri\"")) {
                sent.add(line.substring(line.indexOf('{')));
            }
        }
        return sent;
    }

    private static File png(File file) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private boolean shows(String part) {
        for (MqttMessage m : chat.get().getAdapter().getMessages()) {
            if (m.getTextMessageBody() != null && m.getTextMessageBody().contains(part)) {
                return true;
            }
        }
        return false;
    }

    private int titleColor(BaseActivity a) {
        return ((ColorDrawable) a.findViewById(R.id.lanveria_kefu_top_title_backbar).getBackground()).getColor();
    }

    private String title(BaseActivity a) {
        return ((TextView) a.findViewById(R.id.lanveria_kefu_top_title_name)).getText().toString();
    }

    @Test
    public void normalAndVipChatOpenAndConnectInTheirColours() throws Exception {
        BaseActivity normal = open("2");
        assertTrue(normal instanceof NormalChatActivity);
        assertEquals(normal.getResources().getColor(R.color.lanveria_kefu_top_bar_normal_bg), titleColor(normal));
        assertEquals(normal.getString(R.string.lanveria_kefu_chat_normal_title), title(normal));
        assertTrue(im.lines().contains("im chatready " + CID + " code 1"));
        normal.back(null);
        until(() -> im.lines().contains("im logout " + CID + " end_type 1") && normal.isFinishing());
        chat.pause().stop().destroy();

        BaseActivity vip = open("3");
        assertTrue(vip instanceof VipChatActivity);
        assertEquals(vip.getResources().getColor(R.color.lanveria_kefu_top_bar_vip_bg), titleColor(vip));
        assertEquals(0xfff4c392, ((TextView) vip.findViewById(R.id.lanveria_kefu_top_title_name)).getCurrentTextColor());
    }

    @Test
    public void textWithEmotionFromPanelIsSentAsDescription() throws Exception {
        BaseActivity a = open("2");
        android.widget.EditText edit = (android.widget.EditText) view(a, "appkefu_inputbar_edittext");
        view(a, "appkefu_inputbar_emotionbtn").performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(android.view.View.VISIBLE, view(a, "appkefu_emotion_relativelayout").getVisibility());
        android.widget.GridView page = KFEmotionMaps.getInstance(a).getGridViewArrayList().get(0);
        page.performItemClick(null, 2, 2);
        edit.append(" hello");
        assertEquals(1, edit.getText().getSpans(0, edit.length(), android.text.style.ImageSpan.class).length);
        view(a, "appkefu_inputbar_plus").performClick();
        until(() -> im.lines().contains("im " + CID + " -> agent [表情3] hello"));
        TextView sent = (TextView) row("hello").findViewById(R.id.tv_chatcontent);
        assertEquals(1, ((android.text.Spanned) sent.getText()).getSpans(0, sent.length(), android.text.style.ImageSpan.class).length);
    }

    @Test
    public void receivedTextHintsAndRobotMenuWhoseLinkSendsTheRobotMessage() throws Exception {
        BaseActivity a = open("2");
        im.say(CID, "1", "hi Tom");
        until(() -> shows("hi Tom"));
        assertEquals("hi Tom", ((TextView) row("hi Tom").findViewById(R.id.tv_chatcontent)).getText().toString());
        String welcome = a.getString(R.string.lanveria_kefu_hint_tips_str, "Agent agent1");
        assertEquals(welcome, ((TextView) row(welcome).findViewById(R.id.lanveria_kefu_hint_tips_val)).getText().toString());

        im.shift(CID, "1/1/robot");
        until(() -> shows(a.getString(R.string.lanveria_kefy_mqtt_kefu_shift_robot))
                && LanveriaConversation.getInstance().getConversationStatus() == ConversationStatus.SESSION);
        im.say(CID, "4", "{\"head\":\"Pick one\",\"links\":[{\"type\":1,\"text\":\"Pay\",\"value\":1},"
                + "{\"type\":1,\"text\":\"Login\",\"value\":2}],\"foot\":\"\"}");
        until(() -> shows("Pick one"));
        android.view.View menu = row("Pick one");
        assertEquals("Pick one", ((TextView) menu.findViewById(R.id.tvTitle)).getText().toString());
        android.widget.LinearLayout links = (android.widget.LinearLayout) menu.findViewById(R.id.ll_layout);
        assertEquals("2.Login", ((TextView) links.getChildAt(1)).getText().toString());
        links.getChildAt(1).performClick();
        until(() -> im.lines().stream().anyMatch(l -> l.startsWith("im " + CID + " -> agent {") && l.contains("Login")));
    }

    @Test
    public void picturesPickedAndTakenAreUploadedAndAReceivedOneOpensInTheImageBrowser() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        android.content.ComponentName gallery = new android.content.ComponentName("com.example.gallery", "Pick");
        android.content.IntentFilter picks = new android.content.IntentFilter(Intent.ACTION_PICK);
        picks.addCategory(Intent.CATEGORY_DEFAULT);
        picks.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, picks);
        BaseActivity a = open("2");

        view(a, "appkefu_plus_pick_picture_btn").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(png(new File(app.getCacheDir(), "picked.png")))));
        until(() -> im.lines().contains("im http POST upload") && sentFiles().size() == 1);

        view(a, "appkefu_plus_take_picture_btn").performClick();
        Intent take = shadowOf(a).getNextStartedActivityForResult().intent;
        png(new File(((android.net.Uri) take.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(take, android.app.Activity.RESULT_OK, null);
        until(() -> sentFiles().size() == 2);

        im.say(CID, "2", new org.json.JSONObject(sentFiles().get(0)).getString("remoteUrl"));
        until(() -> chat.get().getAdapter().getMessages().stream().anyMatch(m -> m.getType() == MqttMessage.Type.IMAGE
                && m.direct == MqttMessage.Direct.RECEIVE && new File(m.getSourceRealPath(a)).isFile()));
        row(m -> m.getType() == MqttMessage.Type.IMAGE && m.direct == MqttMessage.Direct.RECEIVE)
                .findViewById(R.id.iv_sendPicture).performClick();
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(LanveriaImageBrowser.class.getName(), show.getComponent().getClassName());
        LanveriaImageBrowser browser = Robolectric.buildActivity(LanveriaImageBrowser.class, show).setup().get();
        android.view.ViewGroup images = (android.view.ViewGroup) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        android.view.View image = ((android.view.ViewGroup) images.getChildAt(0)).getChildAt(0);
        assertTrue(image instanceof android.widget.ImageView);
        image.performClick();
        assertTrue(browser.isFinishing());
    }

    /**
     * One press-to-talk gesture; the recorder service runs as the system would run it. The screen
     * times presses by the wall clock and ignores one within 800 ms of the last.
     */
    private void talk(android.view.View button, long holdMs, float releaseY) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Thread.sleep(800);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        org.robolectric.android.controller.ServiceController<LanveriaKefuIMRecorderService> recorder =
                Robolectric.buildService(LanveriaKefuIMRecorderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Thread.sleep(holdMs);
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, releaseY, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, releaseY, 0));
        recorder.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
    }

    @Test
    public void vipPressToTalkTooShortCancelledAndSentThenVoicePlays() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        BaseActivity a = open("3");
        view(a, "appkefu_inputbar_voice").performClick();
        android.view.View button = view(a, "appkefu_inputbar_recordvoicebtn");
        assertEquals(android.view.View.VISIBLE, button.getVisibility());

        talk(button, 100, 10);
        assertEquals(android.view.View.VISIBLE, view(a, "appkefu_voice_record_hint_short_layout").getVisibility());
        talk(button, 100, -50);
        assertEquals(android.view.View.VISIBLE, view(a, "appkefu_voice_record_hint_cancel_layout").getVisibility());
        assertEquals(0, com.lanveria.customer.service.utils.IMFileHelper.getVoiceDir(a).list().length);
        assertEquals(0, sentFiles().size());

        talk(button, 1100, 10);
        until(() -> sentFiles().size() == 1);
        org.json.JSONObject voice = new org.json.JSONObject(sentFiles().get(0));
        assertEquals(1, voice.getInt("voiceLength"));

        im.say(CID, "3", voice.getString("remoteUrl"));
        java.util.function.Predicate<MqttMessage> received = m -> m.getType() == MqttMessage.Type.VOICE && m.direct == MqttMessage.Direct.RECEIVE;
        until(() -> chat.get().getAdapter().getMessages().stream().anyMatch(received));
        android.view.View voiceRow = row(received);
        voiceRow.findViewById(R.id.bubble).performClick();
        until(() -> com.lanveria.customer.service.main.MessageAdapter.isPlaying);
        assertTrue(((android.widget.ImageView) voiceRow.findViewById(R.id.iv_voice)).getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
    }
}
