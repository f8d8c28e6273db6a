package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the web server that the certificate SDK's file upload (XSFileUpload) sends a file to:
 * takes a multipart/form-data POST on any path and keeps each part that has a file name, by that name,
 * with the path and query it came to. Answers 200, or 400 when the body holds no file.
 * It listens on 127.0.0.1 on a free port.
 */
public class UploadServer implements Closeable {
	private final HttpServer server;
	/** file name -> bytes; the request target (path?query) of each under "target:" + name */
	public final Map<String, Object> files = new ConcurrentHashMap<String, Object>();

	public UploadServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				int status = store(ex) ? 200 : 400;
				ex.sendResponseHeaders(status, -1);
				ex.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	private boolean store(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (!"POST".equals(ex.getRequestMethod()) || b < 0) return false;
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delimiter = ("\r\n--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
		boolean found = false;
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			int next = indexOf(data, delimiter, start);
			if (next < 0) break;
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
			int f = head.indexOf("filename=\"");
			if (f >= 0) {
				String name = head.substring(f + 10, head.indexOf('"', f + 10));
				files.put(name, Arrays.copyOfRange(data, headEnd + 4, next));
				files.put("target:" + name, ex.getRequestURI().toString());
				found = true;
			}
			at = next;
		}
		return found;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int k = 0; k < what.length; k++) if (data[i + k] != what[k]) continue outer;
			return i;
		}
		return -1;
	}
}
