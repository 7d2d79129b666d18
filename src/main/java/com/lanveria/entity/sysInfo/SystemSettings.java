/*
 * Vibrates the device for a duration read from a JSON parameter. setshake is an instance entry
 * point that forwards to the static setShakeSwitch.
 */
package com.lanveria.entity.sysInfo;

import android.app.Service;
import android.os.Vibrator;
import android.text.TextUtils;

import com.lanveria.activity.Game;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemSettings {

    public void setshake(String responseKey, String param) {
        setShakeSwitch(param);
    }

    public static void setShakeSwitch(String param) {
        Vibrator vib = (Vibrator) Game.mGame.getSystemService(Service.VIBRATOR_SERVICE);
        // A null or empty param gives 200 ms, {"time":500} gives 500 ms, and an object without
        // "time" or with "time" set to null also gives 200 ms. Malformed JSON causes no vibration
        // at all.
        if (!TextUtils.isEmpty(param)) {
            try {
                JSONObject luaParam = new JSONObject(param);
                if (!luaParam.isNull("time")) {
                    // optInt returns 0 when the value cannot be read as a number, which passes 0
                    // to vibrate.
                    int time = luaParam.optInt("time", 0);
                    vib.vibrate(time);
                } else {
                    vib.vibrate(200);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            vib.vibrate(200);
        }
    }
}
