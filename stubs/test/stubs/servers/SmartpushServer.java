/*
 * Stands in for the smartpush REST push server that push.api.PushApi talks to (it cannot be had).
 * PushApi posts a form whose field "msg" holds JSON to <server_url>/device/regist and
 * <server_url>/confirm/check; the answer is JSON {"resultCode": ..., "data": ...}.
 * Registration: "200" and the stored device for the app key it serves, "502" (blocked) for another.
 * Confirm: stored; "200" when the device (uniqueId) registered before, else "404".
 * setDown(true) makes it answer HTTP 503. Listens on 127.0.0.1 on a free port; close() stops it.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartpushServer implements AutoCloseable {
	private final HttpServer server;
	private final String appKey;
	private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
	private final List<JSONObject> confirms = new CopyOnWriteArrayList<>();
	private volatile boolean down;

	public SmartpushServer(String appKey) throws IOException {
		this.appKey = appKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/smartpush/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/smartpush";
	}

	/** Registered devices by deviceId, as posted. */
	public Map<String, JSONObject> devices() {
		return devices;
	}

	/** Confirmations, as posted. */
	public List<JSONObject> confirms() {
		return confirms;
	}

	public void setDown(boolean down) {
		this.down = down;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (down) {
				reply(exchange, 503, "");
				return;
			}
			JSONObject request = new JSONObject(formField(read(exchange.getRequestBody()), "msg"));
			String path = exchange.getRequestURI().getPath();
			JSONObject answer = new JSONObject();
			if (path.equals("/smartpush/device/regist")) {
				if (appKey.equals(request.optString("appkey"))) {
					devices.put(request.getString("deviceId"), request);
					answer.put("resultCode", "200");
					answer.put("data", new JSONObject().put("deviceId", request.getString("deviceId"))
							.put("pushType", request.optString("pushType")));
				} else {
					answer.put("resultCode", "502");
				}
			} else if (path.equals("/smartpush/confirm/check")) {
				confirms.add(request);
				boolean known = false;
				for (JSONObject device : devices.values()) {
					known |= request.optString("deviceId").equals(device.optString("uniqueId"));
				}
				answer.put("resultCode", known ? "200" : "404");
				answer.put("data", new JSONObject().put("msgTag", request.optString("msgTag")));
			} else {
				reply(exchange, 404, "");
				return;
			}
			reply(exchange, 200, answer.toString());
		} catch (JSONException | NullPointerException e) {
			reply(exchange, 400, String.valueOf(e.getMessage()));
		}
	}

	private static String formField(String body, String name) {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
