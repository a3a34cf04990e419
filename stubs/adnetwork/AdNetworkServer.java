/*
 * Stand-in for the ad network that the SDK talks to (ad server, lead server, stats server). It is
 * not the real network: a small plain-http server on 127.0.0.1:4567, built on the JDK's
 * com.sun.net.httpserver, for the tests and the start.
 *   GET /ads/json/<pid>?...&numOffers=N  the first N offers of offers.json beside this file
 *   GET /images/<name>                   that file of images/ beside this file, as a PNG
 *   GET /bpost?...                       a lead: recorded in leads() and answered 200
 *   GET /stats/...                       an impression or click: recorded in stats(), answered 200
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AdNetworkServer {

	public static final String Url = "http://127.0.0.1:4567";

	public static final String LeadUrl = Url + "/bpost";

	public static final String StatsUrl = Url + "/stats";

	private static final Path Folder = Paths.get("stubs", "adnetwork");

	private static AdNetworkServer running = null;

	private final List<String> leads = new CopyOnWriteArrayList<String>();

	private final List<String> stats = new CopyOnWriteArrayList<String>();

	/**
	 * Starts the server on first use; later calls return the one already running.
	 */
	public static synchronized AdNetworkServer running() throws IOException {
		if (running == null) {
			running = new AdNetworkServer();
		}
		return running;
	}

	private AdNetworkServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 4567), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Lead requests, each as path?query. */
	public List<String> leads() {
		return leads;
	}

	/** Stats requests, each as path?query. */
	public List<String> stats() {
		return stats;
	}

	public void clear() {
		leads.clear();
		stats.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String request = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
		try {
			if (path.startsWith("/ads/json/")) {
				answer(exchange, 200, "application/json", offers(numOffers(uri.getQuery())));
			} else if (path.startsWith("/images/") && Files.isRegularFile(Folder.resolve(path.substring(1)))) {
				answer(exchange, 200, "image/png", Files.readAllBytes(Folder.resolve(path.substring(1))));
			} else if (path.equals("/bpost")) {
				leads.add(request);
				answer(exchange, 200, "text/plain", new byte[0]);
			} else if (path.startsWith("/stats/")) {
				stats.add(request);
				answer(exchange, 200, "text/plain", new byte[0]);
			} else {
				answer(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (JSONException e) {
			answer(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static int numOffers(String query) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("numOffers=")) {
					return Integer.parseInt(pair.substring("numOffers=".length()));
				}
			}
		}
		return 1;
	}

	private static byte[] offers(int count) throws IOException, JSONException {
		JSONArray all = new JSONArray(new String(Files.readAllBytes(Folder.resolve("offers.json")), StandardCharsets.UTF_8));
		JSONArray first = new JSONArray();
		for (int i = 0; i < count && i < all.length(); i++) {
			first.put(all.get(i));
		}
		return first.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
