package com.lanveria.stubs.voice;

import com.lanveria.entity.voice.socket.speex.CMD_Speex;
import com.lanveria.entity.voice.socket.speex.DataPacket_Speex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替身(stand-in): 语音服务器。127.0.0.1 上的 TCP 服务,包格式和加密用项目自己的 DataPacket_Speex /
 * TypeConvert / BufferEncrypt。应答登录(uid 不大于 0 的登录被拒绝 0x2002)、登出、心跳和分段命令,
 * 并把每条录音按 开始/语音/结束 推送给同房间的其他客户端(开始包给了 uid 列表时只推给列表里的人)。
 */
public class VoiceServer {

	private final ServerSocket server;
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();
	/** 消息 key → 这条消息要推送到的客户端 */
	private final Map<String, List<Client>> relays = new ConcurrentHashMap<String, List<Client>>();

	public VoiceServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Client c = new Client(server.accept());
						clients.add(c);
						new Thread(c, "VoiceServerClient").start();
					}
				} catch (IOException e) {
					// 关闭服务
				}
			}
		}, "VoiceServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		for (Client c : clients) {
			c.socket.close();
		}
	}

	/**
	 * 读一个完整的包并解密包体;连接结束时返回 null
	 */
	public static DataPacket_Speex readPacket(InputStream in) throws IOException {
		byte[] head = new byte[DataPacket_Speex.HEADER_SIZE];
		if (!readFully(in, head, 0, head.length)) {
			return null;
		}
		DataPacket_Speex dp = DataPacket_Speex.allocPacket();
		dp.parseHeader(head);
		System.arraycopy(head, 0, dp.getBuffer(), 0, head.length);
		if (!readFully(in, dp.getBuffer(), head.length, dp.getBodyLength())) {
			dp.Recycle();
			return null;
		}
		dp.readBegin();
		return dp;
	}

	private static boolean readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		for (int n; len > 0; off += n, len -= n) {
			if ((n = in.read(b, off, len)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 写完包尾(长度、加密)后发出并回收
	 */
	public static void writePacket(OutputStream out, DataPacket_Speex dp, int seq) throws IOException {
		dp.writeEnd();
		dp.writeSequence(seq);
		synchronized (out) {
			out.write(dp.getBuffer(), 0, dp.getLength());
			out.flush();
		}
		dp.Recycle();
	}

	private class Client implements Runnable {
		final Socket socket;
		OutputStream out;
		int seq;
		long uid;
		int tid = -1;
		String nick;

		Client(Socket socket) {
			this.socket = socket;
		}

		DataPacket_Speex begin(int cmd) {
			DataPacket_Speex dp = DataPacket_Speex.allocPacket();
			dp.writeBegin(cmd, CMD_Speex.SERVER_PACKET_VER, CMD_Speex.SERVER_SUBPACKET_VER2);
			return dp;
		}

		synchronized void send(DataPacket_Speex dp) {
			try {
				writePacket(out, dp, seq++);
			} catch (IOException e) {
				dp.Recycle();
			}
		}

		public void run() {
			try {
				out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				DataPacket_Speex dp;
				while ((dp = readPacket(in)) != null) {
					int cmd = dp.getCmd();
					try {
						handle(cmd, dp);
					} finally {
						dp.Recycle();
					}
				}
			} catch (IOException e) {
				// 客户端断开
			} finally {
				clients.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void handle(int cmd, DataPacket_Speex dp) {
			switch (cmd) {
			case CMD_Speex.CLIENT_COMMAND_LOGIN:
				dp.readShort();
				long loginUid = dp.readInt64();
				int loginTid = dp.readInt();
				nick = dp.readString();
				boolean ok = loginUid > 0;
				if (ok) {
					uid = loginUid;
					tid = loginTid;
				}
				System.out.println("[voice] login uid=" + loginUid + " room=" + loginTid + (ok ? " ok" : " refused"));
				send(begin(ok ? CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS : CMD_Speex.SERVER_COMMAND_LOGIN_FAILED));
				break;
			case CMD_Speex.CLIENT_COMMAND_LOGOUT:
				System.out.println("[voice] logout uid=" + uid);
				tid = -1;
				send(begin(CMD_Speex.SERVER_COMMAND_LOGOUT_SUCCESS));
				break;
			case DataPacket_Speex.CLIENT_COMMAND_HEARTBEAT:
				send(begin(DataPacket_Speex.SERVER_COMMAND_HEARTBEAT));
				break;
			case CMD_Speex.CLIENT_COMMAND_SEGMENT_BEGIN:
				segmentBegin(dp);
				break;
			case CMD_Speex.CLIENT_COMMAND_SEGMENT_TRANS: {
				String key = dp.readString();
				int n = dp.readInt();
				byte[] content = dp.readBytes();
				send(begin(CMD_Speex.SERVER_COMMAND_SEGMENT_TRANS));
				for (Client c : relayTo(key)) {
					DataPacket_Speex push = c.begin(CMD_Speex.SERVER_COMMAND_SEGMENT_TRANS_PUSH);
					push.writeString(key);
					push.writeInt(n);
					push.writeBytes(content);
					c.send(push);
				}
				break;
			}
			case CMD_Speex.CLIENT_COMMAND_SEGMENT_END: {
				String key = dp.readString();
				short nSec = dp.readShort();
				int n = dp.readInt();
				send(begin(CMD_Speex.SERVER_COMMAND_SEGMENT_END));
				System.out.println("[voice] message " + key + " from uid=" + uid + " " + nSec + "s");
				for (Client c : relayTo(key)) {
					DataPacket_Speex push = c.begin(CMD_Speex.SERVER_COMMAND_SEGMENT_END_PUSH);
					push.writeString(key);
					push.writeShort(nSec);
					push.writeByte((byte) n);
					c.send(push);
				}
				relays.remove(key);
				break;
			}
			default:
				break;
			}
		}

		void segmentBegin(DataPacket_Speex dp) {
			String key = dp.readString();
			byte msgType = dp.readByte();
			short toNum = dp.readShort();
			List<Integer> uids = new ArrayList<Integer>();
			for (int i = 0; i < toNum; i++) {
				uids.add(dp.readInt());
			}
			byte from = dp.readByte();
			int n = dp.readInt();
			send(begin(CMD_Speex.SERVER_COMMAND_SEGMENT_BEGIN));
			List<Client> to = new ArrayList<Client>();
			for (Client c : clients) {
				if (c != this && tid >= 0 && c.tid == tid && (uids.isEmpty() || uids.contains((int) c.uid))) {
					to.add(c);
				}
			}
			relays.put(key, to);
			for (Client c : to) {
				DataPacket_Speex push = c.begin(CMD_Speex.SERVER_COMMAND_SEGMENT_BEGIN_PUSH);
				push.writeInt((int) uid);
				push.writeByte(msgType);
				push.writeByte(from);
				push.writeInt((int) (System.currentTimeMillis() / 1000));
				push.writeInt(n);
				push.writeString(nick);
				push.writeString(key);
				c.send(push);
			}
		}

		List<Client> relayTo(String key) {
			List<Client> to = relays.get(key);
			return to != null ? to : new ArrayList<Client>();
		}
	}
}
