/*
 * Checks PlatformManage's Facebook jobs from end to end. Start.lua starts a job, and each Facebook
 * dialog it opens is answered ok, cancel or error through answer on the stubs FacebookApp. The
 * outcome is then read from the event_call reply in the engine dictionary. call expects exactly
 * one reply, with CallResult 0 and a JSON result under key_result, while noReply checks that no
 * event_call line appears. Several tests log in first, because the current AccessToken decides
 * whether a later job has to log in by itself.
 */
package com.lanveria.entity.login;

import static com.lanveria.stubs.engine.Start.await;
import static com.lanveria.stubs.engine.Start.lua;
import static com.lanveria.stubs.engine.Start.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.BitmapUtil;
import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PlatformManage 的 Facebook 任务:Lua 调用,Facebook 对话框由替身 FacebookApp 回答,结果回到 Lua */
@RunWith(RobolectricTestRunner.class)
public class PlatformManageTest {
    private static final String PM = "com.lanveria.entity.login.PlatformManage";
    private static final String INVITE = "{\"msg\":\"m\",\"title\":\"t\",\"data\":\"d\",\"ids\":\"100002,100003\"}";

    @Before
    public void setUp() throws Exception {
        Start.start(null);
    }

    /** Lua 调用 method,对话框依次答 answers,返回 Lua 收到的 event_call 结果 */
    static JSONObject call(String method, String param, String... answers) throws Exception {
        Engine.reset();
        lua(PM, method, param, false);
        // Each answer follows a pump, so the dialog it targets is already open. A job needs one
        // answer per dialog: inviteFB with no login needs two, one for the login and one for the
        // invite. Error answers carry the message net down, which loginFB passes back as msg.
        for (String a : answers) {
            pump();
            lua("com.lanveria.stubs.facebook.FacebookApp", "answer", "{\"choice\":\"" + a + "\",\"message\":\"net down\"}", false);
        }
        String key = PM.replace('.', '_') + "_" + method;
        await("call_lua event_call");
        assertEquals(key, Engine.getString("LuaEventCall", "LuaEventCall"));
        // CallResult 0 marks a reply that carries a result. dismissStartDialog, further down, gets
        // 1 and has no result.
        assertEquals(0, Engine.getInt(key, "CallResult", -1));
        return new JSONObject(Engine.getString(key, key + "_result"));
    }

    private static void noReply(String method, String param) throws Exception {
        Engine.reset();
        lua(PM, method, param, false);
        // Pumping for 100 before checking gives a late reply the chance to appear, so its absence
        // means something.
        pump(100);
        assertFalse(Engine.lines().contains("call_lua event_call"));
    }

    @Test
    public void loginFB() throws Exception {
        JSONObject ok = call("loginFB", "", "ok");
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertEquals(1, ok.getInt("result"));
        assertEquals(token.getToken(), ok.getString("token"));
        // expires is the token's expiry as epoch milliseconds, from getTime.
        assertEquals(token.getExpires().getTime(), ok.getLong("expires"));
        assertEquals("100001", ok.getString("uid"));
        assertTrue(token.getPermissions().contains("user_friends"));

        // Cancel replies with result 0 alone. Error replies with -1 and the dialog's message as
        // msg.
        assertEquals("{\"result\":0}", call("loginFB", "", "cancel").toString());
        JSONObject err = call("loginFB", "", "error");
        assertEquals(-1, err.getInt("result"));
        assertEquals("net down", err.getString("msg"));
    }

    @Test
    public void logoutFB() throws Exception {
        call("loginFB", "", "ok");
        // logoutFB sends nothing back to Lua, so its effect shows only as a cleared token and
        // profile.
        noReply("logoutFB", "");
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Profile.getCurrentProfile());
    }

    @Test
    public void share() throws Exception {
        String link = "{\"title\":\"T\",\"content\":\"C\",\"url\":\"http://x.example/\",\"bmpfile\":\"s.png\",\"type\":";
        // share replies 1 with the shared file name on success and -2 on cancel, unlike the 0 that
        // loginFB gives for cancel.
        assertEquals("{\"result\":1,\"file\":\"s.png\"}", call("share", link + "1}", "ok").toString());
        assertEquals("{\"result\":-2}", call("share", link + "1}", "cancel").toString());
        // type 2 分享 getImagePath() 下的图片
        BitmapUtil.saveBitmapAsFile(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Game.mGame.getImagePath(), "s.png", Bitmap.CompressFormat.PNG);
        assertEquals("{\"result\":1,\"file\":\"s.png\"}", call("share", link + "2}", "ok").toString());
        // A share param that holds only a title gets no reply at all.
        noReply("share", "{\"title\":\"T\"}");
    }

    @Test
    public void inviteFB() throws Exception {
        // 没有 user_friends 时先登录:登录取消/出错时回这次调用的键,登录成功后接着发邀请
        com.facebook.login.LoginManager.getInstance().logOut();
        // Dropping the shared FBInviteManager instance makes the next inviteFB build a fresh one.
        FBInviteManager.mInstance = null;
        assertEquals("{\"result\":0}", call("inviteFB", INVITE, "cancel").toString());
        assertEquals("{\"result\":-1}", call("inviteFB", INVITE, "error").toString());
        // The first ok answers the login dialog and the second accepts the invite. toIds echoes
        // the ids from INVITE.
        JSONObject ok = call("inviteFB", INVITE, "ok", "ok");
        assertEquals(1, ok.getInt("result"));
        assertEquals("100002,100003", ok.getString("toIds"));
    }

    @Test
    public void requestIds() throws Exception {
        call("loginFB", "", "ok");
        // Each invited user is stored as requestId_userId, such as id_100002, and deleteRequestId
        // removes only the entry it names.
        String id = call("inviteFB", INVITE, "ok").getString("id");
        JSONObject list = call("getRequestId", "");
        assertEquals(1, list.getInt("result"));
        assertTrue(list.getString("data").contains("\"" + id + "_100002\""));
        noReply("deleteRequestId", "{\"id\":\"" + id + "_100002\"}");
        String data = call("getRequestId", "").getString("data");
        assertFalse(data.contains(id + "_100002"));
        assertTrue(data.contains(id + "_100003"));
    }

    @Test
    public void getInvitionalFriends() throws Exception {
        call("loginFB", "", "ok");
        JSONObject ok = call("getInvitionalFriends", "");
        assertEquals(1, ok.getInt("result"));
        // data is itself a JSON string, and its data array holds two friends here.
        assertEquals(2, new JSONObject(ok.getString("data")).getJSONArray("data").length());
        com.facebook.login.LoginManager.getInstance().logOut();
        // After logout the job needs a login dialog again, and an error answer to it gives result
        // -1.
        assertEquals("{\"result\":-1}", call("getInvitionalFriends", "", "error").toString());
    }

    @Test
    public void dismissStartDialog() throws Exception {
        // 片头视频放完前只记下键,放完才关片头并回 Lua(没有结果,CallResult 1)
        noReply("dismissStartDialog", "");
        // Only after a full Start.SPLASH_MS has been pumped does the stored key get its
        // event_call.
        pump(Start.SPLASH_MS);
        await("call_lua event_call");
        String key = PM.replace('.', '_') + "_dismissStartDialog";
        assertEquals(key, Engine.getString("LuaEventCall", "LuaEventCall"));
        assertEquals(1, Engine.getInt(key, "CallResult", -1));
    }
}
