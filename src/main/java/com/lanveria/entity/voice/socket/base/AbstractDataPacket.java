/*
 * Base class for a binary network packet that is written and read through one growable byte buffer
 * with a single cursor, position. Writes append big-endian values, or little-endian when BigEndian
 * is false, and grow the buffer on demand. Reads are bounded by readLength, set through
 * setReadLength; any read that would pass it logs the bytes, sets EOP and returns 0, an empty
 * string or null. Subclasses supply header parsing, command tests and decoding, and allocPacket
 * picks the Speex subclass by protocol version.
 */
package com.lanveria.entity.voice.socket.base;

import android.util.Log;

import com.lanveria.entity.voice.socket.speex.DataPacket_Speex;
import com.lanveria.texaspoker.LanveriaApp;

import java.io.UnsupportedEncodingException;

public abstract class AbstractDataPacket {

	/**
	 * Starting capacity of 8192 bytes; realloc adds 1024-byte steps beyond it.
	 */
	public static final int PACKET_INIT_SIZE = 8 * 1024;
	/** each size for extending */
	public static final int PACKET_EXTEND_SIZE = 1024; // 1k;

	/**
	 * Upper bound on a read string's length prefix; a longer prefix is treated as a read error.
	 */
	public static final int MAX_STRING_LENGTH = 64 * 1024;
	public static final int MAX_BODY_LENGTH = 256 * 1024; // 单包最大长度 256KB

	public static final String EMPTY_STRING = "";

	protected boolean BigEndian = true;
	
	private byte version;
	private byte subVersion;

	protected byte[] buffer; // 包体缓冲

	protected int cmd; // 命令字
	protected int seq; // 序列号

	protected int position; // 当前读写的位置
	protected int bodyLength; // 包体长度(读取时使用)

	protected boolean EOP; // reach end of packet

	protected boolean inUse; // 是否正在被使用
	
	/**
	 * Reads are bounded by this rather than by buffer.length, since the buffer may be larger than
	 * the received packet.
	 */
	protected int readLength; //使用的长度
	
	public TypeConvert tc;

	public AbstractDataPacket() {
		
		this.buffer = new byte[PACKET_INIT_SIZE];
		position = 0;
		EOP = false;
		
		tc = new TypeConvert();
	}

	/**
	 * 处理消息
	 */
	public abstract void decodePacket();

	public abstract int getHeaderLength();

	public abstract int getBodyLength();

	public abstract void parseHeader(byte[] header);

	public void writeSequence(int anInt) {
	}

	/**
	 * Shifts the position bytes already written right by anInt, leaving anInt free bytes at the
	 * start; with 20 bytes written and anInt 8, bytes 0-7 are free and position becomes 28. Values
	 * below 1 do nothing.
	 */
	public void reservedHead(int anInt) {
		if (anInt >= 1)//需要预留头部
		{
			if (position + anInt > buffer.length)//空间不足需要realloc
				realloc(anInt);
			System.arraycopy(buffer, 0,buffer, anInt, position);
			position += anInt;
		}
	}

	/**
	 * Sets the read limit and grows the buffer when it exceeds capacity; with capacity 8192 and
	 * readLength 9000, 808 more bytes are needed, which realloc rounds up to 1024 for 9216 in all.
	 */
	public void setReadLength(int int1) {
		readLength = int1;
		tempInt = readLength - buffer.length;
		if (tempInt > 0) {
			realloc(tempInt);
		}
	}

	/**
	 * 是否客户端登录
	 */
	public abstract boolean isClientLoginCommand();

	/**
	 * 是否登录验证成功
	 */
	public abstract boolean isServerLoginSuccessCommand();

	/**
	 * 是否客户端心跳
	 */
	public abstract boolean isClientHeartCommand();

	/**
	 * 是否服务器心跳
	 */
	public abstract boolean isServerHeartCommand();

	/**
	 * 是否客户端登出
	 */
	public abstract boolean isClientLogoutCommand();

	/**
	 * 是否服务器主动断开连接命令
	 * 
	 */
	public boolean isServerDisconnectCommand() {
		return false;
	}

	/**
	 * 构建心跳包
	 */
	public abstract AbstractDataPacket writeHeartPacket();

	/**
	 * 获取缓冲长度
	 */
	public int getLength() {
		return this.position;
	}

	/**
	 * 是否已到数据末尾
	 */
	public boolean isEOP() {
		return this.EOP;
	}

	// ------------- internal methods -------------

	protected byte[] tempBytes;
	/**
	 * Scratch fields shared by the read and write methods; their values only matter within a
	 * single call.
	 */
	protected int tempInt;

	/**
	 * 扩充包体
	 */
	protected void realloc(int increment) {

		// Grows by the smallest multiple of 1024 that is at least increment, so an increment of
		// 2500 grows the buffer by 3072. Only the first position bytes are copied, so bytes past
		// the cursor are not kept.
		tempInt = PACKET_EXTEND_SIZE;// 缺省扩充量

		while (tempInt < increment)
			// 容纳不下最小扩充量
			tempInt += PACKET_EXTEND_SIZE; // 增加

		tempBytes = new byte[this.buffer.length + tempInt];
		System.arraycopy(this.buffer, 0, tempBytes, 0, this.position);
		this.buffer = tempBytes;
		this.tempBytes = null;
	}

	// ------------- for write -------------

	public void writeByte(byte by) {
		// Each write checks for room for its own width first, then advances position by that
		// width.
		if (this.position + 1 > this.buffer.length) // 空间不足需要realloc
			realloc(1);

		this.buffer[this.position++] = by;
	}
	
	public void writeShort(short sh) {
		if (this.position + 2 > this.buffer.length) // 空间不足需要realloc
			realloc(2);
		tc.short2byte(sh, this.buffer, this.position);
		// Values are converted big-endian and then flipped in place for little-endian packets.
		if (!this.BigEndian) //小端
			tc.reverse2Byte(this.buffer, this.position);
		this.position += 2;
	}

	public void writeInt(int anInt) {
		if (this.position + 4 > this.buffer.length) // 空间不足需要realloc
			realloc(4);
		tc.int2byte(anInt, this.buffer, this.position);

		if (!this.BigEndian) // 小端
		{
			tc.reverse4Byte(this.buffer, this.position);
		}
		this.position += 4;
	}

	/**
	 * Written as two 4-byte ints, low word first; the int cast keeps the lower 32 bits, and
	 * readInt64 reads the words back in the same order.
	 */
	public void writeInt64(long aLong) {
		int low = (int) (aLong & 0xffffffff);
		int high = (int) (aLong >>> 32);
		writeInt(low);
		writeInt(high);
	}

	/**
	 * Encodes as UTF-8 with a 4-byte length that counts a trailing zero byte; "ab" becomes length
	 * 3, then 'a', 'b', 0, seven bytes in all. Null is written as the empty string, giving length
	 * 1 and one zero byte.
	 */
	public void writeString(String aStr) {
		tempBytes = null;
		try {
			if (aStr == null)
				tempBytes = EMPTY_STRING.getBytes("utf-8");
			else
				tempBytes = aStr.getBytes("utf-8");//字符串的编码,可能抛UnsupportedEncodingException
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		writeInt(tempBytes.length + 1);//字符串数据前4B为字符串长度
		tempInt = tempBytes.length + 1;
		
		if (this.position + tempInt > this.buffer.length) // 空间不足需要realloc
			realloc(tempInt);
		
		System.arraycopy(tempBytes, 0, this.buffer, this.position, tempBytes.length);
		this.position += tempBytes.length;
		this.buffer[this.position++] = 0;
		
	}
	
	/**
	 * Writes only the raw UTF-8 bytes, with no length prefix and no trailing zero, so the reader
	 * must get the length some other way.
	 */
	public void writeString2(String aStr) {
		tempBytes = null;
		try {
			if (aStr == null)
				tempBytes = EMPTY_STRING.getBytes("utf-8");
			else
				tempBytes = aStr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		tempInt = tempBytes.length;
		if (this.position + tempInt > this.buffer.length) {
			// 空间不足需要realloc
			realloc(tempInt);
		}
			
		System.arraycopy(tempBytes, 0, this.buffer, this.position, tempBytes.length);
		this.position += tempBytes.length;
	}
	
	public byte[] getBuffer() {
		return this.buffer;
	}

	// ------------- for read -------------

	protected short tempShort;
	/**
	 * 读取Byte类型数据
	 * @return
	 */
	public byte readByte() {
		// The check is against readLength, the received size, not the buffer capacity.
		if (this.position + 1 > readLength) { // 越界
			readError();
			this.EOP = true;
			return 0;
		} else {
			return this.buffer[this.position++]; // 取字节并移位
		}
	}
	
	/**
	 * 读取Short类型数据
	 * @return
	 */
	public short readShort() {
		if (this.position + 2 > readLength) { // 越界
			readError();
			this.EOP = true;
			return 0;
		} else {
			// For little-endian packets, the two bytes are reversed in place in the buffer before
			// conversion.
			if (!this.BigEndian) // 小端时数据可能发生了反转
			{
				tc.reverse2Byte(this.buffer, this.position);
			}

			tempShort = tc.byte2short(this.buffer, this.position);
			this.position += 2; // 移位
			return tempShort;
		}
	}

	/**
	 * 读取Int类型数据
	 * @return
	 */
	public int readInt() {
		if (this.position + 4 > readLength) { // 越界
			readError();
			this.EOP = true;
			return 0;
		} else {
			if (!this.BigEndian) // 小端时数据可能发生了反转
				tc.reverse4Byte(this.buffer, this.position);

			tempInt = tc.byte2int(this.buffer, this.position);
			this.position += 4; // 移位
			return tempInt;
		}
	}

	protected long tempLong;
	/**
	 * 读取Int64类型数据
	 * @return
	 */
	public long readInt64() {
		// All eight bytes are checked up front, so neither inner readInt can fail halfway.
		if (this.position + 8 > readLength) { // 越界
			readError();
			this.EOP = true;
			return 0;
		} else {  
			// 低位按无符号处理,高位按有符号处理,高位*2^32再加低位得到原来的long
			long low = this.readInt() & 0xFFFFFFFFL;
            // The high word keeps its sign and the low word is taken unsigned, so high -1 and low
            // 0xFFFFFFFF rebuild -1.
            long high = this.readInt();
            tempLong = (high << 32) + low;
			
			return tempLong;
		}
	}

	/**
	 * 读取字符串
	 * @return
	 */
	public String readString() {
		// The prefix counts the trailing zero, so a prefix below 1 means no string; the 4 prefix
		// bytes stay consumed and an empty string is returned.
		tempLong = this.readInt(); //前4B为长度

		if (tempLong < 1) {
			Log.e("AbstractDataPacket", "empty string");
			return EMPTY_STRING;
		} else if (tempLong > MAX_STRING_LENGTH || this.position + tempLong > readLength) {
			readError();
			this.EOP = true;
			return EMPTY_STRING;
		} else {
			try {
				String ret;
				
				// The cursor skips the full prefix length, zero included, while only length-1
				// bytes are decoded.
				tempInt = this.position;
				this.position += (int) tempLong;

				ret = new String(this.buffer, tempInt, (int) tempLong - 1, "utf-8"); //number bytes encoded - 1 0x00
				// 字符串包含一个结尾0
				return ret;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				readError();
				this.EOP = true;
				return EMPTY_STRING;
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				readError();
				this.EOP = true;
				return EMPTY_STRING;
			}
		} // end if
	}

	public int getCmd() {
		return this.cmd;
	}

	public abstract void Recycle();

	/**
	 * packetError and readError both log the buffer in hex up to readLength.
	 */
	public void packetError() {
		Log.e("AbstractDataPacket", "error check packet " + tc.toHexString(this.buffer, 0, this.readLength));
	}

	private void readError() {
		Log.e("AbstractDataPacket", "error read packet " + tc.toHexString(this.buffer, 0, this.readLength));
	}

	public void logWrite() {
		if (LanveriaApp.getApplication().isDebug()) {
			Log.d("AbstractDataPacket", "send cmd=0x" + Integer.toHexString(this.cmd) + " seq="
					+ Integer.toString(this.seq) + " length="
					+ Integer.toString(this.position));
			Log.d("AbstractDataPacket", "send" + tc.toHexString(this.buffer, 0, this.position));
		}
	}

	public void logRead() {
		if (LanveriaApp.getApplication().isDebug()) {
			Log.d("AbstractDataPacket", "recv cmd=0x" + Integer.toHexString(this.cmd) + " seq="
					+ Integer.toString(this.seq) + " length="
					+ Integer.toString(this.readLength));
			Log.d("AbstractDataPacket", "recv" + tc.toHexString(this.buffer, 0, this.readLength));
		}
	}

	/**
	 * Only version 2 yields a packet; versions 0, 1 and any other return null.
	 */
	public static AbstractDataPacket allocPacket(int version) {
		switch (version) {
		case 0:
			return null;
		case 1:
			return null;
		case 2:
			return DataPacket_Speex.allocPacket();
		default:
			return null;
		}
	}

	public int getReadLength() {
		return readLength;
	}
	
	/**
	 * new 格式读出缓冲区的byte[]
	 * 
	 * @return
	 */
	protected byte[] readnewString() {

		// Reads a 4-byte length and then that many bytes into a new array, with no trailing zero
		// expected; it pairs with writeNewString. A length below 1 returns null without setting
		// EOP, while an oversize or truncated one also sets EOP.
		byte[] chByte = null;

		if (this.position + 4 > readLength) {
			readError();
			this.EOP = true;
			return null;
		}

		if (!this.BigEndian) { // 小端时数据可能发生了反转
			tc.reverse4Byte(this.buffer, this.position);
		}

		int len = tc.byte2int(this.buffer, this.position);

		this.position += 4; // 移位

		if (len < 1) {
			Log.e("AbstractDataPacket", "empty string");
			return null;
		} else if (len > MAX_STRING_LENGTH || this.position + len > readLength) {
			readError();
			this.EOP = true;
			return null;
		} else {
			int cur = this.position;
			chByte = new byte[len];
			this.position += len;
			System.arraycopy(this.buffer, cur, chByte, 0, chByte.length);
		}

		return chByte;
	}

	/**
	 * new 格式写入缓冲区的byte[]
	 * 
	 */
	protected void writeNewString(byte[] b) {

		// Writes the array's length and then its bytes; unlike writeString, no zero terminator is
		// added.
		writeInt(b.length);

		tempInt = b.length;
		if (this.position + tempInt > this.buffer.length) // 空间不足需要realloc
			realloc(tempInt);

		System.arraycopy(b, 0, this.buffer, this.position, b.length);
		this.position += b.length;

	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public void setSubVersion(byte subVersion) {
		this.subVersion = subVersion;
	}

}
