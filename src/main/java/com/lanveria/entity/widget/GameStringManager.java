/*
 * Parses val as JSON and passes its required "native_strs" string to GameString.initString; bad
 * JSON or a missing key is printed and GameString.initString is not called.
 */
package com.lanveria.entity.widget;

import org.json.JSONObject;

/**
 * @Package com.lanveria.entity.widget
 * @ClassName: GameStringManager
 */
public class GameStringManager
{
	/**
	 * @Title: initString
	 * @Description: TODO(初始化字符串)
	 * @param key
	 * @param val
	 */
	public void initString(String key, String val)
	{
		try
		{
			JSONObject js = new JSONObject(val);
			String string = js.getString("native_strs");
			GameString.initString(string);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
