/*
 * Blocking TCP client base: openSocket connects and keeps the socket and its streams in volatile
 * fields, write and readBytes move raw bytes over them, and closeSocket shuts down and releases
 * everything. A bit set of state flags sits beside the socket, each access guarded by the syncFlag
 * lock. Several hooks, such as the failed-connect report, are empty in this class.
 */
package com.lanveria.entity.voice.socket.base;

import android.util.Log;

import com.lanveria.texaspoker.LanveriaApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;


public class SocketBase {
	public static final int FLAG_NEED_CONNECT = 0x1;
	public static final int FLAG_SET_TIMEOIUT = 0x2;

	public static final int FLAG_OPEN = 0x100;

	/**
	 * Zero-length array used only as the lock object for flag.
	 */
	private byte[] syncFlag = new byte[0];
	private int flag = 0;

	private volatile Socket socket = null;
	private volatile InputStream inStream = null;
	private volatile OutputStream outStream = null;

	private int lengthSum;
	private int lengthRead;

	protected void addFlag(int addFlag) {
		synchronized (syncFlag) {
			flag |= addFlag;
		}
	}

	protected void removeFlag(int removeFlag) {
		synchronized (syncFlag) {
			flag &= (~removeFlag);
		}
	}

	protected boolean testFlag(int f) {
		boolean ret;
		synchronized (syncFlag) {
			// True when any bit of f is set; with flag 0x101, testFlag(0x1) holds and
			// testFlag(0x2) does not.
			ret = ((flag & f) > 0);
		}
		return ret;
	}

	protected void clearFlag() {
		synchronized (syncFlag) {
			flag = 0;
		}
	}

	protected boolean canUse() {
		boolean ret = false;

		try {
			if (socket != null) {
				// The volatile field is read again here, so a close between the check and the lock
				// can make it null; that NullPointerException is caught and false is returned.
				synchronized (socket) {
					if (!socket.isClosed() && (true == socket.isConnected())) {
						ret = true;
					}
				}
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	protected void canUseRemote() throws IOException {

	}

	protected void write(byte[] data, int len) throws IOException {
		// Needs a successful openSocket first, since outStream is null before then and after
		// closeSocket.
		outStream.write(data, 0, len);
		outStream.flush();
	}

	protected boolean openSocket(String ip, int port, int timeout,
			int connectNum) {
		if (LanveriaApp.getApplication().isDebug()) {
			Log.d("SocketBase", "openSocket " + ip + ":" + port);
		}
		String error = "";
		try {
			SocketAddress addr = new InetSocketAddress(ip, port);
			// The field is set before connecting, so a failed connect leaves an unconnected socket
			// that canUse reports as unusable.
			socket = new Socket();
			socket.connect(addr, timeout);
			socket.setTcpNoDelay(true);
			socket.setSoLinger(false, 0);
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();

		} catch (UnknownHostException e) {
			error = e.getMessage();
		} catch (NoRouteToHostException nre) {
			error = nre.getMessage();
		} catch (PortUnreachableException pe) {
			error = pe.getMessage();
		} catch (ConnectException ce) {
			error = ce.getMessage();
		} catch (SocketException exc) {
			error = exc.getMessage();
		} catch (SocketTimeoutException exc) {
			error = exc.getMessage();
		} catch (IOException exc) {
			error = exc.getMessage();
		} catch (IllegalArgumentException e) {
			error = e.getMessage();
		} finally {
			// A caught exception replaces the empty error with its message, and a null message
			// also counts as failure; this return inside finally decides the result.
			if (!"".equals(error)) {
				if (connectNum > 0) {
					uploadOpenSocketFailed(ip, port, error);
				}
				return false;
			}
		}

		return true;
	}

	protected void setOpenSocketResultType(int resultType) {
	}

	protected void uploadOpenSocketFailed(String ip, int port, String error) {
	}

	protected int readBytes(byte[] buffer, int off, int len, int timeout) {
		int ret = 0;
		if (null != inStream) {
			if (LanveriaApp.getApplication().isDebug()) {
				Log.d("ScoektBase", off + "-" + len);
			}
			try {
				Socket s = socket;
				// A negative timeout keeps the socket's current timeout; 0 means reads wait
				// without limit.
				if (null != s && timeout >= 0) {
					s.setSoTimeout(timeout);
				}
				lengthSum = 0;
				// Loops until exactly len bytes sit in buffer from off; for len 10, a first read
				// of 4 makes the next read ask for 6 at off+4.
				while (lengthSum != len) {
					if (LanveriaApp.getApplication().isDebug()) {
						Log.d("ScoektBase", "start:" + (lengthSum + off)
								+ " length:" + (len - lengthSum));
					}
					lengthRead = inStream.read(buffer, lengthSum + off, len
							- lengthSum);
					if (-1 == lengthRead) {
						if (LanveriaApp.getApplication().isDebug()) {
							Log.d("ScoektBase", "readBytes " + -1);
						}
						return -1;
					}
					lengthSum += lengthRead;
				}
				if (LanveriaApp.getApplication().isDebug()) {
					Log.d("ScoektBase", "readBytes " + len);
				}
				ret = 1;
			} catch (SocketTimeoutException e) {
				ret = 0;
			} catch (IOException e) {
				ret = -1;
			} catch (Exception ex) {
				ret = -1;
			}
		}

		// Result is 1 when all bytes arrived, 0 on timeout or when no stream is open, -1 on end of
		// stream or error.
		return ret;
	}

	protected void closeSocket() {
		Log.d("ScoektBase", "closeSocket");
		if (null != socket) {
			try {
				Log.d("ScoektBase", "shutdownInput");
				// Each step has its own try so one failure does not stop the rest; the finally
				// blocks null the fields so canUse and readBytes see a closed state even if a
				// close throws.
				socket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Log.d("ScoektBase", "shutdownOutput");
				socket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null != inStream) {
				try {
					Log.d("ScoektBase", "inStream close");
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					inStream = null;
				}
			}

			if (null != outStream) {
				try {
					Log.d("ScoektBase", "outStream close");
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					outStream = null;
				}
			}
			try {
				Log.d("ScoektBase", "sock close");
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				socket = null;
			}
		}
	}
}
