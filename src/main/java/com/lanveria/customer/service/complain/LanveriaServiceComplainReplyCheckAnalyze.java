/*
 * Turns a JSON reply into a map from each data entry's tag to its lang_text, and fills it only
 * when code is 0. A missing code counts as -1, a repeated tag keeps the last text, and a parse
 * error stops the loop, returning whatever was stored so far.
 */
package com.lanveria.customer.service.complain;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanveriaServiceComplainReplyCheckAnalyze {
	public static Map<String, String> getServiceComplainReply(
			String contentString) {
		Map<String, String> textCheckMap = new HashMap<String, String>();
		String replyMsg = "";
		try {
			JSONObject jsonObject = new JSONObject(contentString);
			int stateCode = jsonObject.optInt("code", -1);
			if (stateCode == 0) {// 获取审查语句成功

				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject currentObject = jsonArray.getJSONObject(i);
					String key = currentObject.getString("tag");
					replyMsg = currentObject.getString("lang_text");
					textCheckMap.put(key, replyMsg);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return textCheckMap;
	}
}
