/*
 * Stand-in for the game's stat server behind stat.example, which can't be had here. It listens on
 * 127.0.0.1 port 80 (stubs/hosts points stat.example there), keeps each report's query fields for
 * a caller to read, and answers with a small JSON body that says "ok" when the report is whole.
 * The request line is read as it comes, since a session report sends its data part unencoded.
 */
package stat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StatServer implements Runnable {
	private static final String[] FIELDS = { "path", "uid", "appid", "version", "versioncode", "os",
			"mac", "timestamp", "device", "ver" };
	private final ServerSocket serverSocket = new ServerSocket();
	private final LinkedBlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<Map<String, String>>();

	private StatServer() throws IOException {
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80));
	}

	public static StatServer start() throws IOException {
		StatServer server = new StatServer();
		Thread thread = new Thread(server, "stat-server");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	/**
	 * The next report received, waiting up to the given seconds; null when none came.
	 */
	public Map<String, String> nextReport(int seconds) throws InterruptedException {
		return reports.poll(seconds, TimeUnit.SECONDS);
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				answer(socket);
			} catch (Exception e) {
				if (!serverSocket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		String requestLine = in.readLine();
		for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
		}
		Map<String, String> report = parseQuery(requestLine);
		String problem = check(report);
		String body = (problem == null) ? "{\"status\":\"ok\"}" : "{\"status\":\"error\",\"reason\":\"" + problem + "\"}";
		byte[] bytes = body.getBytes("UTF-8");
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(bytes);
		out.flush();
		reports.add(report);
	}

	private static Map<String, String> parseQuery(String requestLine) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		// GET <target> HTTP/1.1, where the target may itself hold spaces
		String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
		int start = target.indexOf('?');
		for (String pair : target.substring(start + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static String check(Map<String, String> report) {
		String op = report.get("op");
		if (!"install".equals(op) && !"update".equals(op) && !"session".equals(op)) {
			return "unknown op " + op;
		}
		for (String field : FIELDS) {
			if (report.get(field) == null || report.get(field).length() == 0) {
				return "missing " + field;
			}
		}
		if ("session".equals(op) && !String.valueOf(report.get("data")).startsWith("[{")) {
			return "missing data";
		}
		return null;
	}
}
