/*
 * Tests reach the module only through Lua calls to KefuManager, checking both what Java answers
 * Lua and what the ImServer logged in im.lines(). Each test gets a new ImServer whose HTTP port is
 * written into Constant.HTTP_URL_TEST_PREFIX before setEnvParams. The intent from enterChat then
 * gets the server's MQTT port, and Robolectric builds the chat activity from it. until polls by
 * pumping the main looper and sleeping, because results arrive from other threads. The prefix and
 * DELAY_POLL_LOGIN are static, so their values persist between tests.
 */
package com.lanveria.entity.kefu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.NormalChatActivity;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.main.LanveriaConversation.ConversationStatus;
import com.lanveria.customer.service.utils.IMResUtil;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;
import com.lanveria.stubs.engine.Engine;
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

import java.util.function.BooleanSupplier;

/**
 * The customer-service jobs as Lua reaches them (KefuManager), against the IM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KefuManagerTest {

    /**
     * Conversation id the server logs for this client; it matches gameId, siteId and stationId
     * from ENV joined by slashes.
     */
    private static final String CID = "1/2/3";
    private static final String ENV = "{\"ssl\":false,\"abroad\":false,\"model\":\"debug\",\"gameId\":\"1\",\"siteId\":\"2\",\"stationId\":\"3\"}";

    private ImServer im;
    /**
     * The chat activity opened by openChat; tearDown destroys it unless a test already has.
     */
    private ActivityController<? extends BaseActivity> chat;

    @Before
    public void setUp() throws Exception {
        Start.start(null);
        startStandIn();
    }

    /** A fresh IM stand-in, and the environment set from Lua with its HTTP server on the test host name. */
    private void startStandIn() throws Exception {
        im = new ImServer(0, 0);
        // The HTTP port is known only after the server starts on port 0, so the prefix is rebuilt
        // for every server.
        Constant.HTTP_URL_TEST_PREFIX = "http://cs-test.csgame.example:" + im.getHttpPort() + "/";
        lua("setEnvParams", ENV);
    }

    @After
    public void tearDown() {
        if (chat != null && !chat.get().isDestroyed()) {
            chat.pause().stop().destroy();
        }
        im.close();
    }

    /** Calls KefuManager from Lua and returns what Java answered Lua under the call's key. */
    private String lua(String method, String param) throws Exception {
        Engine.reset();
        Start.lua(KefuManager.class.getName(), method, param, false);
        Start.await("call_lua event_call");
        // The group is the class name with dots as underscores plus the method, for example
        // com_lanveria_entity_kefu_KefuManager_setEnvParams, and the key is that group plus
        // _result.
        String group = KefuManager.class.getName().replace(".", "_") + "_" + method;
        return Engine.getString(group, group + "_result");
    }

    private void until(BooleanSupplier condition) throws Exception {
        // At most 500 rounds of 10 ms pumped plus 10 ms slept, roughly 10 s, before failing with
        // the server's log.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Start.pump(10);
            Thread.sleep(10);
        }
        fail("condition not met; stand-in saw " + im.lines());
    }

    private Intent enterChatIntent(String param) throws Exception {
        Start.lua(KefuManager.class.getName(), "enterChat", param, false);
        Intent[] next = new Intent[1];
        // Each getNextStartedActivity call takes one intent off the queue, so intents without
        // lanveria_im_infos are thrown away until the chat one appears.
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].hasExtra("lanveria_im_infos")); // skips what Game itself started
        return next[0];
    }

    /** enterChat from Lua, then the started chat screen (its broker port pointed at the stand-in). */
    private BaseActivity openChat(String role) throws Exception {
        Intent intent = enterChatIntent("{\"role\":\"" + role + "\",\"nickname\":\"Tom\"}");
        // The port is written into the bundle before the activity is built, so the chat screen
        // connects to this server's MQTT port.
        intent.getBundleExtra("lanveria_im_infos").putString("port", String.valueOf(im.getMqttPort()));
        // The activity class comes from the intent: VipChatActivity for role 3, NormalChatActivity
        // for role 2.
        Class<? extends BaseActivity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(BaseActivity.class);
        chat = Robolectric.buildActivity(cls, intent).setup();
        return chat.get();
    }

    private boolean shows(String text) {
        // Bodies must match exactly, so a hint is only found when it is formatted with the same
        // arguments.
        for (MqttMessage m : chat.get().getAdapter().getMessages()) {
            if (text.equals(m.getTextMessageBody())) {
                return true;
            }
        }
        return false;
    }

    /** The text the chat list shows in the row of the message with this body. */
    private String rowText(String body) {
        return rowText(body, R.id.lanveria_kefu_hint_tips_val);
    }

    private String rowText(String body, int textViewId) {
        MessageAdapter adapter = chat.get().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (body.equals(adapter.getItem(i).getTextMessageBody())) {
                // A row view is built from the adapter to read what the list displays, which can
                // differ from the message body.
                View row = adapter.getView(i, null, chat.get().getListView());
                return ((TextView) row.findViewById(textViewId)).getText().toString();
            }
        }
        return null;
    }

    private ConversationStatus status() {
        return LanveriaConversation.getInstance().getConversationStatus();
    }

    private void openSession() throws Exception {
        openChat("2");
        // The session counts as open once the server has logged chatready with code 1 and the
        // conversation has reached SESSION.
        until(() -> im.lines().contains("im chatready " + CID + " code 1") && status() == ConversationStatus.SESSION);
    }

    /** The agent hands the session to another agent (or the robot); the client logs in there. */
    private void shiftTo(String fid) throws Exception {
        im.command("shift " + fid);
        // Done when the client's current fid is the new one and the conversation is back in
        // SESSION.
        until(() -> fid.equals(LanveriaConversation.getInstance().getCurrentServiceFid()) && status() == ConversationStatus.SESSION);
    }

    @Test
    public void setEnvParamsGivesModuleSwitchesToLuaAndPrefs() throws Exception {
        im.command("modules {\"advise\":0,\"appeal\":1,\"report\":1,\"chat\":1,\"bot\":1}");
        // The module switches set on the server come back to Lua as JSON, fetched by a GET of
        // client/settings.
        JSONObject modules = new JSONObject(lua("setEnvParams", ENV));
        assertEquals(0, modules.getInt("advise"));
        assertEquals(1, modules.getInt("bot"));
        assertTrue(im.lines().contains("im http GET client/settings"));
        assertEquals("27", IMSharedPreferencesUtils.getCurDynamicTabsHistory(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void offlineMessageCountCountsUnackedAgentMessages() throws Exception {
        im.say(CID, "1", "are you there");
        // One agent message that the client has not acked counts as one offline message.
        assertEquals(1, new JSONObject(lua("getOfflineMsgNum", "{}")).getInt("num"));
    }

    @Test
    public void enterChatOpensScreenByRoleAndReportsBadJson() throws Exception {
        assertEquals(VipChatActivity.class.getName(), enterChatIntent("{\"role\":\"3\"}").getComponent().getClassName());
        assertEquals(NormalChatActivity.class.getName(), enterChatIntent("{\"role\":\"2\"}").getComponent().getClassName());
        // Unparseable enterChat input answers code -1.
        assertEquals(-1, new JSONObject(lua("enterChat", "{bad")).getInt("code"));
    }

    @Test
    public void connectSubscribeLoginAndChatReady() throws Exception {
        openSession();
        // Login was logged with code 1 for this conversation, and the greeting hint names agent1.
        assertTrue(im.lines().contains("im login " + CID + " code 1"));
        String hint = chat.get().getString(R.string.lanveria_kefu_hint_tips_str, "Agent agent1");
        until(() -> shows(hint));
    }

    @Test
    public void textGoesToAgentAndReplyComesBackAcked() throws Exception {
        openSession();
        BaseActivity a = chat.get();
        ((EditText) a.findViewById(IMResUtil.getResofR(a).getId("appkefu_inputbar_edittext"))).setText("hello");
        // Typing into the input bar and clicking the plus view sends the text, which the server
        // logs as going to the agent.
        a.findViewById(IMResUtil.getResofR(a).getId("appkefu_inputbar_plus")).performClick();
        until(() -> im.lines().contains("im " + CID + " -> agent hello"));
        im.say(CID, "1", "hi Tom");
        // The reply must both show in the list and be acknowledged back to the server.
        until(() -> shows("hi Tom") && im.lines().stream().anyMatch(l -> l.startsWith("im ack " + CID)));
    }

    @Test
    public void offlineMessagesArriveOnLogin() throws Exception {
        im.say(CID, "1", "left for you");
        openSession();
        // A message left before login makes the login line carry offline 1, and the chat shows it
        // along with the after-offline hint.
        assertTrue(im.lines().contains("im login " + CID + " code 1 offline 1"));
        String after = chat.get().getString(R.string.lanveria_kefu_hint_tips_after_offmsg);
        until(() -> shows("left for you") && shows(after));
    }

    @Test
    public void queuePositionShownAndLoginPolledUntilAdmitted() throws Exception {
        java.lang.reflect.Field poll = BaseActivity.class.getDeclaredField("DELAY_POLL_LOGIN");
        poll.setAccessible(true);
        // Shortened to 300 ms so the queued login is retried quickly, then set back to 30 s at the
        // end of the test.
        poll.setLong(null, 300);
        // With queue 2 the chat first shows waiting position 2; a later poll is logged as code 4
        // wait 1 before the session opens.
        im.command("queue 2");
        openChat("2");
        String second = chat.get().getString(R.string.lanveria_kefu_waiting_in_line, "2");
        until(() -> shows(second));
        assertEquals(second, rowText(second));
        until(() -> im.lines().contains("im login " + CID + " code 4 wait 1"));
        until(() -> status() == ConversationStatus.SESSION);
        poll.setLong(null, 30 * 1000);
    }

    @Test
    public void shiftMovesToOtherAgentAndEndLogsOut() throws Exception {
        openSession();
        shiftTo("1/0/agent2");
        im.command("end");
        // Ending from the server logs the client's logout with end_type 4, and the end hint names
        // the agent the session was shifted to.
        until(() -> im.lines().contains("im logout " + CID + " end_type 4"));
        assertTrue(shows(chat.get().getString(R.string.lanveria_kefu_hint_end_tips_str, "Agent agent2")));
    }

    @Test
    public void backLogsOutAndClosesChat() throws Exception {
        openSession();
        chat.get().back(null);
        // Back ends the session with end_type 1 and finishes the chat activity.
        until(() -> im.lines().contains("im logout " + CID + " end_type 1") && chat.get().isFinishing());
    }

    @Test
    public void messagesAreStoredAndReloadedFromDb() throws Exception {
        openSession();
        im.say(CID, "1", "first words");
        // the first live message also asks chat/history for older messages; let its answer arrive
        until(() -> shows("first words") && im.lines().contains("im http GET chat/history"));
        // Extra pumps give the history answer time to be handled and stored before the activity is
        // destroyed.
        for (int i = 0; i < 20; i++) {
            Start.pump(10);
            Thread.sleep(10);
        }
        chat.pause().stop().destroy();
        im.close();
        startStandIn(); // a server that has forgotten the chat: only the db can bring it back
        openSession();
        im.say(CID, "1", "second words");
        until(() -> shows("second words") && shows("first words"));
    }

    @Test
    public void robotMenuShowsEveryInlineLink() throws Exception {
        openSession();
        shiftTo("1/1/robot1");
        String menu = "{\"head\":\"Pick\",\"links\":[{\"type\":31,\"text\":\"Pay\",\"value\":1},{\"type\":31,\"text\":\"Login\",\"value\":2}]}";
        im.command("robot " + menu);
        until(() -> shows(menu));
        // The menu row's tvTitle text must include both link texts, not just the head.
        String shown = rowText(menu, R.id.tvTitle);
        assertTrue(shown, shown.contains("Pay") && shown.contains("Login"));
    }
}
