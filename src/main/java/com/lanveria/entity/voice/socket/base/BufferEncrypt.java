/*
 * Encrypts and decrypts packet bytes in place, one byte at a time, using a table lookup and an XOR
 * with a check byte.
 */
package com.lanveria.entity.voice.socket.base;

/**
 * 包体加解密:逐字节查表。发送表是 0-255 的一个置换,接收表是它的逆表,双方共用这一对表。
 * 校验字节(包头第 10 字节)是明文各字节之和的低 8 位,同时作为每个字节的异或密钥。
 * 解密只看字节本身的位置和校验字节,所以解到缓冲区末尾(含无效字节)也不影响包体。
 */
public class BufferEncrypt {

	public static byte[] m_SendByteMap = new byte[256];

	public static byte[] m_RecvByteMap = new byte[256];

	static {
		for (int i = 0; i < 256; i++) {
			// 167 是奇数,乘法对 256 取模是一一映射
			m_SendByteMap[i] = (byte) (i * 167 + 73);
			// Filling the receive table at each send value makes it the exact inverse, so
			// CrevasseBuffer undoes EncryptBuffer.
			m_RecvByteMap[m_SendByteMap[i] & 0xff] = (byte) i;
		}
	}

	/**
	 * 加密 [start, end),返回校验字节
	 */
	public static int EncryptBuffer(byte[] buffer, int start, int end, byte[] map) {
		byte check = 0;
		for (int i = start; i < end; i++) {
			check += buffer[i];
		}
		for (int i = start; i < end; i++) {
			// Example with the tables above: the bytes {1,2} give check 3, and byte 1 becomes
			// map[1^3] = map[2] = (2*167+73) & 0xff = 151.
			buffer[i] = map[(buffer[i] ^ check) & 0xff];
		}
		return check;
	}

	/**
	 * 解密 [start, end)
	 */
	public static void CrevasseBuffer(byte[] buffer, int start, int end, byte check, byte[] map) {
		for (int i = start; i < end; i++) {
			// Here the lookup comes before the XOR, the reverse of encryption: recv[151] = 2, and
			// 2^3 restores 1.
			buffer[i] = (byte) (map[buffer[i] & 0xff] ^ check);
		}
	}
}
