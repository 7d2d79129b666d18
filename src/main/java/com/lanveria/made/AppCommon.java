/*
 * Reads the isDebug flag from a JSON string and applies it as the application-wide debug setting.
 */
package com.lanveria.made;

import com.lanveria.texaspoker.LanveriaApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCommon {

	public void setDebug(String command, String jsonString) {

		try {
			JSONObject jObj = new JSONObject(jsonString);
			// A missing key yields false, and malformed JSON also ends with debug off.
			boolean flag = jObj.optBoolean("isDebug", false);

			LanveriaApp.getApplication().setDebug(flag);
		} catch (JSONException e) {
			e.printStackTrace();
			LanveriaApp.getApplication().setDebug(false);
		}

	}
}
