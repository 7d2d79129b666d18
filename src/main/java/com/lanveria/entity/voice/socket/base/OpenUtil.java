/*
 * Static helpers for the socket layer: big-endian 16-bit writes into byte arrays, UTF-8 encoding,
 * comma-separated hex dumps and trimming an address at its first semicolon.
 */
package com.lanveria.entity.voice.socket.base;

public final class OpenUtil {

	public static void toMsgBytes(byte[] data) {
		final int moffset = 0;
		// The array's own length, cut to 16 bits, goes big-endian into bytes 0 and 1; for a
		// 300-byte array they become 0x01, 0x2C.
		short s = (short) data.length;
		data[moffset + 0] = (byte) ((s >>> 8) & 0xFF);
		data[moffset + 1] = (byte) ((s >>> 0) & 0xFF);
	}

	public static void toHeadBytes(byte[] data, int offset, short s) {
		data[offset + 0] = (byte) ((s >>> 8) & 0xFF);
		data[offset + 1] = (byte) ((s >>> 0) & 0xFF);
	}

	public static byte[] getUTF8Bytes(String str) {
		byte[] bs = null;
		try {
			bs = (str == null ? null : str.getBytes("UTF-8"));
		} catch (Exception e) {
			try {
				bs = str.getBytes("utf-8");
			} catch (Exception e2) {
				bs = str.getBytes();
			}
		}
		return bs;
	}

	public static String toHexString(byte[] msg) {
		if (msg == null) {
			return null;
		} else {
			String str = "";
			for (int i = 0; i < msg.length; i++) {
				// Each byte becomes unpadded lowercase hex plus a comma, so {0x0A, 0xFF} gives
				// "a,ff,".
				str += Integer.toHexString(0x000000FF & msg[i]) + ",";
			}
			return str;
		}
	}

	public static String getRealIP(String ip) {
		if (ip == null) {
			return null;
		} else {
			int index = ip.indexOf(";");
			if (index != -1) {
				ip = ip.substring(0, index);
			}
			return ip;
		}
	}

}
