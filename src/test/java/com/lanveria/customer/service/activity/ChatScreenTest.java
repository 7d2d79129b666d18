/*
 * Robolectric tests that open the normal and VIP chat screens the way the Lua entry opens them and
 * drive them against an in-process IM server. setUp starts the engine, creates the server, points
 * the app's HTTP prefix at it and sets environment parameters through Lua; open then asks Lua to
 * enter a chat, takes the started intent, injects the server's MQTT port and builds the activity.
 * Assertions mostly read im.lines(), the server's record of what it saw, polled by until, which
 * also pumps the engine. Static app state such as Constant URLs, KFEmotionMaps and the recorder
 * service fields carries across tests, so tearDown destroys the chat and clears the emotion grids.
 */
package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.LanveriaKefuCommentExpandedAdapter;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.lanveria.customer.service.main.LanveriaConversation.ConversationStatus;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.record.LanveriaKefuIMRecorderService;
import com.lanveria.customer.service.utils.IMFileHelper;
import com.lanveria.customer.service.utils.IMResUtil;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;
import com.lanveria.customer.service.utils.KFEmotionMaps;
import com.lanveria.entity.kefu.KefuManager;
import com.lanveria.stubs.engine.Start;
import com.lanveria.stubs.im.ImServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The chat screens' jobs, started as the IM entry starts them, against the IM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * Joins the gameId, siteId and stationId from setUp with slashes, the form in which the
     * server's log lines name this client.
     */
    private static final String CID = "1/2/3";

    private ImServer im;
    /**
     * Controller of the chat opened last; each open replaces it, and tearDown uses it.
     */
    private ActivityController<? extends BaseActivity> chat;

    @Before
    public void setUp() throws Exception {
        Start.start(null);
        im = new ImServer(0, 0);
        // Sends the app's HTTP calls to the server created above, whatever HTTP port it reports.
        Constant.HTTP_URL_TEST_PREFIX = "http://cs-test.csgame.example:" + im.getHttpPort() + "/";
        Start.lua(KefuManager.class.getName(), "setEnvParams",
                "{\"ssl\":false,\"abroad\":false,\"model\":\"debug\",\"gameId\":\"1\",\"siteId\":\"2\",\"stationId\":\"3\"}", false);
        // Blocks until the engine reaches this event, so no test opens a chat before setEnvParams
        // has been processed.
        Start.await("call_lua event_call");
    }

    @After
    public void tearDown() {
        // A test may have destroyed the activity already, as the normal-then-VIP test does with
        // its first chat, so only a live one is torn down.
        if (chat != null && !chat.get().isDestroyed()) {
            chat.pause().stop().destroy();
        }
        if (chat != null) {
            // as a new process would: the emotion grids stay bound to the first chat until a logout clears them
            KFEmotionMaps.clear();
        }
        // Also runs after droppedConnectionShowsTheTip closed the server itself.
        im.close();
    }

    /**
     * Up to 500 rounds of pumping the engine and sleeping 10 ms, so at least five seconds of sleep
     * pass before the failure, whose message carries the server log.
     */
    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Start.pump(10);
            Thread.sleep(10);
        }
        fail("not met; stand-in saw " + im.lines());
    }

    /** Lua opens the chat for a role; waits until the agent has accepted the session. */
    private BaseActivity open(String role) throws Exception {
        return open(role, "");
    }

    private BaseActivity open(String role, String avatar) throws Exception {
        // The JSON is built by concatenation, so role and avatar must not contain quotes.
        Start.lua(KefuManager.class.getName(), "enterChat", "{\"role\":\"" + role + "\",\"avatarUri\":\"" + avatar + "\",\"nickname\":\"Tom\"}", false);
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent; started activities without the
        // lanveria_im_infos extra are taken off the queue and skipped.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].hasExtra("lanveria_im_infos"));
        Intent intent = started[0];
        // Writes the server's MQTT port into the infos bundle before the activity is built from
        // this intent, so the chat connects to the server.
        intent.getBundleExtra("lanveria_im_infos").putString("port", String.valueOf(im.getMqttPort()));
        // The component class picked by Lua decides between NormalChatActivity and
        // VipChatActivity; setup runs the activity through create, start and resume.
        chat = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(BaseActivity.class), intent).setup();
        // Only an accepted session counts as open, so tests never send before the agent side is
        // ready.
        until(() -> LanveriaConversation.getInstance().getConversationStatus() == ConversationStatus.SESSION);
        // on a device the window gives the input box the focus
        shadowOf(chat.get()).setCurrentFocus(view(chat.get(), "appkefu_inputbar_edittext"));
        return chat.get();
    }

    private View view(BaseActivity a, String id) {
        // Ids are looked up by name through IMResUtil, matching how the chat resolves its own
        // views.
        return a.findViewById(IMResUtil.getResofR(a).getId(id));
    }

    /** The list row the adapter shows for the last message whose text contains part. */
    private View row(String part) {
        return row(m -> m.getTextMessageBody() != null && m.getTextMessageBody().contains(part));
    }

    private View row(Predicate<MqttMessage> which) {
        MessageAdapter adapter = chat.get().getAdapter();
        // Scans from the newest item backwards so the last match wins, and builds a fresh row with
        // no view to reuse.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (which.test(adapter.getItem(i))) {
                return adapter.getView(i, null, chat.get().getListView());
            }
        }
        throw new AssertionError("no such row");
    }

    /** What the chat sent the agent, as JSON (pictures and voice). */
    private List<String> sentFiles() {
        List<String> sent = new ArrayList<>();
        for (String line : im.lines()) {
            // Only messages to the agent whose JSON starts with localUri, i.e. pictures and voice;
            // text lines are skipped.
            if (line.startsWith("im " + CID + " -> agent {\"localUri\"")) {
                // The JSON begins at the first brace, since the prefix before it contains none.
                sent.add(line.substring(line.indexOf('{')));
            }
        }
        return sent;
    }

    private static File png(File file) throws Exception {
        // A 4 by 4 bitmap is enough for a valid PNG; the same file is returned so callers can pass
        // it straight on.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private boolean downloaded(MqttMessage m) {
        String path = m.getSourceRealPath(chat.get());
        // True only once the message's source resolves to a file that exists on disk.
        return path != null && new File(path).isFile();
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
        // Leaving without a talk logs out with end_type 1 and finishes the screen; the chat is
        // then destroyed here so the VIP chat can be opened in the same test.
        normal.back(null);
        until(() -> im.lines().contains("im logout " + CID + " end_type 1") && normal.isFinishing());
        chat.pause().stop().destroy();

        BaseActivity vip = open("3");
        assertTrue(vip instanceof VipChatActivity);
        assertEquals(vip.getResources().getColor(R.color.lanveria_kefu_top_bar_vip_bg), titleColor(vip));
        assertEquals(0xfff4c392, ((TextView) vip.findViewById(R.id.lanveria_kefu_top_title_name)).getCurrentTextColor());
    }

    @Test
    public void normalChatWhoseAvatarUploadFailsStillGetsReadyAndItsVoiceButtonShowsTheRecordButton() throws Exception {
        File avatar = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png"));
        // The socket takes a free port and closes at the end of this block, so the upload URL
        // points at a port nobody listens on and the avatar upload fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            Constant.FILE_UPLOAD_URI = "http://127.0.0.1:" + closed.getLocalPort() + "/upload";
        }
        BaseActivity a = open("2", avatar.getPath());
        assertTrue(im.lines().contains("im chatready " + CID + " code 1"));
        view(a, "appkefu_inputbar_voice").performClick();
        assertEquals(View.VISIBLE, view(a, "appkefu_inputbar_recordvoicebtn").getVisibility());
    }

    @Test
    public void textWithEmotionFromPanelIsSentAsDescription() throws Exception {
        BaseActivity a = open("2");
        EditText edit = (EditText) view(a, "appkefu_inputbar_edittext");
        view(a, "appkefu_inputbar_emotionbtn").performClick();
        // Lets work posted within 300 ms on the main looper run before the panel's visibility is
        // checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view(a, "appkefu_emotion_relativelayout").getVisibility());
        GridView page = KFEmotionMaps.getInstance(a).getGridViewArrayList().get(0);
        // Position 2 is the third emoticon, which the server later receives as the bracketed
        // description [表情3].
        page.performItemClick(null, 2, 2);
        edit.append(" hello");
        assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
        // With text in the box this button sends it, as send also relies on.
        view(a, "appkefu_inputbar_plus").performClick();
        until(() -> im.lines().contains("im " + CID + " -> agent [表情3] hello"));
        TextView sent = (TextView) row("hello").findViewById(R.id.tv_chatcontent);
        // The sent row turns the description back into one image span.
        assertEquals(1, ((Spanned) sent.getText()).getSpans(0, sent.length(), ImageSpan.class).length);
    }

    @Test
    public void receivedTextHintsAndRobotMenuWhoseLinkSendsTheRobotMessage() throws Exception {
        BaseActivity a = open("2");
        // Type 1 is plain text; the open session also produces the welcome hint that names agent1.
        im.say(CID, "1", "hi Tom");
        until(() -> shows("hi Tom"));
        assertEquals("hi Tom", ((TextView) row("hi Tom").findViewById(R.id.tv_chatcontent)).getText().toString());
        String welcome = a.getString(R.string.lanveria_kefu_hint_tips_str, "Agent agent1");
        assertEquals(welcome, ((TextView) row(welcome).findViewById(R.id.lanveria_kefu_hint_tips_val)).getText().toString());

        // Moving the session to a robot adds the shift tip, and the wait also requires the session
        // to be back in SESSION before the menu arrives.
        im.shift(CID, "1/1/robot");
        until(() -> shows(a.getString(R.string.lanveria_kefy_mqtt_kefu_shift_robot))
                && LanveriaConversation.getInstance().getConversationStatus() == ConversationStatus.SESSION);
        // A type 4 message carries a robot menu: a head, numbered links and a foot.
        im.say(CID, "4", "{\"head\":\"Pick one\",\"links\":[{\"type\":1,\"text\":\"Pay\",\"value\":1},"
                + "{\"type\":1,\"text\":\"Login\",\"value\":2}],\"foot\":\"\"}");
        until(() -> shows("Pick one"));
        View menu = row("Pick one");
        assertEquals("Pick one", ((TextView) menu.findViewById(R.id.tvTitle)).getText().toString());
        LinearLayout links = (LinearLayout) menu.findViewById(R.id.ll_layout);
        // The row numbers links from 1, so the link at index 1 reads 2.Login.
        assertEquals("2.Login", ((TextView) links.getChildAt(1)).getText().toString());
        links.getChildAt(1).performClick();
        // The link sends a JSON message to the agent that contains its text.
        until(() -> im.lines().stream().anyMatch(l -> l.startsWith("im " + CID + " -> agent {") && l.contains("Login")));
    }

    /** Picks a picture through a gallery app, as the user does from the plus panel. */
    private void pick(BaseActivity a, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so neither the pick nor the camera flow stops at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ComponentName gallery = new ComponentName("com.example.gallery", "Pick");
        IntentFilter picks = new IntentFilter(Intent.ACTION_PICK);
        picks.addCategory(Intent.CATEGORY_DEFAULT);
        picks.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, picks);
        view(a, "appkefu_plus_pick_picture_btn").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The returned Uri points at a PNG written just now, as a gallery would return.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(new File(app.getCacheDir(), name)))));
    }

    @Test
    public void picturesPickedAndTakenAreUploadedAndAReceivedOneOpensInTheImageBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseActivity a = open("2");
        pick(a, "picked.png");
        // The first picture must both hit the upload endpoint and be sent to the agent as file
        // JSON.
        until(() -> im.lines().contains("im http POST upload") && sentFiles().size() == 1);

        view(a, "appkefu_plus_take_picture_btn").performClick();
        Intent take = shadowOf(a).getNextStartedActivityForResult().intent;
        // The camera intent names its output file; writing a PNG there before the result is what a
        // camera app would do, and the result carries no data.
        png(new File(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(take, Activity.RESULT_OK, null);
        until(() -> sentFiles().size() == 2);

        // Type 2 sends a picture; reusing the first upload's remoteUrl gives the chat a file the
        // server can serve.
        im.say(CID, "2", new JSONObject(sentFiles().get(0)).getString("remoteUrl"));
        until(() -> chat.get().getAdapter().getMessages().stream().anyMatch(m -> m.getType() == MqttMessage.Type.IMAGE
                && m.direct == MqttMessage.Direct.RECEIVE && downloaded(m)));
        row(m -> m.getType() == MqttMessage.Type.IMAGE && m.direct == MqttMessage.Direct.RECEIVE)
                .findViewById(R.id.iv_sendPicture).performClick();
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(LanveriaImageBrowser.class.getName(), show.getComponent().getClassName());
        LanveriaImageBrowser browser = Robolectric.buildActivity(LanveriaImageBrowser.class, show).setup().get();
        // The browser's layout puts the image as the first child of the first child of the content
        // view's root.
        ViewGroup images = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        View image = ((ViewGroup) images.getChildAt(0)).getChildAt(0);
        assertTrue(image instanceof ImageView);
        image.performClick();
        assertTrue(browser.isFinishing());
    }

    /**
     * One press-to-talk gesture; the recorder service runs as the system would run it. The screen
     * times presses by the wall clock and ignores one within 800 ms of the last.
     */
    private void talk(View button, long holdMs, float releaseY) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sleep also clears the 800 ms after the busy-microphone press in the VIP test.
        Thread.sleep(800);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // ACTION_DOWN makes the screen start the recorder service; the test takes that start
        // intent and delivers it as start id 1.
        ServiceController<LanveriaKefuIMRecorderService> recorder =
                Robolectric.buildService(LanveriaKefuIMRecorderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The wall-clock sleep times the press for the screen; idling the looper by the same span
        // runs the screen's timed work.
        Thread.sleep(holdMs);
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        // A release point above the button, as with -50, cancels the recording; 10 keeps it on the
        // button.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, releaseY, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, releaseY, 0));
        // ACTION_UP queues the stop intent, delivered as start id 2 before the service is
        // destroyed.
        recorder.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
    }

    /** The agent uploads a 1 s AMR clip (50 frames at 12.2 kbit/s); its url. */
    private static String agentClip() throws Exception {
        // A 6-byte header plus 50 frames of 32 bytes gives 1606 bytes; only the first byte of each
        // frame is set.
        byte[] amr = new byte[6 + 50 * 32];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
        for (int i = 6; i < amr.length; i += 32) {
            amr[i] = 0x3c;
        }
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "clip.amr", RequestBody.create(MediaType.parse("audio/amr"), amr)).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(Constant.FILE_UPLOAD_URI).post(body).build()).execute()) {
            // The server's JSON reply names the stored file, which is appended to the upload host
            // to form the URL the agent sends.
            return Constant.FILE_UPLOAD_HOST + new JSONObject(response.body().string()).getString("file");
        }
    }

    /** A microphone that another app holds: choosing it as the source fails, as the platform's does. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Static so the test can switch it around one press; the shadow is active only in the test
         * that configures it.
         */
        static boolean busy;

        @Implementation
        @Override
        protected void setAudioSource(int source) {
            if (busy) {
                // The service catches this RuntimeException, releases the recorder and broadcasts
                // an error instead of recording.
                throw new RuntimeException("setAudioSource failed.");
            }
            super.setAudioSource(source);
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void vipPressToTalkTooShortCancelledAndSentThenVoicePlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every clip the player opens reports a duration of 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        BaseActivity a = open("3");
        view(a, "appkefu_inputbar_voice").performClick();
        View button = view(a, "appkefu_inputbar_recordvoicebtn");
        assertEquals(View.VISIBLE, button.getVisibility());

        // The press starts the service while the microphone is busy, so the start fails; the flag
        // is cleared right after so later presses record.
        BusyMicrophone.busy = true;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Robolectric.buildService(LanveriaKefuIMRecorderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        BusyMicrophone.busy = false;
        assertFalse(LanveriaKefuIMRecorderService.isRecording());
        // The failed start is expected to broadcast error_code 2 and to leave isRecording false.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("error_code", 0) == 2));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // A press whose recording never began ends with the too-short hint.
        assertEquals(View.VISIBLE, view(a, "appkefu_voice_record_hint_short_layout").getVisibility());

        talk(button, 100, 10);
        assertEquals(View.VISIBLE, view(a, "appkefu_voice_record_hint_short_layout").getVisibility());
        talk(button, 100, -50);
        assertEquals(View.VISIBLE, view(a, "appkefu_voice_record_hint_cancel_layout").getVisibility());
        // Neither the too-short nor the cancelled recording leaves a file in the voice folder or
        // sends anything.
        assertEquals(0, IMFileHelper.getVoiceDir(a).list().length);
        assertEquals(0, sentFiles().size());

        talk(button, 1100, 10);
        until(() -> sentFiles().size() == 1);
        JSONObject voice = new JSONObject(sentFiles().get(0));
        // A hold of 1100 ms is expected to be reported as voiceLength 1.
        assertEquals(1, voice.getInt("voiceLength"));

        // Type 3 sends a voice message pointing at the 50-frame clip.
        im.say(CID, "3", agentClip());
        Predicate<MqttMessage> received = m -> m.getType() == MqttMessage.Type.VOICE && m.direct == MqttMessage.Direct.RECEIVE;
        until(() -> chat.get().getAdapter().getMessages().stream().anyMatch(received.and(this::downloaded)));
        View voiceRow = row(received);
        // The received clip is shown as 1'' long.
        assertEquals("1''", ((TextView) voiceRow.findViewById(R.id.tv_length)).getText().toString());
        voiceRow.findViewById(R.id.bubble).performClick();
        until(() -> MessageAdapter.isPlaying);
        // Playback swaps the row's voice icon for an animation.
        assertTrue(((ImageView) voiceRow.findViewById(R.id.iv_voice)).getDrawable() instanceof AnimationDrawable);
    }

    private void send(BaseActivity a, String text) {
        ((EditText) view(a, "appkefu_inputbar_edittext")).setText(text);
        view(a, "appkefu_inputbar_plus").performClick();
    }

    @Test
    public void leavingAfterATalkRatesTheSessionThenLogsOut() throws Exception {
        BaseActivity a = open("2");
        send(a, "hello");
        im.say(CID, "1", "hi Tom");
        until(() -> shows("hi Tom") && a.getAdapter().getMessages().stream()
                .anyMatch(m -> "hello".equals(m.getTextMessageBody()) && m.status == MqttMessage.Status.SUCCESS));
        a.findViewById(R.id.lanveria_kefu_top_title_back_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.lanveria_kefu_back_dialog_tips), shadowOf(ask).getMessage().toString());
        // Confirming the leave starts the rating screen for a result instead of logging out at
        // once.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent rateIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        IMRateActivity rate = Robolectric.buildActivity(IMRateActivity.class, rateIntent).setup().get();
        rate.findViewById(R.id.lanveria_kefu_rate_attitude_heart).findViewById(R.id.lanveria_kefu_rate_heart3).performClick();
        rate.findViewById(R.id.lanveria_kefu_rate_submit).performClick();
        until(() -> im.lines().contains("im http POST chat/rating") && rate.isFinishing());
        // A submitted rating finishes with result code 4097.
        assertEquals(4097, shadowOf(rate).getResultCode());
        // Passing that result back to the chat is what makes it log out with end_type 1 and
        // finish.
        shadowOf(a).receiveResult(rateIntent, shadowOf(rate).getResultCode(), shadowOf(rate).getResultIntent());
        until(() -> im.lines().contains("im logout " + CID + " end_type 1") && a.isFinishing());
    }

    @Test
    public void replyRatingIsSubmittedAndRemembered() throws Exception {
        // feedback the user left earlier, answered by the agent
        HttpURLConnection post = (HttpURLConnection) new URL(Constant.HTTP_URL_TEST_PREFIX + "advise").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write("{\"gid\":\"1\",\"site_id\":\"2\",\"client_id\":\"3\",\"content\":\"lag\",\"advise_type\":1}".getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
        BaseActivity a = open("2");
        im.answer("advise", 1, "fixed now", null, "");

        // The third menu button opens the comment history, whose adapter is read through its
        // static instance.
        view(a, "appkefu_menubar_menubtn_3").performClick();
        Robolectric.buildActivity(LanveriaKefuCommentsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        until(() -> LanveriaKefuCommentExpandedAdapter.mCommentExpandedAdapter != null
                && LanveriaKefuCommentExpandedAdapter.mCommentExpandedAdapter.getGroupCount() == 1);
        LanveriaKefuCommentExpandedAdapter history =
                LanveriaKefuCommentExpandedAdapter.mCommentExpandedAdapter;
        // The fix layout in the answer's child row opens the reply rating screen.
        history.getChildView(0, 0, true, null, new FrameLayout(a))
                .findViewById(R.id.lanveria_kefu_comment_history_feedback_fix_layout).performClick();
        Intent rateIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IMCommentRateActivity rate = Robolectric.buildActivity(IMCommentRateActivity.class, rateIntent).setup().get();
        rate.findViewById(R.id.lanveria_kefu_rate_heart4).performClick();
        assertEquals(a.getString(R.string.lanveria_kefu_rate_content4),
                ((TextView) rate.findViewById(R.id.lanveria_kefu_rate_show)).getText().toString());
        rate.findViewById(R.id.lanveria_kefu_rate_submit).performClick();
        // The PUT path carries the reply id that the history put into the rating intent.
        until(() -> im.lines().contains("im http PUT advise/reply/feedback/1/" + rateIntent.getIntExtra("reply_id", 0)) && rate.isFinishing());
        // After the submit, the stored count of rated replies reads 1.
        assertEquals("1", IMSharedPreferencesUtils.getCommentMessageScoreNums(a));
    }

    @Test
    public void droppedConnectionShowsTheTip() throws Exception {
        BaseActivity a = open("2");
        View tip = a.findViewById(R.id.lanveria_kefu_ll_network_exception_tip);
        assertEquals(View.GONE, tip.getVisibility());
        // With no active network and the server closed, the chat cannot reconnect and shows the
        // tip.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        im.close();
        until(() -> tip.getVisibility() == View.VISIBLE);
        // The expected text puts two non-breaking spaces before the keyword inside the
        // login-failed message.
        assertEquals(a.getString(R.string.lanveria_kefy_mqtt_login_failed).replace(
                a.getString(R.string.lanveria_kefy_mqtt_login_failed_keyword), "\u00a0\u00a0" + a.getString(R.string.lanveria_kefy_mqtt_login_failed_keyword)),
                ((TextView) a.findViewById(R.id.lanveria_kefu_tv_network_exception_tip)).getText().toString());
    }

    private long historyRequests() {
        // Counts exact matches, so each history fetch from the server adds one.
        return im.lines().stream().filter(l -> l.equals("im http GET chat/history")).count();
    }

    private long count(String text) {
        return chat.get().getAdapter().getMessages().stream().filter(m -> text.equals(m.getTextMessageBody())).count();
    }

    /** Scrolls the list to its top and pulls it down; waits until the load has ended. */
    private void pullDown(BaseActivity a) throws Exception {
        ListView list = a.getListView();
        // The pull is 80 dp, converted to pixels for the screen density.
        float pull = 80 * a.getResources().getDisplayMetrics().density;
        list.setSelection(0);
        // Lets the list settle at its top before the touch, so the gesture starts from the first
        // row.
        Start.pump();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        // Down and up with no move in between; the distance alone carries the pull.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5 + pull, 0));
        until(() -> !a.getAdapter().isUpdate());
    }

    @Test
    public void pullingDownLoadsHistoryFromTheDbEachRowOnceThenTheServer() throws Exception {
        BaseActivity first = open("2");
        // These three messages are stored in the database during the first session, which is left
        // and destroyed before the second opens.
        for (int i = 1; i <= 3; i++) {
            im.say(CID, "1", "old words " + i);
        }
        until(() -> shows("old words 3"));
        first.back(null);
        until(() -> first.isFinishing());
        chat.pause().stop().destroy();

        BaseActivity a = open("2");
        im.say(CID, "1", "new words"); // the first live message shows the 2 newest stored rows
        until(() -> shows("new words") && shows("old words 2") && !a.getAdapter().isUpdate());
        long asked = historyRequests();
        pullDown(a); // the db's last page: the row not shown yet
        // After the database's last page each message appears exactly once, so nothing loaded from
        // the database is shown twice.
        for (String text : new String[] {"old words 1", "old words 2", "old words 3", "new words"}) {
            assertEquals(text, 1, count(text));
        }
        // With the database exhausted, a further pull asks the server for history, which raises
        // the request count.
        pullDown(a);
        until(() -> historyRequests() > asked);
    }

    @Test
    public void aFailedPictureIsSentAgainFromItsStatusIcon() throws Exception {
        BaseActivity a = open("2");
        // Keeps the working upload URL so it can be restored after the failure.
        String upload = Constant.FILE_UPLOAD_URI;
        try (ServerSocket closed = new ServerSocket(0)) {
            Constant.FILE_UPLOAD_URI = "http://127.0.0.1:" + closed.getLocalPort() + "/upload";
        }
        pick(a, "lost.png");
        Predicate<MqttMessage> picture = m -> m.getType() == MqttMessage.Type.IMAGE;
        // The picture fails its upload and stays in the list marked FAIL.
        until(() -> a.getAdapter().getMessages().stream().anyMatch(m -> picture.test(m) && m.status == MqttMessage.Status.FAIL));
        // Restoring the URL before the resend lets the second attempt succeed.
        Constant.FILE_UPLOAD_URI = upload;
        View status = row(picture).findViewById(R.id.msg_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // Tapping the failure icon asks to resend; confirming sends the picture once and it ends
        // in SUCCESS.
        status.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.lanveria_kefu_resend_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> sentFiles().size() == 1);
        until(() -> a.getAdapter().getMessages().stream().anyMatch(m -> picture.test(m) && m.status == MqttMessage.Status.SUCCESS));
    }
}
