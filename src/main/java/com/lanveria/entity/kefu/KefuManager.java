/*
 * Bridges Lua calls to the customer service module. Each method takes a Lua event key and a JSON
 * string, and wraps the key in a LuaCallBack so every result or error goes back to Lua through
 * CallLuaManager.callLuaEvent under that key. setEnvParams and getDynamicInfo install the callback
 * on the shared manager before calling it. enterChat and getOfflineMsgNum pass the callback with
 * each call instead.
 */
package com.lanveria.entity.kefu;

import com.lanveria.activity.Game;
import com.lanveria.customer.service.main.LanveriaCustomerServiceCallBack;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.entity.luaManager.CallLuaManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lua 调客服模块:把 Lua 的 json 交给 LanveriaCustomerServiceManager,结果以 key 回给 Lua.
 */
public class KefuManager {

    /**
     * 设置环境 {"ssl":..,"abroad":..,"model":..,"gameId":..,"siteId":..,"stationId":..};
     * 取到的模块开关({"advise":..,"appeal":..,"report":..,"chat":..,"bot":..})回给 key
     */
    public void setEnvParams(String key, String param) {
        LanveriaCustomerServiceManager manager = LanveriaCustomerServiceManager.getInstance();
        // The callback is installed on the shared manager before the call. Each later setEnvParams
        // or getDynamicInfo replaces it, so only the newest key receives these results.
        manager.setLanveriaCustomerServiceCallBack(new LuaCallBack(key));
        manager.setEnvParams(Game.mGame, param);
    }

    /**
     * 进入客服聊天 {"role":..,"avatarUri":..,"nickname":..,...};出错时回 {"code":..,"msg":..}
     */
    public void enterChat(String key, String param) {
        LanveriaCustomerServiceManager.getInstance().enterChat(Game.mGame, param, new LuaCallBack(key));
    }

    /**
     * 离线消息数,回 {"num":..};出错时回 {"code":..,"msg":..}
     */
    public void getOfflineMsgNum(String key, String param) {
        // The count comes back to key as {"num":n}, for example {"num":3}.
        LanveriaCustomerServiceManager.getInstance().getOfflineMsgNum(new LuaCallBack(key));
    }

    /**
     * 重新取模块开关 {"token":..}(http 方式不用 token)
     */
    public void getDynamicInfo(String key, String param) {
        LanveriaCustomerServiceManager manager = LanveriaCustomerServiceManager.getInstance();
        manager.setLanveriaCustomerServiceCallBack(new LuaCallBack(key));
        String token = null;
        try {
            // A missing token or an unparsable param leaves token null, and null is passed on as
            // is.
            token = new JSONObject(param).optString("token", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        manager.getDynamicInfo(token);
    }

    private static class LuaCallBack implements LanveriaCustomerServiceCallBack {
        private final String key;

        LuaCallBack(String key) {
            this.key = key;
        }

        @Override
        public void onError(int code, String msg) {
            try {
                // If building the JSON fails, the error is only logged and Lua receives nothing
                // for this key.
                CallLuaManager.callLuaEvent(key, new JSONObject().put("code", code).put("msg", msg).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onGetUnreadMsgNum(int num) {
            try {
                CallLuaManager.callLuaEvent(key, new JSONObject().put("num", num).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onGetDynamicInfo(String modules) {
            // The modules string goes to Lua untouched, while the other callbacks build a JSON
            // object.
            CallLuaManager.callLuaEvent(key, modules);
        }
    }
}
