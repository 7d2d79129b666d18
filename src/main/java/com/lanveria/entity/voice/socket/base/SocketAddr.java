/*
 * Process-wide holder of the server endpoint and optional proxy settings, created on the first
 * getInstance call; callers that need the endpoint to connect to read it through getFinalIp and
 * getFinalPort.
 */
package com.lanveria.entity.voice.socket.base;

public class SocketAddr {
	private static SocketAddr instance;

	private String IP = "203.0.113.10";

	private int PORT = 14000;

	private int protocolType = 0;

	private int proxy_type;

	private String proxy_ip;

	private int proxy_port;

	public static SocketAddr getInstance() {
		if (instance == null) {
			instance = new SocketAddr();
		}
		return instance;
	}

	private SocketAddr() {
	}

	public String getFinalIp() {
		// A proxy type of 0 selects the direct IP and port; any other value selects the proxy
		// fields, which stay null and 0 until set.
		return proxy_type == 0 ? IP : proxy_ip;
	}

	public int getFinalPort() {
		return proxy_type == 0 ? PORT : proxy_port;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String ip) {
		IP = ip;
	}

	public int getPORT() {
		return PORT;
	}

	public void setPORT(int port) {
		PORT = port;
	}

	public int getProxyType() {
		return proxy_type;
	}

	public void setProxyType(int pType) {
		this.proxy_type = pType;
	}

	public String getProxyIp() {
		return proxy_ip;
	}

	public void setProxyIp(String ip) {
		proxy_ip = ip;
	}

	public int getProxyPort() {
		return proxy_port;
	}

	public void setProxyPort(int port) {
		proxy_port = port;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(int pType) {
		this.protocolType = pType;
	}
}
