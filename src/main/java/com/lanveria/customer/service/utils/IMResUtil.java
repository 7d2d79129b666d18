package com.lanveria.customer.service.utils;

import android.content.Context;

/**
 * 按名字取资源 id (getIdentifier)。
 * KFEmotionMaps 的字段初始化时 context 还是 null,这时用上次记下的 Application Context。
 */
public class IMResUtil {

	private static IMResUtil instance;

	private final Context context;

	private IMResUtil(Context context) {
		this.context = context;
	}

	public static synchronized IMResUtil getResofR(Context context) {
		if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
			instance = new IMResUtil(context.getApplicationContext());
		}
		return instance;
	}

	public int getLayout(String name) {
		return getIdentifier(name, "layout");
	}

	public int getId(String name) {
		return getIdentifier(name, "id");
	}

	public int getDrawable(String name) {
		return getIdentifier(name, "drawable");
	}

	public int getString(String name) {
		return getIdentifier(name, "string");
	}

	private int getIdentifier(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
