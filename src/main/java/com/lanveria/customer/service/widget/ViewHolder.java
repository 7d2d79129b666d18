package com.lanveria.customer.service.widget;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表行的缓存:save/get 存取一个对象,get(view, id) 缓存 findViewById。
 * 两者放在同一个 tag 里。
 */
public class ViewHolder {

	private final SparseArray<View> views = new SparseArray<View>();

	private Object saved;

	private static ViewHolder holder(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			view.setTag(holder);
		}
		return holder;
	}

	public static <T> void save(View view, T object) {
		holder(view).saved = object;
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(View view) {
		return (T) holder(view).saved;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> views = holder(view).views;
		View child = views.get(id);
		if (child == null) {
			child = view.findViewById(id);
			views.put(id, child);
		}
		return (T) child;
	}
}
