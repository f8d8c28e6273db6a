package stubs.servers;

import com.nortevia.xecurecertshare.util.XCSError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the certificate-sharing (XCS) relay between the phone and a PC, as the client classes in
 * com.nortevia.xecurecertshare.client speak to it: form POSTs to &lt;base&gt;xcs/&lt;op&gt;[.ext], answered with
 * lines, the first being the result (0 done, 1 not yet, else an XCSError code). authCode issues a
 * 12-digit code; upload (code, cert, key, kmcert, kmkey, Base64) stores a certificate under a code it
 * issued (2001 for a code it did not issue, 2002 when one is already there); download (code) hands it
 * over once and forgets the code (1 while nothing is there); release forgets a code. {@link #pcUpload}
 * and {@link #pcDownload} are the PC's side. It listens on 127.0.0.1 on a free port, or on the port the SDK's XCS
 * screen names (8888) for its test; {@link #attachTo} also serves it over HTTPS at the host names the app's screens use.
 */
public class XcsRelayServer implements Closeable {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String[] NOTHING = new String[0];
	private final HttpServer server;
	/** code -> NOTHING until a certificate is uploaded, then {cert, key, kmcert, kmkey} */
	private final Map<String, String[]> slots = new ConcurrentHashMap<String, String[]>();

	public XcsRelayServer() throws IOException {
		this(0);
	}

	/** port: the port the app's XCS screens name (8888), or 0 for a free one */
	public XcsRelayServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String op = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\..*$", "");
				byte[] answer = answer(op, form(ex.getRequestBody().readAllBytes())).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				ex.sendResponseHeaders(200, answer.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(answer);
				}
			}
		});
		server.start();
	}

	/** The base URL the clients are given. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Serves the relay on the portal stand-in's socket (HTTPS, 127.0.0.1:443) for host, the address the app's screens name. */
	public void attachTo(PortalServer portal, String host) {
		portal.addHost(host, ex -> {
			String path = ex.path();
			ex.send(200, "text/plain; charset=utf-8", answer(path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\..*$", ""), form(ex.body)));
		});
	}

	public void close() {
		server.stop(0);
	}

	private synchronized String answer(String op, Map<String, String> f) {
		String code = f.get("code");
		if ("authCode".equals(op)) {
			String c;
			do {
				c = String.format("%06d%06d", RANDOM.nextInt(1000000), RANDOM.nextInt(1000000));
			} while (slots.containsKey(c));
			slots.put(c, NOTHING);
			return "0\n" + c;
		}
		if (code == null) return String.valueOf(XCSError.XCS_ERR_BAD_REQUEST);
		String[] slot = slots.get(code);
		if (slot == null) return String.valueOf(XCSError.XCS_ERR_INVALID_CODE);
		if ("upload".equals(op)) {
			if (slot != NOTHING) return String.valueOf(XCSError.XCS_ERR_ALREADY_UPLOADED);
			slots.put(code, new String[] { f.get("cert"), f.get("key"), f.get("kmcert"), f.get("kmkey") });
			return "0";
		}
		if ("download".equals(op)) {
			if (slot == NOTHING) return "1";
			slots.remove(code);
			return "0\n" + String.join("\n", nz(slot[0]), nz(slot[1]), nz(slot[2]), nz(slot[3]));
		}
		if ("release".equals(op)) {
			slots.remove(code);
			return "0";
		}
		return String.valueOf(XCSError.XCS_ERR_BAD_REQUEST);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** The PC sends a certificate (Base64 fields) for the code the user typed; the relay's answer lines. */
	public static String[] pcUpload(String url, String code, String cert, String key) throws IOException {
		return post(url + "xcs/upload", "code=" + enc(code) + "&cert=" + enc(cert) + "&key=" + enc(key));
	}

	/** The PC fetches the certificate for the code the user typed; the relay's answer lines. */
	public static String[] pcDownload(String url, String code) throws IOException {
		return post(url + "xcs/download", "code=" + enc(code));
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String[] post(String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
		}
	}

	private static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> out = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return out;
	}
}
