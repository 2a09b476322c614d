/*
 * Stand-in for the game's update and login server (not rebuilt here): a small HTTP server on 127.0.0.1 that
 * serves a folder's files with Content-Length (query strings ignored) and answers the login check at
 * TOKEN_PATH with {"feedback":1000,...} when sign equals MD5(sessionId + the salt the launcher signs with),
 * 1001 otherwise. It keeps the path of each request it had. Its sample folder is stubs/server/www.
 */
package server;

import com.garrania.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	public static final int PORT = 28080;
	public static final String TOKEN_PATH = "/rq-jallano-cn/uc/login";
	/** the salt PluginCocosAware signs the session with */
	static final String SALT = "YOUR_SIGN_SALT";

	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final File root;
	private final HttpServer http;

	public GameServer(File root) throws IOException {
		this.root = root;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(path);
		byte[] body;
		int status = 200;
		if (TOKEN_PATH.equals(path)) {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String sid = q.getOrDefault("sessionId", "");
			boolean ok = Util.getMD5(sid + SALT).equals(q.get("sign"));
			body = String.format("{\"feedback\":%d,\"sessionId\":\"%s\",\"deviceId\":\"%s\"}", ok ? 1000 : 1001,
					sid, q.getOrDefault("deviceId", "")).getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(root, path);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}
}
