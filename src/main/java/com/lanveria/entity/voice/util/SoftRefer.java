/*
 * A process-wide cache that keeps values behind soft references keyed by arbitrary objects, so the
 * garbage collector can reclaim them under memory pressure. All reads and writes of the map and of
 * the string lock list synchronize on one shared monitor object. tryToGet is the main entry point:
 * it checks the cache, drops entries whose referent was collected or whose Bitmap was recycled,
 * and on a miss runs a caller-supplied getter and stores any non-null result. getInstanceFromClass
 * builds on tryToGet to keep one reflectively constructed instance per class name.
 */
package com.lanveria.entity.voice.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 软引用
 */
public class SoftRefer
{
	private byte[] lock = new byte[0];
	/**
	 * Keys marked by lock() and cleared by unlock(); callers use isLocked() to see whether a load
	 * for that key is already under way.
	 */
	private LinkedList<String> sAsyncLoadLocker = new LinkedList<String>();
	private HashMap<Object, SoftReference<?>> mHashRefs = new HashMap<Object, SoftReference<?>>();
	private SoftRefer()
	{
	}

	private static SoftRefer sInstance = null;

	public static SoftRefer getInstance()
	{
		return sInstance != null ? sInstance : (sInstance = new SoftRefer());
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Object key)
	{
		if (Utility.isNullOrEmpty(key))
			return null;
		T res = null;
		synchronized (lock)
		{
			try
			{
				// The cast is unchecked: a caller asking for the wrong type gets a
				// ClassCastException at its own assignment, not here.
				SoftReference<T> ref = (SoftReference<T>) mHashRefs.get(key);
				if (ref != null)
				{
					// 已被回收的引用从表中移除
					if (Utility.isNullOrEmpty(res = ref.get()))
					{
						mHashRefs.remove(key);
						res = null;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				res = null;
			}
		}
		return res;
	}

	public void lock(String key)
	{
		synchronized (lock)
		{
			sAsyncLoadLocker.add(key);
		}
	}

	public void unlock(String key)
	{
		synchronized (lock)
		{
			sAsyncLoadLocker.remove(key);
		}
	}

	public boolean isLocked(String key)
	{
		synchronized (lock)
		{
			return sAsyncLoadLocker.contains(key);
		}
	}

	public void clearLock()
	{
		sAsyncLoadLocker.clear();
	}

	public <T> void put(Object key, T t)
	{
		if (Utility.isNullOrEmpty(key))
			return;
		synchronized (lock)
		{
			mHashRefs.put(key, new SoftReference<T>(t));
		}
	}

	public <T> void remove(Object key)
	{
		if (Utility.isNullOrEmpty(key))
			return;
		synchronized (lock)
		{
			mHashRefs.remove(key);
		}
	}

	public void releaseReferences()
	{
		synchronized (lock)
		{
			mHashRefs.clear();
		}
	}

	public interface IBaseGetter<T>
	{
		public T fromExtSpace();
	}

	/**
	 * Cached under the class name, so args only matter on the first construction; later calls
	 * return the cached instance whatever args they pass. The constructor is matched on the exact
	 * runtime classes of args, so an Integer argument looks for an Integer parameter, not int. Any
	 * reflection failure is printed and yields null, which tryToGet does not cache.
	 */
	public static <T> T getInstanceFromClass(final Class<T> clz, final Object... args)
	{
		return tryToGet(clz.getName(), new IBaseGetter<T>()
		{

			@Override
			public T fromExtSpace()
			{
				T result = null;
				try
				{
					Class<?>[] cs = new Class[args.length];
					for (int i = 0; i < args.length; i++)
					{
						cs[i] = args[i].getClass();
					}
					Constructor<T> constructor = clz.getDeclaredConstructor(cs);
					constructor.setAccessible(true);
					result = constructor.newInstance(args);
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				return result;
			}

		});
	}

	/**
	 * 提供一套读取缓存的快速方式 <b>使用告知:</b><br>
	 * 
	 * 使用当前缓存方法,可以让一些束手束脚的逻辑写成一行带上外联的程序在第一次获取的时候回在你当前定义的BaseGetter去执行如何得到你需要的数据.并且在下次获取的时候,可以跳过
	 * BaseGetter的获取执行返回数据
	 * 
	 * @param key
	 *            用于存储对象
	 * @param syncGetter
	 *            用于获取对应数据
	 * @return
	 */
	@SuppressWarnings("all")
	public static <T> T tryToGet(Object key, IBaseGetter<T> syncGetter)
	{
		Object res = null;
		if (!Utility.isNullOrEmpty(key))
		{
			SoftRefer softRefer = SoftRefer.getInstance();
			// A recycled Bitmap can still be strongly reachable, so the soft reference alone does
			// not reveal that it is unusable.
			if ((res = softRefer.get(key)) != null && res instanceof Bitmap && ((Bitmap) res).isRecycled())
			{
				res = null;
				softRefer.remove(key);
			}
			if (syncGetter != null && Utility.isNullOrEmpty(res))
			{
				softRefer.remove(key);
				// Example: the first call with key "A" runs the getter and stores its result; a
				// second call returns the stored object without calling the getter until the
				// reference is cleared.
				if ((res = syncGetter.fromExtSpace()) != null)
					softRefer.put(key, res);
			}
		}
		return (T) res;
	}
}
