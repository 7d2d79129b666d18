/*
 * Drives LoginManager's Lua-callable jobs through Start.lua and checks what they leave in the
 * engine dictionary. The head helper calls getHead synchronously, reads the reply string and
 * compares it with the plain JSON kept in AuthHead.myAuthHead. saveGuid must run before head,
 * because head reads back what it stored. Each test begins from Start.start in setUp.
 */
package com.lanveria.entity.login;

import static com.lanveria.stubs.engine.Start.await;
import static com.lanveria.stubs.engine.Start.lua;
import static com.lanveria.stubs.engine.Start.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lanveria.activity.Game;
import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;
import com.lanveria.texaspoker.LanveriaApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    private static final String LM = "com.lanveria.entity.login.LoginManager";
    /**
     * Group and key are the class name with dots turned to underscores plus the method, giving
     * com_lanveria_entity_login_LoginManager_getHead.
     */
    private static final String KEY = LM.replace('.', '_') + "_getHead";

    @Before
    public void setUp() throws Exception {
        Start.start(null);
    }

    /** Lua 同步调 getHead,读回头串;检查格式和两段编码,返回明文 JSON */
    private static JSONObject head(int isGuest) throws Exception {
        Engine.reset();
        lua(LM, "getHead", "{\"api\":7,\"key\":\"app9\",\"mid\":42,\"phonePsw\":\"pw\",\"headType\":3,\"isGuest\":" + isGuest + "}", true);
        pump();
        // The reply has four '&'-separated parts: a version, the seed in hex, encode1 of the plain
        // JSON with that seed, and encode2 of it with 3.
        String[] parts = Engine.getString(KEY, KEY).split("&");
        String plain = ReflectionHelpers.getStaticField(AuthHead.class, "myAuthHead");
        // The seed is read as base 16, so a part of "1f" must match a zSeed of 31.
        int seed = Integer.parseInt(parts[1], 16);
        assertEquals("2.0.0", parts[0]);
        assertEquals(LanveriaApp.getApplication().encode1(plain.getBytes(), seed), parts[2]);
        assertEquals(LanveriaApp.getApplication().encode2(plain.getBytes(), 3), parts[3]);
        JSONObject json = new JSONObject(plain);
        List<String> keys = new ArrayList<String>();
        json.keys().forEachRemaining(keys::add);
        // Keys are compared as an ordered list, so an added, dropped or reordered field fails
        // here.
        assertEquals(Arrays.asList("androidId", "api", "appID", "appVer", "binHash", "blistHash", "iOSModel", "iOSType", "iOSVer",
                "m_dtype", "m_network", "m_operator", "m_os", "m_pixel", "macAddr", "macID", "password", "sitemid", "udid",
                "zSeed", "zUid"), keys);
        assertEquals(seed, json.getInt("zSeed"));
        assertEquals("7", json.getString("api"));
        assertEquals("app9", json.getString("appID"));
        assertEquals(42, json.getInt("zUid"));
        assertEquals("pw", json.getString("password"));
        assertEquals(Game.mGame.mWidth + "*" + Game.mGame.mHeight, json.getString("m_pixel"));
        return json;
    }

    @Test
    public void getHeadAndSaveGuid() throws Exception {
        lua(LM, "saveGuid", "{\"sitemid\":\"g-1\",\"randomGuest\":1}", false);
        pump();
        // A guid saved with randomGuest 1 does not reach the head, so sitemid stays empty.
        assertEquals("", head(0).getString("sitemid"));
        lua(LM, "saveGuid", "{\"sitemid\":\"g-2\",\"randomGuest\":0}", false);
        pump();
        JSONObject user = head(0);
        assertEquals("g-2", user.getString("sitemid"));
        JSONObject guest = head(1);
        assertEquals("", guest.getString("sitemid"));
        // A guest head (isGuest 1) has an empty sitemid and a different macID from the user head.
        assertNotEquals(user.getString("macID"), guest.getString("macID"));

        // Input that is not JSON overwrites the earlier head with an empty string; the call does
        // not throw.
        lua(LM, "getHead", "not json", true);
        pump();
        assertEquals("", Engine.getString(KEY, KEY));
    }

    @Test
    public void isSimulator() throws Exception {
        lua(LM, "isSimulator", "", false);
        // The reply is asynchronous: the result sits in a group named by the id from
        // is_simulator_event_group, and then native_is_simulator_response is called.
        await("call_lua native_is_simulator_response");
        int id = Engine.getInt("is_simulator_event_group", "id", -1);
        assertEquals(0, Engine.getInt("is_simulator_response_" + id, "result", -1));
        Engine.reset();
        // An emulator-style build fingerprint changes the result from 0 to 1.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        lua(LM, "isSimulator", "", false);
        await("call_lua native_is_simulator_response");
        id = Engine.getInt("is_simulator_event_group", "id", -1);
        assertEquals(1, Engine.getInt("is_simulator_response_" + id, "result", -1));
    }
}
