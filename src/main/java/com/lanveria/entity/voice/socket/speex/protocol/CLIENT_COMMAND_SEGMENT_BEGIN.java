/*
 * One shared holder for the fields of an outgoing segment-begin message, reached through
 * getInstance. reset clears every field so no value carries over into the next message. uids is
 * null after reset, so the caller has to supply a new list.
 */
package com.lanveria.entity.voice.socket.speex.protocol;

import java.util.ArrayList;

/**
 * 客户端分段开始包 0x1010:消息key、类型、接收人数与uid列表、来源、序号
 */
public class CLIENT_COMMAND_SEGMENT_BEGIN {
	private static final CLIENT_COMMAND_SEGMENT_BEGIN instance = new CLIENT_COMMAND_SEGMENT_BEGIN();

	public String strMsgKey;
	public byte nMsgType;
	public short mTonum;
	public ArrayList<Integer> uids;
	public byte nFrom;
	public int nSequence;

	public static CLIENT_COMMAND_SEGMENT_BEGIN getInstance() {
		return instance;
	}

	public void reset() {
		strMsgKey = null;
		nMsgType = 0;
		mTonum = 0;
		uids = null;
		nFrom = 0;
		nSequence = 0;
	}
}
