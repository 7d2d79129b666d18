/*
 * Drives the client side of the voice-server connection: it owns the socket, receives its events
 * and encodes each outgoing request. sendLogin stores the login fields and opens the socket, and
 * the socket's later onConnected builds the login packet from those stored fields, so sendLogin
 * must come first. Incoming packets go to a PacketProcesser_Speex and are then recycled. Failure,
 * timeout and reconnect events update CMD_Speex.voiceServerState. Each send method follows the
 * same sequence: allocPacket, writeBegin with the command and version codes, field writes,
 * writeEnd and sendCmd.
 */
package com.lanveria.entity.voice.socket.speex;

import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.voice.SpeexManager;
import com.lanveria.entity.voice.socket.base.AbstractDataPacket;
import com.lanveria.entity.voice.socket.base.SocketImpl;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_BEGIN;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_END;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_TRANS;

public class CmdSender_Speex implements SocketImpl.OnSocketEvent {
	private static final String Tag = "CmdSender_Speex";
	private static final boolean isDebug = true;
	private Game mActivity;
	private SocketImpl_Speex socket;
	/** 用户登录信息 */
	private short gid;
	private long uid;
	private int tid;
	private String name;
	private String sessionKey;
	private String reserved;
	/**
	 * Wall-clock time of the last TestMultiConnectivity call, shared by all instances. It starts
	 * at 0, so the first call reports no repeat.
	 */
	public static long lastConnectivityTime = 0;
	public static final long CONNECTIVITY_INTERVAL = 3 * 1000;
	private PacketProcesser_Speex mProcess;

	public CmdSender_Speex(Game activity) {
		mActivity = activity;
		socket = new SocketImpl_Speex();
		// Registering this object as the socket's listener is what routes onConnected,
		// onServerPacket and onFailed back here.
		socket.setSocketEvent(this);
		mProcess = new PacketProcesser_Speex(mActivity);
	}

	public void close() {
		if (socket != null)
			socket.close();
		// After close the socket is null; onConnected checks for this and returns.
		socket = null;
	}

	public void onServerPacket(int cmd, DataPacket_Speex dp) {
		mProcess.pro(dp,cmd);
		// The packet is recycled right after processing, so the processor must not keep a
		// reference to dp.
		dp.Recycle();
	}

	private void Profiling(DataPacket_Speex packet) {
		Log.d("Voice", "CmdSender_Speex --> profiling");

	}

	/**
	 * 试图连接是否存在不必要的连接
	 * 
	 * @return 若存在则返回真
	 */
	public static boolean TestMultiConnectivity() {
		long times = System.currentTimeMillis();
		boolean re = true;
		// Returns false when more than 3000 ms have passed since the previous call, otherwise
		// true, and the stored time is updated either way. Example: calls at 10000 and 11500
		// differ by 1500, giving true; a next call at 15000 differs by 3500, giving false.
		if ((times - lastConnectivityTime) > CONNECTIVITY_INTERVAL) {
			re = false;
			lastConnectivityTime = times;
		} else {
			SpeexManager.Logger(Tag, "MultiConnectivity");
			lastConnectivityTime = times;
			re = true;
		}

		return re;
	}

	public void onConnectivity(int c) {}


	public void onConnected() {
		if (socket == null) {
			SpeexManager.Logger(Tag, "null socketImpl");
			return;
		}
		SpeexManager.Logger(Tag, "cmdSender onConnected");
		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		packet.writeBegin(CMD_Speex.CLIENT_COMMAND_LOGIN,
				CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
		// Login layout: short gid, int64 uid, int tid, then the name, session key and reserved
		// strings. The values are whatever sendLogin stored, or 0 and null if it was never called.
		packet.writeShort(gid);
		packet.writeInt64(uid);
		packet.writeInt(tid);
		packet.writeString(name);
		packet.writeString(sessionKey);
		packet.writeString(reserved);
		packet.writeEnd();
		socket.sendCmd(packet);
		Profiling(packet);
	}

	/**
	 * 发送语音
	 * 
	 * @param string
	 *            语音内容
	 * @param ints
	 *            聊天对象的自定义ID
	 */
	public void sendVoice(byte[] string, int[] ints) {

		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		packet.writeBegin(CMD_Speex.CLIENT_COMMAND_SEND_MSG,
				CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
		// Layout: a zero byte, a short fixed at 1, one int per entry of ints in order, a byte 1,
		// then the voice bytes.
		packet.writeByte((byte) 0);
		packet.writeShort((short) 1);
		for (int i = 0; i < ints.length; i++) {
			int id = ints[i];
			packet.writeInt(id);
		}
		packet.writeByte((byte) 1);
		packet.writeBytes(string);

		packet.writeEnd();
		socket.sendCmd(packet);
		Profiling(packet);
	}

	/**
	 * 获取语音索引
	 */
	public void getVoice() {
		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		packet.writeBegin(CMD_Speex.CLIENT_COMMAND_GET_INDEX,
				CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
		packet.writeEnd();
		socket.sendCmd(packet);
		Profiling(packet);
	}

	/**
	 * 获取语音内容
	 * 
	 * @param nNum
	 *            msg条数
	 * @param binKey
	 *            索引
	 */
	public void getVoiceContent(short nNum, byte[] binKey) {
		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		packet.writeBegin(CMD_Speex.CLIENT_COMMAND_RECV_MSG,
				CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
		packet.writeShort(nNum);
		packet.writeBytes(binKey);
		packet.writeEnd();
		socket.sendCmd(packet);
		Profiling(packet);
	}

	public void sendCutBegin(CLIENT_COMMAND_SEGMENT_BEGIN mSendBegin) {
		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		packet.writeBegin(CMD_Speex.CLIENT_COMMAND_SEGMENT_BEGIN,
				CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
		packet.writeString(mSendBegin.strMsgKey);
		packet.writeByte(mSendBegin.nMsgType);
		// The target count is written from mTonum, and the ids are written from the uids list,
		// each as an int.
		packet.writeShort(mSendBegin.mTonum);
		for (int i = 0; i < mSendBegin.uids.size(); i++) {
			int uid = mSendBegin.uids.get(i);
			packet.writeInt(uid);
		}
		packet.writeByte(mSendBegin.nFrom);
		packet.writeInt(mSendBegin.nSequence);
		packet.writeEnd();
		socket.sendCmd(packet);
		Profiling(packet);
	}

	public void sendCutTrans(CLIENT_COMMAND_SEGMENT_TRANS mSendTrans) {
		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		packet.writeBegin(CMD_Speex.CLIENT_COMMAND_SEGMENT_TRANS,
				CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
		packet.writeString(mSendTrans.strMsgKey);
		packet.writeInt(mSendTrans.nSequence);
		packet.writeBytes(mSendTrans.szContent);
		packet.writeEnd();
		socket.sendCmd(packet);
		Profiling(packet);
	}

	public void sendCutEnd(CLIENT_COMMAND_SEGMENT_END mSendEnd) {
		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		packet.writeBegin(CMD_Speex.CLIENT_COMMAND_SEGMENT_END,
				CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
		packet.writeString(mSendEnd.strMsgKey);
		packet.writeShort(mSendEnd.nSec);
		packet.writeInt(mSendEnd.nSequence);
		packet.writeEnd();
		socket.sendCmd(packet);
		Profiling(packet);
	}

	public void onReconnect(int num) {
		SpeexManager.Logger(Tag, "cmdSender onReconnect");
		// A reconnect puts the login state back to INIT and clears SpeexManager's state through
		// resetState.
		CMD_Speex.voiceServerState = CMD_Speex.CLIENT_COMMAND_INIT;
		SpeexManager.resetState();
	}

	public void onFailed() {
		SpeexManager.Logger(Tag, "cmdSender onlogFailed");
		CMD_Speex.voiceServerState = CMD_Speex.SERVER_COMMAND_LOGIN_FAILED;
	}

	public void onLogTimeout() {
		SpeexManager.Logger(Tag, "cmdSender onlogTimeout");
		// Failure and timeout set the same state value, so code reading voiceServerState cannot
		// tell them apart.
		CMD_Speex.voiceServerState = CMD_Speex.SERVER_COMMAND_LOGIN_FAILED;
	}

	/**
	 * 语音服务器登陆
	 */
	public void sendLogin(short gid, long uid, int tid, String name,
			String sessionKey, String reserved) {

		this.gid = gid;
		this.uid = uid;
		this.tid = tid;
		this.name = name;
		this.sessionKey = sessionKey;
		this.reserved = reserved;

		String ip = SpeexInfo.getIp();
		int port = SpeexInfo.getPort();
		
		// The state is reset to INIT before opening the socket; the login packet itself is sent
		// later from onConnected.
		CMD_Speex.voiceServerState = CMD_Speex.CLIENT_COMMAND_INIT;
		socket.open(ip, port);

	}

	/**
	 * 退出语音服务器
	 */
	public void sendLoginOut() {
		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		packet.writeBegin(CMD_Speex.CLIENT_COMMAND_LOGOUT,
				CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
		packet.writeEnd();
		socket.sendCmd(packet);
		Profiling(packet);
			
	}

	@Override
	public void onServerPacket(int cmd, AbstractDataPacket dp) {
		// Packets of any other AbstractDataPacket type are ignored.
		if (dp instanceof DataPacket_Speex)
			onServerPacket(cmd, (DataPacket_Speex) dp);
	}

	@Override
	public void onFailed(int type) {
		// 1、2: 登录失败; 3: 登录超时
		switch (type) {
		case 1:
		case 2:
			onFailed();
			break;
		case 3:
			onLogTimeout();
			break;

		}

	}

}
