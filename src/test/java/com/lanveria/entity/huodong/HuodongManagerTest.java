/*
 * Exercises the activity popup under Robolectric. Lua jobs on HuodongManager must reach the page
 * as javascript:mb2js(...) URLs loaded into the popup's WebView, and the page's calls on the
 * js2mobile object must come back as return values or as results sent to Lua. setUp opens the
 * popup once per test and keeps the popup, its WebView and that object. Later steps go through
 * call, js or answer, which reset the engine record and then run the Lua thread and main looper so
 * the loaded URLs are captured in order. act reads results sent to Lua.
 */
package com.lanveria.entity.huodong;

import static com.lanveria.stubs.engine.Start.await;
import static com.lanveria.stubs.engine.Start.lua;
import static com.lanveria.stubs.engine.Start.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lanveria.activity.Game;
import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** 活动弹窗:Lua 调 HuodongManager 的任务 -> mb2js;页面经 js2mobile 调回 -> native_activity_response */
@RunWith(RobolectricTestRunner.class)
public class HuodongManagerTest {
    private static final String HM = "com.lanveria.entity.huodong.HuodongManager";
    private static final String URL = "http://act.example/h5";
    /**
     * ac and auser are JSON strings nested inside this JSON and come back unchanged from callback
     * 18; acId 7, fromId 1 and subkey k form the mb2js(1,...) greeting, and ccGateOpen 1 is what
     * lets callback 34 answer finish.
     */
    private static final String POP = "{\"url\":\"" + URL + "\",\"ac\":\"{\\\"init\\\":1}\",\"auser\":\"{\\\"mid\\\":5}\",\"gameScene\":1,"
            + "\"roomId\":0,\"roomType\":0,\"smallBlind\":0,\"roomName\":\"\",\"venueCosts\":0,\"attr\":\"\",\"seatId\":0,"
            + "\"acId\":7,\"fromId\":1,\"needShow\":1,\"subkey\":\"k\",\"mid\":\"5\",\"ccGateOpen\":\"1\"}";

    private HuodongPopwindow pop;
    private WebView web;
    private String firstUrl;
    /**
     * The URL the WebView had last loaded after each main-looper task of the latest run, one entry
     * per task, so repeats are expected.
     */
    private final List<String> loaded = new ArrayList<String>();
    private HuodongPopwindow.JSInvokeClass page;

    @Before
    public void setUp() throws Exception {
        Start.start(null);
        // The Lua thread is drained and then one main-looper task runs before huodongPopwindow is
        // read, and the first URL is captured before pump can load anything else.
        lua(HM, "showHuodongPop", POP, false);
        Engine.drainLuaThread();
        shadowOf(Looper.getMainLooper()).runOneTask();
        pop = Game.mGame.huodongPopwindow;
        // The WebView is the popup's private field lanveriaWeb, read by reflection, so renaming
        // that field breaks every test here.
        web = ReflectionHelpers.getField(pop, "lanveriaWeb");
        firstUrl = shadowOf(web).getLastLoadedUrl();
        pump();
        // The object registered under js2mobile is kept so js() can call it directly, as the page
        // would.
        page = (HuodongPopwindow.JSInvokeClass) shadowOf(web).getJavascriptInterface("js2mobile");
    }

    /**
     * Runs one HuodongManager job from Lua with a fresh engine record, then collects what the page
     * received.
     */
    private void call(String method, String param) throws Exception {
        Engine.reset();
        lua(HM, method, param, false);
        run();
    }

    /** 主线程的任务一件件跑,记下 WebView 依次加载的 URL(页面也会收到键盘的 mb2js(12,..)) */
    private void run() throws Exception {
        loaded.clear();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Three rounds allow for main-thread work that queues Lua-thread work, which then posts
        // back again; anything needing more rounds is not collected.
        for (int i = 0; i < 3; i++) {
            Engine.drainLuaThread();
            while (!main.isIdle()) {
                main.runOneTask();
                // The last loaded URL is recorded after every task, changed or not, so contains()
                // checks see each mb2js of the run.
                loaded.add(shadowOf(web).getLastLoadedUrl());
            }
        }
    }

    private List<String> mb2js() {
        return loaded;
    }

    private boolean showing() {
        return pop.getHuodongView().isShowing();
    }

    /** 页面调 js2mobile.callback,返回它的返回值 */
    private String js(int type, String json) throws Exception {
        // Reset before the callback so act() and await match only what this page call produced.
        Engine.reset();
        String r = page.callback(type, json);
        run();
        return r;
    }

    /** Lua 收到的 native_activity_response 结果 */
    private static String act() throws Exception {
        // Waits for the native_activity_response call to Lua, then reads result from the group
        // activity_response_<id>, with id taken from activity_enent_group and -1 when absent.
        await("call_lua native_activity_response");
        return Engine.getString("activity_response_" + Engine.getInt("activity_enent_group", "id", -1), "result");
    }

    @Test
    public void showHuodongPop() throws Exception {
        assertEquals(URL, firstUrl);
        assertTrue(showing());
        // After hiding, showing again from Lua sends the greeting built from acId, fromId and
        // subkey; with no answer from the page the popup is closed once 10 seconds are pumped.
        pop.hidePopupWindow();
        call("showHuodongPop", POP);
        assertTrue(showing());
        assertTrue(mb2js().contains("javascript:mb2js(1,{'id':7,'from':1,'subkey':'k'})"));
        pump(10000);
        assertFalse(showing());
        // 页面 10 秒内回 40 就不关
        call("showHuodongPop", POP);
        js(40, "");
        pump(10000);
        assertTrue(showing());
    }

    @Test
    public void roomEvents() throws Exception {
        call("loginRoom", "{\"url\":\"" + URL + "\",\"ac\":\"{}\",\"auser\":\"{}\",\"roomId\":31,\"roomType\":2,\"smallBlind\":50,"
                + "\"roomName\":\"R1\",\"venueCosts\":5,\"attr\":\"\",\"signMoney\":900}");
        assertTrue(mb2js().contains("javascript:mb2js(5,{'tid':31,'ttype':2,'blindmin':50,'tname':\"\\u0052\\u0031\",'venuecosts':5,'tablemoney':900,'attr':{}})"));
        // Asking for type table returns the same table data, except that attr comes back as the
        // string "{}" rather than an object.
        assertEquals("{'tid':31,'ttype':2,'blindmin':50,'tname':\"\\u0052\\u0031\",'venuecosts':5,'tablemoney':900,'attr':\"{}\"}",
                js(18, "{\"type\":\"table\"}"));
        // Sit, stand and logout send mb2js types 7, 8 and 6, each carrying the same tid.
        call("userSit", "{\"roomId\":31,\"seatId\":4}");
        assertTrue(mb2js().contains("javascript:mb2js(7,{'tid':31,'seatid':4})"));
        call("userStand", "{\"roomId\":31,\"seatId\":4}");
        assertTrue(mb2js().contains("javascript:mb2js(8,{'tid':31,'seatid':4})"));
        call("logoutRoom", "{\"roomId\":31}");
        assertTrue(mb2js().contains("javascript:mb2js(6,{'tid':31})"));
    }

    @Test
    public void gameEvents() throws Exception {
        // finalGameResult passes its gameResult string into mb2js type 4 unchanged, keeping its
        // double quotes.
        call("finalGameResult", "{\"gameResult\":\"{\\\"win\\\":3}\"}");
        assertTrue(mb2js().contains("javascript:mb2js(4,{\"win\":3})"));
        call("loudspeakerPush", "{\"loudSpeaker\":\"hi all\"}");
        assertTrue(mb2js().contains("javascript:mb2js(3,\"hi all\")"));
        call("entryGame", "{\"game\":1}");
        assertTrue(mb2js().contains("javascript:mb2js(10,{\"game\":1})"));
        // diceGame rebuilds the object field by field with single-quoted keys, while slotsGame
        // passes its JSON as is; both use type 11.
        call("diceGame", "{\"playerCount\":3,\"ante\":10,\"gameID\":2,\"mid\":5,\"betArea\":[1,2],\"winArea\":[2]}");
        assertTrue(mb2js().contains("javascript:mb2js(11,{'playerCount':3,'ante':10,'gameID':2,'mid':5,'betArea':[1,2],'winArea':[2]})"));
        call("slotsGame", "{\"slots\":7}");
        assertTrue(mb2js().contains("javascript:mb2js(11,{\"slots\":7})"));
        // spineappleGame also uses type 11, and its settleInfo string becomes an object.
        call("spineappleGame", "{\"playerCount\":2,\"ante\":20,\"gameID\":4,\"mid\":5,\"pokerInfo\":[9],\"settleInfo\":\"{}\"}");
        assertTrue(mb2js().contains("javascript:mb2js(11,{'playerCount':2,'ante':20,'gameID':4,'mid':5,'pokerInfo':[9],'settleInfo':{}})"));
    }

    @Test
    public void ccgate() throws Exception {
        // Callback 34 answers param_error for an empty data string; with data it answers finish
        // and sends Lua action 34, the callbackId and data parsed as JSON.
        assertEquals("param_error", js(34, "{\"action\":5,\"callbackId\":\"cb1\",\"data\":\"\"}"));
        assertEquals("finish", js(34, "{\"action\":5,\"callbackId\":\"cb1\",\"data\":\"{\\\"a\\\":1}\"}"));
        assertEquals("{\"action\":34,\"callbackId\":\"cb1\",\"data\":{\"a\":1}}", act());
        // The HTTP answer for cb1 goes back to the page under that id with result suc, given
        // h5_result 1.
        call("ccgateH5HttpCallback", "{\"h5_callbackId\":\"cb1\",\"h5_data\":\"{\\\"x\\\":2}\",\"h5_result\":\"1\"}");
        assertTrue(mb2js().contains("javascript:mb2js('cb1',{'result':'suc','data':{\"x\":2}})"));
        // Reopening the popup with ccGateOpen 0 makes the same request answer failure.
        call("showHuodongPop", POP.replace("\"ccGateOpen\":\"1\"", "\"ccGateOpen\":\"0\""));
        assertEquals("failure", js(34, "{\"action\":5,\"callbackId\":\"cb1\",\"data\":\"{}\"}"));
    }

    @Test
    public void logoutHuodong() throws Exception {
        // logoutHuodong clears both the Game's popup reference and the stored activity URL.
        call("logoutHuodong", "");
        assertNull(Game.mGame.huodongPopwindow);
        assertNull(HuodongInfo.getInstance().getHuodongUrl());
    }

    @Test
    public void pageActions() throws Exception {
        // Callback 2 returns 1, sends Lua the room request with sit renamed autoSit and tid
        // renamed roomId, and hides the popup; callback 1 then shows it again.
        assertEquals("1", js(2, "{\"minBlind\":10,\"maxBlind\":20,\"tid\":31,\"sit\":1}"));
        assertEquals("{\"action\":2,\"autoSit\":1,\"maxBlind\":20,\"minBlind\":10,\"roomId\":31}", act());
        assertFalse(showing());
        js(1, "");
        assertTrue(showing());
        js(4, "");
        assertEquals("{\"action\":4}", act());
        // Page fields are renamed before they reach Lua: red becomes showred, pic becomes url,
        // tips becomes text and tip becomes tips, and callback 15's id is not passed on.
        js(14, "{\"red\":1}");
        assertEquals("{\"action\":14,\"showred\":1}", act());
        js(15, "{\"id\":3,\"pic\":\"p.png\",\"tips\":\"t\",\"hide\":1,\"mclick\":\"m\"}");
        assertEquals("{\"action\":15,\"hide\":1,\"mclick\":\"m\",\"text\":\"t\",\"url\":\"p.png\"}", act());
        js(16, "{\"mid\":5,\"tip\":\"t\"}");
        assertEquals("{\"action\":16,\"mid\":5,\"tips\":\"t\"}", act());
        // Callback 17 shows its tip as a toast.
        js(17, "{\"tip\":\"hello\"}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // Callback 18 returns POP's ac string for init and its auser string for user.
        assertEquals("{\"init\":1}", js(18, "{\"type\":\"init\"}"));
        assertEquals("{\"mid\":5}", js(18, "{\"type\":\"user\"}"));
        // Callback 19 switches the loading_progress view in the WebView's parent between VISIBLE
        // and GONE.
        View loading = ((View) web.getParent()).findViewById(com.lanveria.texas.engine.game.R.id.loading_progress);
        js(19, "{\"loading\":1}");
        assertEquals(View.VISIBLE, loading.getVisibility());
        js(19, "{\"loading\":0}");
        assertEquals(View.GONE, loading.getVisibility());
        js(20, "");
        assertEquals("{\"action\":20}", act());
        // Callback 20 also resends the greeting, now with id 3 instead of POP's 7, matching the id
        // given to callback 15 above.
        assertTrue(mb2js().contains("javascript:mb2js(1,{'id':3,'from':1,'subkey':'k'})"));
        js(33, "");
        assertEquals("{\"action\":33}", act());
        // Callback 41 with type 1 opens the URL through an ACTION_VIEW intent started from the
        // Game activity.
        js(41, "{\"url\":\"http://x.example/\",\"type\":1}");
        Intent view = shadowOf(Game.mGame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://x.example/", view.getDataString());
        // Unparseable JSON makes callback 2 return an empty string.
        assertEquals("", js(2, "{bad"));
    }

    /** 页面经 Facebook 取好友、发邀请(或发短信)、分享:Facebook 对话框由替身 FacebookApp 回答 */
    @Test
    public void pageFacebook() throws Exception {
        com.facebook.login.LoginManager.getInstance().logOut();
        // Each Facebook request here ends only when FacebookApp is answered through Lua, and its
        // result reaches the page as an mb2js keyed by the page's callbackId.
        js(32, "{\"type\":\"fb\",\"callbackId\":\"i1\",\"ids\":\"100002\",\"title\":\"t\",\"msg\":\"m\",\"data\":\"d\"}");
        answer("cancel");
        // A cancelled invite reports result cancel for i1.
        awaitMb2js("javascript:mb2js(\"i1\",{\"result\":\"cancel\"})");
        js(31, "{\"type\":\"fb\",\"callbackId\":\"f1\"}");
        answer("ok");
        // The friend list for f1 arrives as a data array of id and name pairs.
        awaitMb2js("javascript:mb2js(\"f1\",{\"data\":[{\"id\":\"100002\",\"name\":\"Amy\"},{\"id\":\"100003\",\"name\":\"Ben\"},{\"id\":\"100004\",\"name\":\"Chen\"}]})");
        js(32, "{\"type\":\"fb\",\"callbackId\":\"i2\",\"ids\":\"100002\",\"title\":\"t\",\"msg\":\"m\",\"data\":\"d\"}");
        answer("ok");
        awaitMb2js("javascript:mb2js(\"i2\",{\"result\":\"succ\"})");
        // 短信邀请:没有 SIM 卡时 1 秒后回 err
        js(32, "{\"type\":\"tel\",\"callbackId\":\"t1\",\"ids\":\"5551234\",\"content\":\"c\"}");
        Thread.sleep(1000);
        awaitMb2js("javascript:mb2js(\"t1\",{\"result\":\"err\"})");
        js(29, "{\"type\":\"fb\",\"img\":\"\",\"desc\":\"d\"}");
        // A null URL never matches, so this always runs all 50 rounds, about half a second of
        // sleeps, before the share dialog is answered.
        awaitMb2js(null);
        answer("ok");
        // A finished share is reported under the number 29 rather than a callbackId.
        awaitMb2js("javascript:mb2js(29,{'result':'suc'})");
    }

    private void answer(String choice) throws Exception {
        // The answer goes through the same Lua call path as the jobs, and run() then collects what
        // the page got.
        lua("com.lanveria.stubs.facebook.FacebookApp", "answer", "{\"choice\":\"" + choice + "\"}", false);
        run();
    }

    /** 等页面收到这个 mb2js(Graph 请求和图片下载在后台线程) */
    private void awaitMb2js(String url) throws Exception {
        // Starts from what the last run collected, so a URL already loaded before waiting still
        // counts.
        List<String> all = new ArrayList<String>(loaded);
        // Up to 50 tries 10 ms apart, each running the threads again and adding their URLs; a miss
        // fails with every collected URL in the message.
        for (int i = 0; i < 50 && !all.contains(url); i++) {
            Thread.sleep(10);
            run();
            all.addAll(loaded);
        }
        assertTrue(all.toString(), url == null || all.contains(url));
    }

    @Test
    public void back() throws Exception {
        // 第一次 Back 发 mb2js(0),500 ms 后 AppActivity 的消息 9 关窗;页面回 100 {id:0} 就取消
        pop.getHuodongView().onBackPressed();
        assertEquals("javascript:mb2js(0)", shadowOf(web).getLastLoadedUrl());
        // Answering 100 with id 0 cancels the pending close, so the popup still shows after 600 ms
        // are pumped.
        js(100, "{\"id\":0}");
        pump(600);
        assertTrue(showing());
        Thread.sleep(520);
        // The second Back gets no answer from the page, so the popup is closed once 600 ms are
        // pumped.
        pop.getHuodongView().onBackPressed();
        pump(600);
        assertFalse(showing());
    }
}
