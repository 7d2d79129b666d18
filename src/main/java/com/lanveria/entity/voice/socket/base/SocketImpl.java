/*
 * Keeps one client socket connection alive by running open, close, connect, write, heartbeat and
 * idle checks as messages on a single HandlerThread, while a separate read thread pulls framed
 * packets (header, then body) and hands them to an OnSocketEvent listener. State is shared through
 * SocketBase flags: FLAG_OPEN marks an active session, FLAG_NEED_CONNECT marks a broken link, and
 * FLAG_SET_TIMEOIUT stops retrying. A read or write error sets FLAG_NEED_CONNECT and posts a
 * connect message, so the handler thread retries up to SOCKET_RECONNECT_MAX times. Public calls
 * run sendInit first so the handler thread exists before any message is posted.
 */
package com.lanveria.entity.voice.socket.base;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanveria.entity.common.utils.APNUtil;
import com.lanveria.entity.voice.socket.speex.CmdSender_Speex;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.texaspoker.LanveriaApp;

import java.io.IOException;

/**
 * Subclasses can change the packet format through createPacket and get hooks through beforeConnect
 * and the upload methods.
 */
public class SocketImpl extends SocketBase {

	private String Ip = null;

	private int Port = 0;

	protected OnSocketEvent event = null;

	private SocketHandler shandler = null;

	private HandlerThread sHandlerThread = null;

	private ReadThread readThread;

	/**
	 * Stays 0 until the first connect attempt ends; becomes 1 after a success or 2 after a
	 * failure, so onFailed(-2) can fire only for a first attempt that fails.
	 */
	private int firstOpen = 0;

	/**
	 * onMsgClose sets this to 1 and nothing in this class resets it to 0; while it is 1, read()
	 * stops passing packets to the listener.
	 */
	private int closePatch = 0;

	/**
	 * Set when the server sends a disconnect packet, so a later header read error returns without
	 * reconnecting; onMsgClose clears it.
	 */
	private boolean isDontReconn = false;

	protected boolean needLoginTimeOutCheck = true;

	protected boolean isServerStartHeart = false;

	protected boolean useAnyPacketCheckConnect = false;

	/**
	 * 服务器各种宏
	 */

	public int WAITNONE_TIMEOUT_MILLIS = 8000;

	/**
	 * Passed as the timeout to every readBytes call in read().
	 */
	public int SOCKET_TIMEOUT_MILLIS = 0;

	public int READ_SLEEP_MILLIS = 500;

	public int SOCKET_RECONNECT_MILLIS = 5000;

	public int SOCKET_RECONNECT_MAX = 3;

	public int SOCKET_HEART_MILLIS = 10000;

	public int SOCKET_IDLE_MILLIS = 8000;

	/**
	 * Each idle check fires SOCKET_IDLE_MILLIS after the previous one, so 4 checks at 8000 ms
	 * means about 32000 ms without a server heartbeat before a forced reconnect.
	 */
	public int SOCKET_IDLE_MAX = 4;

	protected int readErrorNum = 0;

	protected boolean connectFlag = true;

	/**
	 * Passed to setOpenSocketResultType on every read error that leads to a reconnect.
	 */
	private int resultType = 3;
	/**
	 * Calls read() in a loop until kill(); each read() returns after one packet, timeout or error,
	 * so kill only takes effect once the current read returns.
	 */
	class ReadThread extends Thread {
		/**
		 * Volatile because kill() is called from the handler thread while run() polls this field
		 * on the reader thread.
		 */
		private volatile boolean alive = true;

		public void kill() {
			alive = false;
		}

		@Override
		public void run() {
			while (alive) {
				read();
			}
		}
	}

	public interface OnSocketEvent {
		public void onConnected();

		public void onReconnect(int reconnectNum);

		public void onFailed(int failedType);

		public void onConnectivity(int cl);

		public void onServerPacket(int cmd, AbstractDataPacket dp);
	}

	/**
	 * All connection state changes run on this one looper, so open, close, connect and write never
	 * run at the same time.
	 */
	private class SocketHandler extends Handler {

		public static final int MSG_OPEN = 1;

		public static final int MSG_CLOSE = 2;

		public static final int MSG_CONNECT = 3;

		public static final int MSG_WRITE = 4;

		public static final int MSG_HEART = 5;

		public static final int MSG_IDLE = 6;

		public static final int MSG_WAITLOGIN = 7;

		public static final int MSG_RECONNECT = 8;

		public SocketHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN:
				onMsgOpen();
				break;
			case MSG_CLOSE:
				// sendClose puts a boxed 0 here for an immediate close or 1 for the delayed logout
				// close.
				int closeFlag = (Integer) msg.obj;
				onMsgClose(closeFlag);
				break;
			case MSG_CONNECT:
				onMsgConnect();
				break;
			case MSG_RECONNECT:
				// Differs from MSG_CONNECT only in running the beforeConnect hook first.
				beforeConnect();
				onMsgConnect();
				break;
			case MSG_WRITE:
				AbstractDataPacket dp = (AbstractDataPacket) msg.obj;
				onMsgWrite(dp);
				break;
			case MSG_HEART:
				onMsgHeart();
				break;
			case MSG_IDLE:
				onMsgIdle();
				break;
			case MSG_WAITLOGIN:
				onMsgWaitLogin();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Negative codes passed to onConnectivity; positive idle counts and 0 for a received packet
	 * also go there, so these values never collide with them.
	 */
	public static final int NETWORK_IGNORE = -1;

	public static final int NETWORK_RECONNECT = -2;

	public static boolean hasLogined = false;

	/**
	 * 当前重连次数
	 */
	protected int reconnectNum = 0;

	/**
	 * 服务器断开计数
	 */
	protected volatile int idleNum = 0;

	/**
	 * 当前连接上的序号
	 */
	private int sequence;

	/**
	 * 初始化Socket实例
	 */
	public SocketImpl() {
		clearFlag();
	}

	/**
	 * Only stores the address and queues MSG_OPEN; the connect itself happens later on the handler
	 * thread.
	 */
	public void open(String ip, int port) {
		Log.d("SocketImpl", "open ip = " + ip + ",port = " + port);

		this.Ip = ip;
		this.Port = port;
		sendInit();
		sendOpen();
	}

	/**
	 * The listener is cleared first so no callbacks reach it afterwards. clearFlag drops
	 * FLAG_OPEN, so any heartbeat or write still queued does nothing, and the final close message
	 * quits the handler thread.
	 */
	public void close() {
		Log.d("SocketImpl", "close");
		setSocketEvent(null);
		sendInit();
		clearFlag();
		shandler.removeMessages(SocketHandler.MSG_IDLE);
		shandler.removeMessages(SocketHandler.MSG_CONNECT);
		shandler.removeMessages(SocketHandler.MSG_RECONNECT);
		reconnectNum = 0;
		idleNum = 0;
		sendClose(0);
	}

	/**
	 * 通知登录超时
	 */
	public void setLogoutTimeout() {
		// The next onMsgConnect sees this flag and stops retrying instead of opening a socket.
		addFlag(FLAG_SET_TIMEOIUT);
	}

	/**
	 * Schedules a close with flag 1 after a logout packet: 8000 ms on broadband, 16000 ms
	 * otherwise; that close reports onFailed(3).
	 */
	private void waitNoneLogout() {
		Log.d("SocketImpl", "waitNoneLogout");
		sendInit();
		shandler.removeMessages(SocketHandler.MSG_IDLE);
		shandler.removeMessages(SocketHandler.MSG_CONNECT);
		shandler.removeMessages(SocketHandler.MSG_RECONNECT);
		if (APNUtil.IsBroadband(LanveriaApp.getApplication())) {
			sendClose((long) WAITNONE_TIMEOUT_MILLIS);
		} else {
			sendClose((long) WAITNONE_TIMEOUT_MILLIS * 2);
			Log.d("SocketImpl", "wait double");
		}
	}

	private void waitNoneLogin() {
		Log.d("SocketImpl", "waitNoneLogin");
		sendInit();
		// The wait-login message fires 2000 + 8000 = 10000 ms later unless read() cancels it on a
		// login-success packet.
		sendWaitLogin(WAITNONE_TIMEOUT_MILLIS);
	}

	/**
	 * Can be called from any thread; the packet is queued and written later on the handler thread.
	 */
	public void sendCmd(AbstractDataPacket dp) {
		Log.d("SocketImpl", "sendCmd cmd = " + Integer.toHexString(dp.getCmd()));
		sendInit();
		sendWrite(dp);
	}

	public void setSocketEvent(OnSocketEvent ose) {
		this.event = ose;
	}

	/**
	 * 重试连接的时候上传连接成功
	 */
	protected void uploadSocketReconnetSuccess() {

	}

	/**
	 * 重试连接的时候上传连接失败
	 */
	protected void uploadSocketReconnetFailed() {

	}

	/**
	 * 上传重连次数
	 */
	protected void uploadSocketReconnetCount(int reconnectNum) {

	}

	/**
	 * 上传空闲超时
	 */
	protected void uploadSocketIdleTimeout() {

	}

	/**
	 * 更新内部序列号
	 */
	public int updateSequence(int update) {
		// 0 resets the counter and returns 0; 1 returns the current value and then increments it,
		// giving 0, 1, 2, ... after each reset; any other value returns -1 and changes nothing.
		int result = -1;
		switch (update) {
		case 0:
			sequence = 0;
			result = 0;
			break;
		case 1:
			result = sequence;
			sequence += 1;
			break;
		}
		return result;
	}

	/**
	 * 打开连接
	 */
	private void onMsgOpen() {
		// FLAG_OPEN marks an open connection, so a second open while one is active does nothing.
		if (!testFlag(FLAG_OPEN)) {
			// 关闭连接并停止读取线程
			closeSocket();
			stopReadThread();

			// 标志还原
			clearFlag();
			// Clearing first drops any stale FLAG_NEED_CONNECT or FLAG_SET_TIMEOIUT left from an
			// earlier session.
			addFlag(FLAG_OPEN);

			// 开始重连
			addFlag(FLAG_NEED_CONNECT);
			reconnectNum = 0;
			idleNum = 0;
			sendConnect();
		}
	}

	/**
	 * 关闭连接
	 */
	@SuppressLint("NewApi")
	private void onMsgClose(int closeFlag) {
		if (1 == closeFlag)
			Log.d("SocketImpl", "close Flag 1");
		else
			Log.d("SocketImpl", "close Flag 0");
		if (readThread != null) {
			readThread.interrupt();
		}
		closePatch = 1;
		closeSocket();
		stopReadThread();
		isDontReconn = false;
		if (1 == closeFlag) {
			if (event != null) {
				Log.d("SocketImpl", "onLogoutTimeout failed type = 3");
				event.onFailed(3);
			}
		}
		// Quitting the looper discards queued messages; the next sendInit sees a dead thread and
		// builds a new one.
		if (null != sHandlerThread && !sHandlerThread.isInterrupted()) {
			sHandlerThread.quit();
		}

	}

	protected void beforeConnect() {

	}

	/**
	 * 连接服务器
	 */
	protected void onMsgConnect() {
		// 检查是否要主动断开并重连
		if (!testFlag(FLAG_OPEN)
				|| !testFlag(FLAG_NEED_CONNECT)) {
			Log.d("SocketImpl", "onMsgConnect check reconnect");
			return;
		}

		// 检查是否需要取消重连
		else if (testFlag(FLAG_SET_TIMEOIUT)) {
			// FLAG_SET_TIMEOIUT ends the retry loop here and stays set until the next clearFlag.
			reconnectNum = 0;
			idleNum = 0;
			removeFlag(FLAG_NEED_CONNECT);
			Log.d("SocketImpl", "onMsgConnect need connect but set timeout");
			return;
		}
		// 需要继续重连
		else if (reconnectNum < SOCKET_RECONNECT_MAX) {
			// 关闭套接字并停止读取线程
			closeSocket();
			// The old socket and reader are torn down before each attempt, so a reader starts only
			// after a successful open.
			stopReadThread();

			// 还原序号
			updateSequence(0);

			Log.d("SocketImpl", "onMsgConnect connect try="
					+ String.valueOf(reconnectNum));

			if (event != null && event instanceof CmdSender_Speex) {
				// For the Speex listener, the address is read again from SpeexInfo on every
				// attempt, replacing what open() stored.
				this.Ip = SpeexInfo.getIp();
				this.Port = SpeexInfo.getPort();
			}

			if (openSocket(Ip, Port, SOCKET_RECONNECT_MILLIS, reconnectNum)) {
				// 连接成功
				Log.d("SocketImpl", "onMsgConnect OpenSocket success");

				// Must be cleared before startReadThread, because read() returns at once while
				// this flag is set.
				removeFlag(FLAG_NEED_CONNECT);

				if (reconnectNum > 0) {
					uploadSocketReconnetSuccess();
				}

				reconnectNum = 0;

				idleNum = 0;
				if (firstOpen == 0)
					firstOpen = 1;

				if (event != null) {
					try {
						event.onConnected();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// When the server starts heartbeats, the client sends none here and only answers
				// each server heartbeat in read().
				if (isServerStartHeart == false)
					sendHeart(SOCKET_HEART_MILLIS);
				startReadThread();
				if (event != null) {
					event.onConnectivity(NETWORK_IGNORE);
				}
				Log.d("SocketImpl", "onMsgConnect socket connectivity open");
			} else {
				// 连接失败
				Log.d("SocketImpl", "onMsgConnect OpenSocket failed");
				if (reconnectNum > 0) {
					uploadSocketReconnetFailed();
				}
				// firstOpen becomes 2 here, so this onFailed(-2) is reported once at most.
				if (firstOpen == 0) {
					firstOpen = 2;
					reconnectNum = 0;
					if (event != null) {
						Log.d("SocketImpl", "onMsgConnect onFailed first");
						try {
							event.onFailed(-2);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// With SOCKET_RECONNECT_MAX 3, failures at counts 0, 1 and 2 raise it to 3; the
				// next onMsgConnect takes the branch below and reports onFailed(1).
				reconnectNum++;

				if (event != null) {
					try {
						event.onConnectivity(NETWORK_RECONNECT);
						event.onReconnect(reconnectNum);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Log.d("SocketImpl", "onMsgConnect Sleep-->");

				try {
					// This sleep blocks the handler thread, so queued writes, heartbeats and
					// closes wait until it ends.
					Thread.sleep(SOCKET_RECONNECT_MILLIS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d("SocketImpl", "onMsgConnect <--Sleep");

				uploadSocketReconnetCount(reconnectNum);
				sendConnect();
			}
		} else if (reconnectNum == SOCKET_RECONNECT_MAX) {
			reconnectNum = 0;

			if (event != null) {
				Log.d("SocketImpl", "onMsgConnect onFailed max");
				try {
					event.onFailed(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 创建需要发送的数据包，可由子类重写
	 */
	protected AbstractDataPacket createPacket() {
		// read() and the heartbeat both build packets through this method, so an override changes
		// the format used for both directions.
		return AbstractDataPacket.allocPacket(0);
	}

	/**
	 * 创建一个心跳包
	 */
	private AbstractDataPacket createHeartPacket() {
		AbstractDataPacket dp = createPacket();
		dp.writeHeartPacket();
		return dp;
	}

	/**
	 * 发送心跳
	 */
	private void onMsgHeart() {
		// 还可以继续发送心跳
		if (testFlag(FLAG_OPEN)
				&& !testFlag(FLAG_NEED_CONNECT)) {
			// The heartbeat goes through MSG_WRITE, where writing it starts the idle countdown;
			// the next heartbeat is scheduled only when read() sees a server heartbeat.
			sendCmd(createHeartPacket());
		}
	}

	/**
	 * 登录超时
	 */
	private void onMsgWaitLogin() {
		if (event != null) {
			Log.d("SocketImpl", "onMsgWaitLogin onFailed type = 2");

		}
	}

	/**
	 * 空闲心跳包超时
	 */
	private void onMsgIdle() {
		// 已中断，不处理
		if (!testFlag(FLAG_OPEN)
				|| testFlag(FLAG_NEED_CONNECT)) {
			return;
		}

		// Each idle check that arrives with no server heartbeat since the last one increments this
		// count, which onConnectivity reports as 1, 2, 3 before the limit.
		idleNum++;

		if (event != null) {
			event.onConnectivity(idleNum);
		}
		Log.d("SocketImpl", "onMsgIdle socket connectivity idle " + idleNum);

		// At the limit, reconnect through MSG_RECONNECT so beforeConnect runs before the new
		// attempt.
		if (idleNum >= SOCKET_IDLE_MAX) {
			// 没有数据了，断开
			idleNum = 0;
			Log.d("SocketImpl", "onMsgIdle socket reconnect idle timeout");
			if (event != null) {
				event.onFailed(-3);
			}
			addFlag(FLAG_NEED_CONNECT);
			uploadSocketIdleTimeout();
			sendReConnect();

		} else {
			if (canUse()) {
				// 可用，继续心跳计时
				sendIdle();
			} else {
				Log.d("SocketImpl", "onMsgIdle local socket failed");
				// 本地就不可用，需重连
				addFlag(FLAG_NEED_CONNECT);
				sendConnect();
			}
		}

	}

	/**
	 * 发送数据包
	 */
	private void onMsgWrite(AbstractDataPacket dp) {
		// 如果需要，检查登录和注销超时
		if (needLoginTimeOutCheck) {

			// 如果是注销包，定时关闭连接
			if (dp.isClientLogoutCommand()) {
				// These timers start before the FLAG_OPEN check, so they are set even if the
				// packet itself is not written.
				waitNoneLogout();
			}

			// 如果是登录包，开始登录超时计时
			if (dp.isClientLoginCommand()) {
				waitNoneLogin();
			}
		}
		// 连接已关闭
		if (!testFlag(FLAG_OPEN)) {
			return;
		}

		// 发送失败需要再次进行发送
		if (testFlag(FLAG_NEED_CONNECT)) {
			// A packet that arrives during a pending connect is queued again behind it and written
			// after reconnecting; with no connect pending it is dropped.
			if (shandler.hasMessages(SocketHandler.MSG_CONNECT)
					|| shandler.hasMessages(SocketHandler.MSG_RECONNECT)) {
				sendCmd(dp);
			}
		}

		// 已连接服务器
		else {
			if (canUse()) {
				try {
					// The sequence number is assigned at write time, so numbering follows the
					// actual send order on the wire.
					dp.writeSequence(updateSequence(1));
					this.write(dp.getBuffer(), dp.getLength());
					if (dp.isClientHeartCommand()) {
						sendIdle();
					}

					// 若要求任意包放检测断连
					else if (useAnyPacketCheckConnect) {
						sendIdle();
					}

					dp.Recycle();
				} catch (IOException e) {
					// 写数据失败，继续尝试连接
					addFlag(FLAG_NEED_CONNECT);
					sendConnect();
				} catch (Throwable e) {
					throw e;
				}
			}

			// 本地不可用，需要重连
			else {
				addFlag(FLAG_NEED_CONNECT);
				sendConnect();
			}
		}
	}

	/**
	 * Creates the handler thread on first use or after onMsgClose has quit it; every send* method
	 * needs shandler, so this must run first.
	 */
	private void sendInit() {
		if (null == shandler || !sHandlerThread.isAlive()) {
			sHandlerThread = new HandlerThread("SocketHandlerThread");
			sHandlerThread.setDaemon(true);
			sHandlerThread.start();
			shandler = new SocketHandler(sHandlerThread.getLooper());
		}
	}

	private void sendOpen() {
		shandler.sendMessage(shandler
				.obtainMessage(SocketHandler.MSG_OPEN));
	}

	/**
	 * Only the delayed form carries flag 1, which makes onMsgClose report onFailed(3).
	 */
	private void sendClose(long delayMillis) {
		if (0 == delayMillis) {
			shandler.sendMessage(shandler.obtainMessage(
					SocketHandler.MSG_CLOSE, 0));
		} else {
			shandler.sendMessageDelayed(shandler.obtainMessage(
					SocketHandler.MSG_CLOSE, 1), delayMillis);
		}
	}

	private void sendWaitLogin(long delayMillis) {
		shandler.removeMessages(SocketHandler.MSG_WAITLOGIN);
		shandler.sendMessageDelayed(shandler.obtainMessage(
				SocketHandler.MSG_WAITLOGIN, 0), 2000 + delayMillis);
	}

	protected void sendConnect() {
		shandler.sendMessage(shandler
				.obtainMessage(SocketHandler.MSG_CONNECT));
	}

	protected void sendReConnect() {
		shandler.sendMessage(shandler
				.obtainMessage(SocketHandler.MSG_RECONNECT));
	}

	
	private void sendWrite(AbstractDataPacket dp) {
		shandler.sendMessage(shandler.obtainMessage(SocketHandler.MSG_WRITE,
				dp));
	}

	/**
	 * Removing any pending check first leaves one idle check scheduled and restarts its countdown.
	 */
	private void sendIdle() {
		Log.d("SocketImpl", "sendIdle");
		shandler.removeMessages(SocketHandler.MSG_IDLE);
		shandler.sendMessageDelayed(
				shandler.obtainMessage(SocketHandler.MSG_IDLE),
				SOCKET_IDLE_MILLIS);
	}
	
	private void sendIdleClear(){
		Log.d("SocketImpl", "sendIdleClear");
		shandler.removeMessages(SocketHandler.MSG_IDLE);
	}

	protected void sendHeart(long delayMillis) {
		if (0 == delayMillis) {
			shandler.sendMessage(shandler
					.obtainMessage(SocketHandler.MSG_HEART));
		} else {

			shandler.sendMessageDelayed(
					shandler.obtainMessage(SocketHandler.MSG_HEART),
					delayMillis);
		}
	}

	/**
	 * 读取数据包
	 * 
	 * @return 是否成功读取到数据包
	 */
	private boolean read() {
		Log.d("SocketImpl", "read");
		// While a reconnect is pending the reader does nothing, and its loop keeps calling read()
		// until the flag clears or kill() is called.
		if (testFlag(FLAG_NEED_CONNECT)) {
			return false;
		}

		if (!canUse()) {
		    Log.d("SocketImpl", "canUse false");
			addFlag(FLAG_NEED_CONNECT);
			sendReConnect();
			return false;
		}
		Log.d("SocketImpl", "read canUse true");
		AbstractDataPacket packetRead = createPacket();


		// 读取头部
		int headerLength = packetRead.getHeaderLength();
		byte[] bytesHead = new byte[headerLength];
		int ret = this.readBytes(bytesHead, 0, headerLength,
				SOCKET_TIMEOUT_MILLIS);

		// 超时了
		if (ret == 0) {
			Log.d("SocketImpl", "read header 0");
			return false;
		}

		// 网络异常
		else if (-1 == ret) {
			Log.d("SocketImpl", "read header sendConnection");
			if (isDontReconn) {
				Log.d("SocketImpl", "read -1, dontReconn");
				return false;
			}
			readErrorNum++;
			this.setOpenSocketResultType(resultType);
			this.connectFlag = false;

			addFlag(FLAG_NEED_CONNECT);
			sendReConnect();
			return false;
		}

		// 解析头部
		packetRead.parseHeader(bytesHead);
		int cmd = packetRead.getCmd();
		int lengthBody = packetRead.getBodyLength();
		Log.d("SocketImpl", "read body length " + lengthBody);
		// 检查长度 256K上限
		if ((lengthBody < 0) || (lengthBody >= AbstractDataPacket.MAX_BODY_LENGTH)) {
			Log.d("SocketImpl", "read body length error " + Integer.toString(lengthBody));
			readErrorNum++;
			this.setOpenSocketResultType(resultType);
			this.connectFlag = false;
			packetRead.Recycle();
			addFlag(FLAG_NEED_CONNECT);
			sendReConnect();
			return false;
		}

		// 将头部复制到Buffer
		System.arraycopy(bytesHead, 0, packetRead.getBuffer(), 0, headerLength);

		// 读取包体
		if (lengthBody > 0) {
			ret = this.readBytes(packetRead.getBuffer(), headerLength, lengthBody,
					SOCKET_TIMEOUT_MILLIS);

			// 超时了，重连
			if (ret == 0) {
				Log.d("SocketImpl", "read body timeout");
				packetRead.Recycle();
				addFlag(FLAG_NEED_CONNECT);
				sendReConnect();
				return false;
			}

			// 网络异常，重连
			else if (-1 == ret) {
				Log.d("SocketImpl", "read body error");
				readErrorNum++;
				this.setOpenSocketResultType(resultType);
				this.connectFlag = false;
				packetRead.Recycle();
				addFlag(FLAG_NEED_CONNECT);
				sendReConnect();
				return false;
			}
		}

		// 解包
		packetRead.decodePacket();

		// Once closePatch is 1, packets are still decoded but no longer passed to the listener.
		if (event != null && closePatch==0) {
			try {
				Log.d("SocketImpl", "read onServerPacket cmd = "
						+ Integer.toHexString(cmd));
				event.onServerPacket(cmd, packetRead);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A login-success packet cancels the pending wait-login message started by waitNoneLogin.
		if (needLoginTimeOutCheck && packetRead.isServerLoginSuccessCommand()) {
			shandler.removeMessages(SocketHandler.MSG_WAITLOGIN);
		}
		// 心跳类型，继续发送心跳
		if (packetRead.isServerHeartCommand()) {
			// Each server heartbeat resets the idle count and schedules the next client heartbeat,
			// at once or after SOCKET_HEART_MILLIS, which keeps the heartbeat cycle going.
			idleNum = 0;
			if(isServerStartHeart){
				sendHeart(0);
			}
			else {
				sendHeart(SOCKET_HEART_MILLIS);
			}
			sendIdleClear();
			if (event != null) {
				event.onConnectivity(0);
			}
			Log.d("SocketImpl", "read socket connectivity read heart");

		}
		//若要求任意包放检测断连
		else if (useAnyPacketCheckConnect) {
			idleNum = 0;
			sendIdle();
			if (event != null) {
				event.onConnectivity(0);
			}
			Log.d("SocketImpl", "read socket connectivity read useAnyPacketCheckConnect");
		}
		// Any received packet resets the idle count, whatever its type.
		idleNum = 0;
		// 断开连接
		if (packetRead.isServerDisconnectCommand()) {
			Log.d("SocketImpl", "read isServerDisconnectCommand true");
			sendIdleClear();
			// Set before close() so that a read error caused by the server hanging up does not
			// start a reconnect.
			isDontReconn = true;
			close();
		}
	
		return true;
	}

	/**
	 * 开始读线程
	 */
	protected void startReadThread() {
		Log.d("SocketImpl", "startReadThread");

		// The null check keeps only one reader; stopReadThread clears the field so the next
		// connect can start a new one.
		if (null == readThread) {
			Log.d("SocketImpl", "new ReadThread");
			readThread = new ReadThread();
			readThread.setName("SocketReadThread");
			readThread.setDaemon(true);
			readThread.start();
		}
	}

	/**
	 * 停止读线程
	 */
	protected boolean stopReadThread() {
		Log.d("SocketImpl", "stopReadThread");
		boolean result = false;
		if (readThread == null) {
			result = false;
		} else {
			// kill() only stops the loop after the current read returns; join waits at most 2000
			// ms, and the field is cleared even if the thread is still running.
			readThread.kill();
			try {
				readThread.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				readThread = null;
				result = true;
			}
		}

		return result;
	}

}
