/*
 * Stateless big-endian conversions between short or int values and bytes at an offset. The
 * in-place byte swaps turn an already written value into little-endian order.
 */
package com.lanveria.entity.voice.socket.base;

/**
 * 类型转换:按大端(高位在前)在字节数组与 short/int 之间转换;小端包由调用方再反转字节
 */
public class TypeConvert {

	public void short2byte(int v, byte[] b, int off) {
		// Only the low 16 bits of v are written, so 0x1234 gives {0x12, 0x34}.
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public void int2byte(int v, byte[] b, int off) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	public void reverse2Byte(byte[] b, int off) {
		byte t = b[off];
		b[off] = b[off + 1];
		b[off + 1] = t;
	}

	public void reverse4Byte(byte[] b, int off) {
		byte t = b[off];
		b[off] = b[off + 3];
		b[off + 3] = t;
		t = b[off + 1];
		b[off + 1] = b[off + 2];
		b[off + 2] = t;
	}

	public short byte2short(byte[] b, int off) {
		// Masking each byte stops sign extension from mixing the bytes, so {0xff, 0xfe} gives -2
		// as a short.
		return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
	}

	public int byte2int(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8)
				| (b[off + 3] & 0xff);
	}

	/**
	 * 十六进制打印,如 {0x49,0x43} 得到 "49 43 "
	 */
	public String toHexString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		// The loop also stops at the array end, so a len that runs past it prints fewer bytes
		// instead of throwing.
		for (int i = off; i < off + len && i < b.length; i++) {
			sb.append(String.format("%02x ", b[i] & 0xff));
		}
		return sb.toString();
	}
}
