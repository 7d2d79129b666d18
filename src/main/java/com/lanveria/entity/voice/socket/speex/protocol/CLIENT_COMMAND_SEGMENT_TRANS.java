/*
 * One shared instance carries an outgoing voice segment's key, sequence and data bytes. Every
 * caller gets the same object, so it has to be filled and sent before the next use.
 */
package com.lanveria.entity.voice.socket.speex.protocol;

/**
 * 客户端分段语音包 0x1011:消息key、序号、speex 数据
 */
public class CLIENT_COMMAND_SEGMENT_TRANS {
	private static final CLIENT_COMMAND_SEGMENT_TRANS instance = new CLIENT_COMMAND_SEGMENT_TRANS();

	public String strMsgKey;
	public int nSequence;
	public byte[] szContent;

	public static CLIENT_COMMAND_SEGMENT_TRANS getInstance() {
		return instance;
	}

	public void reset() {
		strMsgKey = null;
		nSequence = 0;
		szContent = null;
	}
}
