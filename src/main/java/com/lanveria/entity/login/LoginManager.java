/*
 * Handlers called from Lua with a key and a JSON parameter. They build an auth header, store a
 * guest id, and report whether the device is an emulator. Results go back through AppActivity's
 * dictionary: getHead writes a string, and callLua writes the emulator flag under a per-call
 * dictionary name and then calls a Lua function to read it.
 */
package com.lanveria.entity.login;

import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.made.AppActivity;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    private static final String LUA_RESPOND_KEY_ID = "id";
    private static final String LUA_RESPOND_GROUP = "is_simulator_event_group";
    private static final String LUA_RESPOND_DICTNAME = "is_simulator_response_";
    private static final String LUA_RESPOND_RESULT = "result";

    public void getHead(String groupKey, String param) {
        String strHead = "";
        try {
            JSONObject jsParam = new JSONObject(param);
            int api = jsParam.getInt("api");
            String key = jsParam.getString("key");
            int mid = jsParam.getInt("mid");
            String pwd = jsParam.getString("phonePsw");
            int ver = jsParam.getInt("headType");
            int isGuest = jsParam.getInt("isGuest");
            strHead = AuthHead.getInstance().getHead(api, key, mid, pwd, ver, isGuest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always written, with groupKey as both dictionary and key. A JSON error leaves strHead as
        // "".
        AppActivity.dict_set_string(groupKey, groupKey, strHead);
    }

    public void saveGuid(String key, String param) {
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(param);
            String guid = jsonData.getString("sitemid");
            int randomGuest = jsonData.getInt("randomGuest");
            // The id is saved only when randomGuest is 0; every other value skips saving.
            if (randomGuest == 0) {
                LoginUtil.saveGUID(Game.mGame, guid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void isSimulator(String key, String param) {
        boolean isSimulator = LoginUtil.isSimulator(Game.mGame);
        Log.i("isSimulator", "isSimulator = " + isSimulator);
        callLua(isSimulator);
    }

    private String getDictName(int id) {
        // Locale.US keeps the digits ASCII. For id 42 the name is "is_simulator_response_42".
        String dictName = String.format(Locale.US, "%s%d", LUA_RESPOND_DICTNAME, id);
        return dictName;
    }

    public void callLua(boolean isSimulator) {
        Log.i("isSimulator", "callLua  isSimulator = " + isSimulator);
        // A per-call id lets Lua find the dictionary holding this response among earlier ones.
        int id = Math.abs(new Random(System.currentTimeMillis()).nextInt());
        final String dictName = getDictName(id);
        final int result = (isSimulator ? 1 : 0);
        // Both dictionary writes must finish before call_lua, so Lua reads the id and then looks
        // up the matching result dictionary.
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.dict_set_int(LUA_RESPOND_GROUP, LUA_RESPOND_KEY_ID, id);
                Log.i("isSimulator", "callLua  result = " + result);
                AppActivity.dict_set_int(dictName, LUA_RESPOND_RESULT, result);
                AppActivity.call_lua("native_is_simulator_response");
            }
        });
    }
}
