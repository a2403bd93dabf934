// Stands in for the API server https://api.service.example on 127.0.0.1, working from the data
// files beside it (apistub/*.json). As a licence server it always refuses.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Runs the JDK's HttpServer bound to loopback; handle records each path, reduces a multipart body
 * to its "session" JSON part, and asks the synchronized reply for an answer, sending 404 for an
 * unknown path and 500 with an empty body when parsing or a data file fails. Sessions,
 * registration times, share ids and the case counter live only in this object's memory, so they
 * start over with every start(); /api/servers answers {} until the session is registered, and case
 * ids begin at 1001.
 */
public final class ApiServer implements HttpHandler {

	/** Paths received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Uploaded reports (/api/clientlog), in order. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, String> sessions = new HashMap<String, String>(); // device key -> session id
	private final Map<String, Long> registered = new HashMap<String, Long>(); // session id -> time
	private final Set<String> shares = new HashSet<String>(); // call ids seen
	private int cases = 1000;
	private final HttpServer server;

	private ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts on the given port, or on a free one for 0. */
	public static ApiServer start(int port) {
		try {
			return new ApiServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().getPath());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] reply = new byte[0];
		int code = 500;
		try {
			JSONObject request = new JSONObject(type != null && type.startsWith("multipart/") ? multipart(body, type) : body);
			JSONObject answer = reply(exchange.getRequestURI().getPath(), request, exchange.getRemoteAddress().getAddress().getHostAddress());
			code = answer == null ? 404 : 200;
			reply = answer == null ? reply : answer.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	// Keeps the "report..." file part and returns the "session" part (the JSON request).
	private String multipart(String body, String type) {
		String session = "{}";
		for (String part : body.split(Pattern.quote("--" + type.split("boundary=")[1].split(";")[0]))) {
			int start = part.indexOf("\r\n\r\n") + 4;
			if (start < 4 || part.length() < start + 2) continue;
			String head = part.substring(0, start), data = part.substring(start, part.length() - 2);
			if (head.contains("name=\"session\"")) session = data;
			if (head.contains("name=\"report")) reports.add(data);
		}
		return session;
	}

	// The reply for a path, or null (404) for a path the API doesn't have.
	private synchronized JSONObject reply(String path, JSONObject request, String ip) throws Exception {
		String session = request.optString("session_id");
		switch (path) {
		case "/api/registerhardware":
			String key = request.optString("key", null);
			if (key == null) return new JSONObject();
			if (!sessions.containsKey(key)) {
				sessions.put(key, UUID.randomUUID().toString());
				registered.put(sessions.get(key), System.currentTimeMillis());
			}
			return new JSONObject().put("session_id", sessions.get(key)).put("trial", 1).put("payment_code", "");
		case "/api/ip":
			JSONObject place = data("locations.json").optJSONObject(ip), answer = new JSONObject().put("ip", ip);
			for (String field : new String[] {"country_name", "country_code", "city", "latitude", "longitude"})
				answer.put(field, place == null ? "" : place.getString(field));
			return answer;
		case "/api/servers":
			return registered.containsKey(session) ? data("servers.json") : new JSONObject();
		case "/api/googleproducts":
			return data("products.json");
		case "/api/status":
			// Never licensed; expired since the session's registration (or now).
			Long since = registered.get(session);
			String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(since != null ? since : System.currentTimeMillis()));
			return new JSONObject().put("expire", expire).put("current_license", 0);
		case "/api/enterserial":
		case "/api/googlepurchase":
			return new JSONObject().put("status", "ERROR").put("message", "Not accepted");
		case "/api/facebookshare":
			return new JSONObject().put("status", shares.add(request.optString("call_id")) ? "OK" : "ALREADY_SHARED");
		case "/api/clientlog":
			return new JSONObject().put("case_id", String.valueOf(++cases));
		default:
			return null;
		}
	}

	private static JSONObject data(String name) throws Exception {
		try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
