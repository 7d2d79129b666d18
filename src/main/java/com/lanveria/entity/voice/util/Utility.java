/*
 * Emptiness test that treats null, zero-length text, empty collections, empty maps and zero-length
 * arrays alike.
 */
package com.lanveria.entity.voice.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class Utility
{
	/**
	 * null、空字符串、空数组、空集合或空 Map 都算空
	 */
	public static boolean isNullOrEmpty(Object obj)
	{
		if (obj == null)
			return true;
		if (obj instanceof CharSequence)
			return ((CharSequence) obj).length() == 0;
		if (obj instanceof Collection)
			return ((Collection<?>) obj).isEmpty();
		if (obj instanceof Map)
			return ((Map<?, ?>) obj).isEmpty();
		// Array.getLength also handles primitive arrays such as int[]. Any other kind of object is
		// never empty.
		return obj.getClass().isArray() && Array.getLength(obj) == 0;
	}
}
