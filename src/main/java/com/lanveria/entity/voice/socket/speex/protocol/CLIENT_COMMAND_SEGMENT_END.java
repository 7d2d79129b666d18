/*
 * One shared instance holds the key, sequence and seconds of an outgoing segment-end message.
 * reset returns all three to null or zero before the instance is reused.
 */
package com.lanveria.entity.voice.socket.speex.protocol;

/**
 * 客户端分段结束包 0x1012:消息key、序号、语音秒数
 */
public class CLIENT_COMMAND_SEGMENT_END {
	private static final CLIENT_COMMAND_SEGMENT_END instance = new CLIENT_COMMAND_SEGMENT_END();

	public String strMsgKey;
	public int nSequence;
	public short nSec;

	public static CLIENT_COMMAND_SEGMENT_END getInstance() {
		return instance;
	}

	public void reset() {
		strMsgKey = null;
		nSequence = 0;
		nSec = 0;
	}
}
