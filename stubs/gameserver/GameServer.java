/*
 * Stand-in for the game's server (outside code that cannot be had here), on loopback over HTTP.
 * It keeps the chunks that the game uploads (file, index and date parameters, POSTed bodies),
 * serves the last upload's "save" chunks back to the download path (load=save.bin with size=1,
 * or pos= and len=), and answers other requests, such as the version check, with its version
 * line "OK\n<version>\n". Run it by hand with: java -cp target/classes gameserver.GameServer [port]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GameServer {
	private final HttpServer http;
	/** The uploaded chunks by "file/index"; a file uploaded again from index 0 replaces its chunks. */
	private final Map<String, byte[]> chunks = new LinkedHashMap<String, byte[]>();
	private volatile int version = 111;

	private GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on the loopback port (0 for any free one). */
	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public static void main(String[] args) throws IOException {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8111);
		System.out.println("game server stand-in at " + server.url());
	}

	/** The base URL that the game's requests append their parameters to. */
	public String url() {
		return "http://localhost:" + http.getAddress().getPort() + "/game?app=restaurant_ja";
	}

	/** The version that the version line gives. */
	public void setVersion(int version) {
		this.version = version;
	}

	/** The chunk uploaded as the given file and index, or null. */
	public synchronized byte[] chunk(String file, int index) {
		return chunks.get(file + "/" + index);
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] body = read(exchange.getRequestBody());
		byte[] answer;
		synchronized (this) {
			if (query.containsKey("file")) {
				if (query.get("index").equals("0")) {
					chunks.keySet().removeIf(key -> key.startsWith(query.get("file") + "/"));
				}
				chunks.put(query.get("file") + "/" + query.get("index"), body);
				answer = "OK".getBytes("UTF-8");
			}
			else if (query.containsKey("load")) {
				byte[] save = save();
				if (save.length == 0) {
					answer = "NG".getBytes("UTF-8");
				}
				else if (query.containsKey("size")) {
					answer = String.valueOf(save.length).getBytes("UTF-8");
				}
				else {
					int pos = Integer.parseInt(query.get("pos"));
					answer = Arrays.copyOfRange(save, pos, Math.min(save.length, pos + Integer.parseInt(query.get("len"))));
				}
			}
			else {
				answer = ("OK\n" + version + "\n").getBytes("UTF-8");
			}
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The "save" chunks of the last upload, joined in order. */
	private byte[] save() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; chunks.containsKey("save/" + i); i++) {
			out.write(chunks.get("save/" + i), 0, chunks.get("save/" + i).length);
		}
		return out.toByteArray();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
