package com.lanveria.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the game's web server (not the real one): image uploads for ImageManage/SaveImage
 * and file downloads for DownloadManager, on 127.0.0.1.
 * - POST /upload (multipart, fields "api" and "file"): keeps the file in the upload folder and
 *   answers {"result":1,"url":"http://127.0.0.1:port/<file name>"}.
 * - POST /feedback: keeps the file the same way and answers {"ret":{"fid":n,"isSave":1}}, n counting up.
 * - GET /<path>: the file from the upload folder, else from the download folder; 404 if neither has it.
 */
public class WebServer {
	private final HttpServer server;
	private final File uploadDir;
	private final File downloadDir;
	private long feedbackId = 0;

	/** port 0 picks a free port; downloadDir may be null */
	public WebServer(int port, File uploadDir, File downloadDir) throws IOException {
		this.uploadDir = uploadDir;
		this.downloadDir = downloadDir;
		uploadDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				String name = saveUpload(ex);
				if (name == null) {
					reply(ex, 400, "no file".getBytes(StandardCharsets.UTF_8));
				} else if ("feedback".equals(path)) {
					reply(ex, 200, ("{\"ret\":{\"fid\":" + nextFeedbackId() + ",\"isSave\":1}}").getBytes(StandardCharsets.UTF_8));
				} else {
					reply(ex, 200, ("{\"result\":1,\"url\":\"" + url(name) + "\"}").getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			File file = new File(uploadDir, path);
			if (!file.isFile() && downloadDir != null) {
				file = new File(downloadDir, path);
			}
			if (path.contains("..") || !file.isFile()) {
				reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(ex, 200, Files.readAllBytes(file.toPath()));
			}
		} finally {
			ex.close();
		}
	}

	private synchronized long nextFeedbackId() {
		return ++feedbackId;
	}

	/** Saves the multipart part named "file" under its file name; returns that name, or null. */
	private String saveUpload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return null;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		// The body starts with "--boundary", so prefixing CRLF makes every part start after a delimiter.
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		int start = indexOf(all, delimiter, 0);
		while (start >= 0) {
			int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(all, delimiter, start + delimiter.length);
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
			int fn = headers.indexOf("filename=\"");
			if (headers.contains("name=\"file\"") && fn >= 0) {
				String name = new File(headers.substring(fn + 10, headers.indexOf('"', fn + 10))).getName();
				Files.write(new File(uploadDir, name).toPath(), java.util.Arrays.copyOfRange(all, headersEnd + 4, next));
				return name;
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
