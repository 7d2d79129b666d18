/*
 * Forwards error and event reports, sent as JSON strings, to the Umeng helper using Game.mGame as
 * context. A report with a blank or absent key uses the two-argument error call.
 */
package com.lanveria.entity.umeng;

import com.lanveria.activity.Game;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengManager {
	public void reportError(String className, String jsonString) {
		String key = null;
		String error = null;
		try {
			JSONObject json = new JSONObject(jsonString);
			error = json.getString("error");
			key = json.getString("key");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// getString throws when a field is absent, so key stays null, for example when "error" is
		// present but "key" is missing. A whitespace-only key counts as blank.
		if (key == null || "".equals(key.trim())) {
			Umeng.error(Game.mGame, error);
		} else {
			Umeng.error(Game.mGame, error, key);
		}
	}

	public void reportEvent(String className, String jsonString) {
		String eventId = null;
		try {
			JSONObject jsonData = new JSONObject(jsonString);
			eventId = jsonData.getString("eventId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If parsing fails, eventId stays null and no event is sent.
		if (eventId != null) {
			Umeng.event(Game.mGame, eventId);
		}
	}
}
