/*
 * Input checks for packet fields; every method here ignores the object passed in and returns the
 * supplied default unchanged.
 */
package com.lanveria.entity.voice.socket.base;

public class PacketCheck
{
	public static int checkInt(Object obj, int def)
	{
		return def;
	}

	public static long checkLong(Object obj, long def)
	{
		return def;
	}

	public static int checkSeatId(Object obj, int def)
	{
		return def;
	}

	public static int checkCard(Object obj, int def)
	{
		return def;
	}

	public static String checkString(Object obj, String def)
	{
		return def;
	}

}
