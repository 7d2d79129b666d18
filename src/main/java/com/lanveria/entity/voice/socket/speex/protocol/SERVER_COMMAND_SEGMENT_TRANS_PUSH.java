/*
 * Shared singleton for a received voice segment. szContent holds the data bytes, and reset drops
 * that reference along with the key and sequence.
 */
package com.lanveria.entity.voice.socket.speex.protocol;

/**
 * 服务器推送分段语音 0x2023:消息key、序号、speex 数据
 */
public class SERVER_COMMAND_SEGMENT_TRANS_PUSH {
	private static final SERVER_COMMAND_SEGMENT_TRANS_PUSH instance = new SERVER_COMMAND_SEGMENT_TRANS_PUSH();

	public String strMsgKey;
	public int nSequence;
	public byte[] szContent;

	public static SERVER_COMMAND_SEGMENT_TRANS_PUSH getInstance() {
		return instance;
	}

	public void reset() {
		strMsgKey = null;
		nSequence = 0;
		szContent = null;
	}
}
