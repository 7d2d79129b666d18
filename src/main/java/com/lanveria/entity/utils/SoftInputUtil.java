/*
 * Builds a HiddenEditDialog from JSON input settings and shows it, and keeps the latest one in a
 * static field so the static dismiss method can hide it.
 */
package com.lanveria.entity.utils;

import com.lanveria.activity.Game;
import com.lanveria.widget.HiddenEditDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示隐藏的EditText
 */
public class SoftInputUtil {
	public static int softInputHeight = 0;
	/**
	 * Each show replaces this reference. Dismissing before any show does nothing.
	 */
	private static HiddenEditDialog mEdit;

	/**
	 * 弹出输入框
	 *
	 * @param jsonStr
	 */
	public void showHiddenEditDialog(String className, String jsonStr) {
		try {
			String content;
			int inputMode, inputFlag, inputReturnType, inputMaxLength;

			JSONObject json = new JSONObject(jsonStr);
			// The opt getters default missing fields to an empty string or 0 instead of throwing.
			// Only malformed JSON reaches the catch.
			content = json.optString("content");
			inputMode = json.optInt("inputMode");
			inputFlag = json.optInt("inputFlag");
			inputReturnType = json.optInt("inputReturnType");
			inputMaxLength = json.optInt("inputMaxLength");

			mEdit = new HiddenEditDialog(Game.mGame, content, inputMode,
					inputFlag, inputReturnType, inputMaxLength);
			mEdit.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 隐藏输入框
	 */
	public static void dismissHiddenEditDialog() {
		if (mEdit != null) {
			mEdit.hidden();
		}
	}

}
