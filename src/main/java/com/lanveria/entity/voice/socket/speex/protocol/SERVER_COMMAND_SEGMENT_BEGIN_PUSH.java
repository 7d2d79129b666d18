/*
 * Shared singleton holding the fields of a received segment-begin push. Only one object exists, so
 * a reader should copy what it needs before the next push overwrites it. reset clears any leftover
 * values.
 */
package com.lanveria.entity.voice.socket.speex.protocol;

/**
 * 服务器推送分段开始 0x2022:发送者uid、类型、来源、时间戳、序号、发送者名字、消息key
 */
public class SERVER_COMMAND_SEGMENT_BEGIN_PUSH {
	private static final SERVER_COMMAND_SEGMENT_BEGIN_PUSH instance = new SERVER_COMMAND_SEGMENT_BEGIN_PUSH();

	public int nUserId;
	public byte nMsgType;
	public byte nFrom;
	public int nTimeStamp;
	public int nSequence;
	public String strUserName;
	public String strMsgKey;

	public static SERVER_COMMAND_SEGMENT_BEGIN_PUSH getInstance() {
		return instance;
	}

	public void reset() {
		nUserId = 0;
		nMsgType = 0;
		nFrom = 0;
		nTimeStamp = 0;
		nSequence = 0;
		strUserName = null;
		strMsgKey = null;
	}
}
