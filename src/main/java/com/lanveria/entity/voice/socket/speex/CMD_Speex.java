/*
 * Defines the integer command codes of a voice-server packet protocol, with client requests in the
 * 0x10xx range and server replies mostly in 0x20xx. It also holds one shared mutable login state
 * and helpers that turn codes into log text. The sender and receiver in this package write these
 * codes into packet headers and compare incoming codes against them.
 */
package com.lanveria.entity.voice.socket.speex;

import android.util.Log;

public class CMD_Speex {
	// CMD值
	public static final int SERVER_PACKET_VER = 0x0001;
	/**
	 * Both version values equal 1, and every packet built by the sender passes them as the second
	 * and third writeBegin arguments.
	 */
	public static final int SERVER_SUBPACKET_VER2 = 0x0001;

	/* 客户端的所有命令字, high byte is 0x10 */
	
	/** 初始化 */
	public static final int CLIENT_COMMAND_INIT = 0x1000;
	/** 登录语音服务器 */
	public static final int CLIENT_COMMAND_LOGIN = 0x1001;
	/** 语音登出 */
	public static final int CLIENT_COMMAND_LOGOUT = 0x1002;
	/** 发送语音消息 */
	public static final int CLIENT_COMMAND_SEND_MSG = 0x1003;
	/** 获取消息索引 */
	public static final int CLIENT_COMMAND_GET_INDEX = 0x1004;
	/** 接收消息确认 */
	public static final int CLIENT_COMMAND_RECV_MSG = 0x1005;
	/**
	 * Segment commands carry one voice message in pieces: a begin packet, then trans packets with
	 * content, then an end packet, all tied together by a message key.
	 */
	public static final int CLIENT_COMMAND_SEGMENT_BEGIN = 0x1010;
	public static final int CLIENT_COMMAND_SEGMENT_TRANS = 0x1011;
	public static final int CLIENT_COMMAND_SEGMENT_END = 0x1012;
	public static final int CLIENT_COMMAND_SHUTDOWN = 0x1013;

	// 服务器端
	/** 登录成功应答 */
	public static final int SERVER_COMMAND_LOGIN_SUCCESS = 0x2001;
	/** 登入失败应答 */
	public static final int SERVER_COMMAND_LOGIN_FAILED = 0x2002;
	/** 语音登出应答 */
	public static final int SERVER_COMMAND_LOGOUT_SUCCESS = 0x2003;
	/** 发送语音消息包应答 */
	public static final int SERVER_COMMAND_SEND_VOICE_SUCC = 0x2011;
	/** 服务器返回消息ID列表 */
	public static final int SERVER_COMMAND_GET_INDEX_SUCC = 0x2013;
	/** 服务器返回语音内容 */
	public static final int SERVER_COMMAND_RECV_MSG_SUCC = 0x2015;
	/** 反馈语音数据包 */
	public static final int SERVER_COMMAND_SEGMENT_TRANS = 0x2020;
	/**
	 * Values are not ordered by role: trans 0x2020 sits between begin 0x2019 and end 0x2021, and
	 * push begin 0x2022 comes before push trans 0x2023, so one code cannot be derived from another
	 * by an offset.
	 */
	public static final int SERVER_COMMAND_SEGMENT_BEGIN = 0x2019;
	public static final int SERVER_COMMAND_SEGMENT_END = 0x2021;
	public static final int SERVER_COMMAND_SEGMENT_TRANS_PUSH = 0x2023;
	public static final int SERVER_COMMAND_SEGMENT_BEGIN_PUSH = 0x2022;
	public static final int SERVER_COMMAND_SEGMENT_END_PUSH = 0x2024;
	public static final int SERVER_COMMAND_TABLEINFO_RESPONSE = 0x4008;

	/**
	 * Process-wide login state written by CmdSender_Speex: it is reset to CLIENT_COMMAND_INIT on
	 * login and reconnect, and set to SERVER_COMMAND_LOGIN_FAILED on failure or timeout.
	 */
	public static int voiceServerState = CLIENT_COMMAND_INIT;

	// 是否为登录的返回值
	public static boolean testLoginCmd(int cmd) {
		// True only for SERVER_COMMAND_LOGIN_SUCCESS; the failure code and every other value give
		// false.
		boolean successful = false;
		switch (cmd) {
		case CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS:
			successful = true;
			break;
		}
		return successful;
	}

	/**
	 * 
	 * @param cmd CMD值
	 */
	public static String toString(int cmd) {
		String strCmd = "";
		switch (cmd) {
		// Case 1 also matches SERVER_SUBPACKET_VER2, because both constants are 1, so either one
		// prints as SERVER_PACKET_VER.
		case SERVER_PACKET_VER:// 1
			strCmd = "SERVER_PACKET_VER";
			break;
		case CLIENT_COMMAND_LOGIN: // 4097
			strCmd = "CLIENT_COMMAND_LOGIN";
			break;
		case CLIENT_COMMAND_LOGOUT:// 4098
			strCmd = "CLIENT_COMMAND_LOGOUT";
			break;
		case SERVER_COMMAND_LOGIN_SUCCESS:// 8193
			strCmd = "SERVER_COMMAND_LOGIN_SUCCESS";
			break;
		default:
			// Unnamed codes print as bare lowercase hex with no 0x prefix, e.g. 0x2011 becomes
			// "2011".
			strCmd = Integer.toHexString(cmd);
			break;
		}
		return strCmd;

	}
	/**
	 * 
	 * @param cmd CMD值
	 */
	public static String toProString(int cmd) {
		String strCmd = "";
		// Same mapping as toString plus LOGOUT_SUCCESS, but each case also writes the name to the
		// info log under tag CMD_VOICE.
		switch (cmd) {
		case SERVER_PACKET_VER:// 1
			Log.i("CMD_VOICE","SERVER_PACKET_VER");
			strCmd = "SERVER_PACKET_VER";
			break;
		case CLIENT_COMMAND_LOGIN: // 4097
			Log.i("CMD_VOICE","CLIENT_COMMAND_LOGIN");
			strCmd = "CLIENT_COMMAND_LOGIN";
			break;
		case CLIENT_COMMAND_LOGOUT:// 4098
			Log.i("CMD_VOICE","CLIENT_COMMAND_LOGOUT");
			strCmd = "CLIENT_COMMAND_LOGOUT";
			break;
		case SERVER_COMMAND_LOGIN_SUCCESS:// 8193
			Log.i("CMD_VOICE","SERVER_COMMAND_LOGIN_SUCCESS");
			strCmd = "SERVER_COMMAND_LOGIN_SUCCESS";
			break;
		case SERVER_COMMAND_LOGOUT_SUCCESS:// 8195
			Log.i("CMD_VOICE","SERVER_COMMAND_LOGOUT_SUCCESS");
			strCmd = "SERVER_COMMAND_LOGOUT_SUCCESS";
			break;

		default:
			// Unknown codes are logged with an OTHER prefix and returned as bare hex.
			Log.i("CMD_VOICE","OTHER "+Integer.toHexString(cmd));
			strCmd = Integer.toHexString(cmd);
			break;
		}
		return strCmd;

	}

}
