/*
 * Shared singleton for a received segment-end push. Unlike the other messages, its sequence is a
 * byte and its key field is named strMsgkey.
 */
package com.lanveria.entity.voice.socket.speex.protocol;

/**
 * 服务器推送分段结束 0x2024:消息key、语音秒数、序号
 */
public class SERVER_COMMAND_SEGMENT_END_PUSH {
	private static final SERVER_COMMAND_SEGMENT_END_PUSH instance = new SERVER_COMMAND_SEGMENT_END_PUSH();

	public String strMsgkey;
	public short nSec;
	public byte nSequence;

	public static SERVER_COMMAND_SEGMENT_END_PUSH getInstance() {
		return instance;
	}

	public void reset() {
		strMsgkey = null;
		nSec = 0;
		nSequence = 0;
	}
}
