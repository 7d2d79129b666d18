/*
 * Voice socket whose createPacket supplies DataPacket_Speex packets from allocPacket, so
 * SocketImpl works with that packet type.
 */
package com.lanveria.entity.voice.socket.speex;

import com.lanveria.entity.voice.socket.base.AbstractDataPacket;
import com.lanveria.entity.voice.socket.base.SocketImpl;

/**
 * 语音服务器连接:收发都用 DataPacket_Speex
 */
public class SocketImpl_Speex extends SocketImpl {

	@Override
	protected AbstractDataPacket createPacket() {
		return DataPacket_Speex.allocPacket();
	}
}
