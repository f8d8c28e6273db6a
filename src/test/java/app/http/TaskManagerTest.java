/*
 * Tests TaskManager and HttpTask against an in-process JDK HttpServer that starts on loopback
 * before each test and stops after it. Most requests go through run(), which registers a Collector
 * with the shared TaskManager, enqueues the request, starts a free slot and waits for the result.
 * Two cases build an HttpTask directly and call its run(). Results are checked as event kind (0
 * for a reply, 1 for an HTTP error status, 2 for a connection failure), body and error message.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String base;

	/** What a request's owner gets: kind, body read from the stream, error message. */
	private static class Collector implements PendingRequest {
		private int id;
		final BlockingQueue<String[]> results = new LinkedBlockingQueue<>();

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void onResult(TaskEvent event) {
			try {
				// Only kind 0 carries a stream, so the body is read there and left null for the
				// other kinds. It is read inside the callback, before onResult returns.
				String body = event.kind == 0 ? new String(read((InputStream) event.payload), StandardCharsets.UTF_8) : null;
				results.add(new String[] {String.valueOf(event.kind), body, event.errorMessage});
			} catch (IOException e) {
				// A failed read is recorded as kind "read", so the kind assertion reports it
				// instead of the test waiting on an empty queue.
				results.add(new String[] {"read", null, e.toString()});
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Echoes method, header "charset", query and decoded body; /missing is 404; /file serves bytes. */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		int status = 200;
		if (path.equals("/file")) {
			reply = fileBytes();
		} else if (path.equals("/missing")) {
			status = 404;
			reply = "no such page".getBytes(StandardCharsets.UTF_8);
		} else {
			String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
			// Form bodies are URL-decoded, split on & and sorted, so HashMap order cannot change
			// the echo; name=김하늘&class=햇님반, for example, becomes class=햇님반&name=김하늘. Multipart
			// bodies, recognised by Content-Disposition, are left as sent.
			if (!body.contains("Content-Disposition")) {
				String[] pairs = URLDecoder.decode(body, StandardCharsets.UTF_8).split("&");
				Arrays.sort(pairs);
				body = String.join("&", pairs);
			}
			// The echo is the method, the charset header, the query and the body joined by spaces.
			// A missing header or query prints as null, e.g. "POST null null page=2".
			reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("charset") + " "
					+ exchange.getRequestURI().getQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		// The 404 still sends its text body, with the exact length declared.
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static byte[] fileBytes() {
		byte[] bytes = new byte[5000];
		for (int i = 0; i < bytes.length; i++) {
			// The cast wraps modulo 256: i = 9 gives 279, which is stored as 23. A truncated or
			// shifted copy therefore fails the byte comparison.
			bytes[i] = (byte) (i * 31);
		}
		return bytes;
	}

	@Before
	public void setUp() throws IOException {
		// Port 0 picks a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String[] run(String url, HttpTask.RequestMethod method, HashMap params, RequestConfig config)
			throws InterruptedException {
		Collector request = new Collector();
		TaskManager manager = TaskManager.getInstance();
		manager.register(request);
		manager.enqueue(url, method, params, config);
		// poll returns null after 10 seconds with no result, so a lost callback fails at the
		// caller's first array access.
		manager.startFreeSlot();
		String[] result = request.results.poll(10, TimeUnit.SECONDS);
		// Unregistering keeps the shared TaskManager from holding this Collector into later tests.
		TaskManager.getInstance().unregister(request);
		return result;
	}

	@Test
	public void runsGetPostAndMultipartRequests() throws Exception {
		RequestConfig config = new RequestConfig();
		config.setCharset("UTF-8");
		String[] get = run(base + "/echo?page=2", HttpTask.RequestMethod.GET, new HashMap(), config);
		assertEquals("0", get[0]);
		// The GET has an empty body, which leaves a trailing space after the query.
		assertEquals("GET UTF-8 page=2 ", get[1]);

		HashMap<String, String> params = new HashMap<>();
		params.put("name", "김하늘");
		params.put("class", "햇님반");
		String[] post = run(base + "/echo", HttpTask.RequestMethod.POST, params, config);
		assertEquals("0", post[0]);
		assertEquals("POST UTF-8 null class=햇님반&name=김하늘", post[1]);

		File photo = folder.newFile("note.txt");
		Files.write(photo.toPath(), "알림장 사진".getBytes(StandardCharsets.UTF_8));
		HashMap<String, String> upload = new HashMap<>();
		upload.put("file_path", photo.getPath());
		upload.put("key", "photo");
		// With a null config, no charset header is sent, and the echo shows it as null.
		String[] multipart = run(base + "/upload", HttpTask.RequestMethod.FILE_UPLOAD, upload, null);
		assertEquals("0", multipart[0]);
		assertTrue(multipart[1], multipart[1].startsWith("POST null null --"));
		assertTrue(multipart[1], multipart[1].contains("name=\"photo\"; filename=\"note.txt\""));
		assertTrue(multipart[1], multipart[1].contains("알림장 사진"));

		// the several-file upload sends its text fields as typed
		HashMap<String, String> memo = new HashMap<>();
		memo.put("memo", "오늘 소풍 & 간식");
		HttpTask task = new HttpTask(base + "/upload", HttpTask.RequestMethod.MULTI_UPLOAD, memo, 0, null);
		// filePaths and fieldNames are paired by index: the first path is sent under the first
		// name.
		task.filePaths = new ArrayList<>(Arrays.asList(photo.getPath()));
		task.fieldNames = new ArrayList<>(Arrays.asList("photo"));
		BlockingQueue<TaskEvent> events = new LinkedBlockingQueue<>();
		task.setResultListener(events::add);
		task.run();
		TaskEvent event = events.poll(10, TimeUnit.SECONDS);
		assertEquals(0, event.kind);
		String body = new String(read((InputStream) event.payload), StandardCharsets.UTF_8);
		// The text field arrives raw inside its part, with its spaces and & not URL-encoded.
		assertTrue(body, body.contains("name=\"memo\"\r\n\r\n오늘 소풍 & 간식\r\n"));

		// the single-file upload reports its reply once, with no error after it
		HttpTask single = new HttpTask(base + "/upload", HttpTask.RequestMethod.FILE_UPLOAD, upload, 0, null);
		single.setResultListener(events::add);
		single.run();
		// The count is checked right after run() returns, so the listener must already have been
		// called inside run(), and exactly once.
		assertEquals(1, events.size());
		assertEquals(0, events.poll().kind);
	}

	@Test
	public void reportsStatusErrorsAndFailures() throws Exception {
		String[] get = run(base + "/missing", HttpTask.RequestMethod.GET, new HashMap(), null);
		assertEquals("1", get[0]);
		// The 404 comes back as kind 1 with "404" as the error message.
		assertEquals("404", get[2]);

		HashMap<String, String> params = new HashMap<>();
		params.put("a", "b");
		String[] post = run(base + "/missing", HttpTask.RequestMethod.POST, params, null);
		assertEquals("1", post[0]);
		assertEquals("404", post[2]);

		// With the server stopped, the connection itself fails, and this is reported as kind 2.
		server.stop(0);
		assertEquals("2", run(base + "/echo", HttpTask.RequestMethod.GET, new HashMap(), null)[0]);
	}

	@Test
	public void downloadsAFile() throws Exception {
		File target = new File(folder.getRoot(), "download.bin");
		HashMap<String, String> params = new HashMap<>();
		params.put("save_file_path", target.getPath());
		String[] result = run(base + "/file", HttpTask.RequestMethod.FILE_DOWNLOAD, params, null);
		assertEquals("0", result[0]);
		// The saved file must match all 5000 generated bytes.
		assertTrue(Arrays.equals(fileBytes(), Files.readAllBytes(target.toPath())));

		// a text reply to the download post reaches the result listener
		HashMap<String, String> form = new HashMap<>();
		form.put("page", "2");
		String[] text = run(base + "/echo", HttpTask.RequestMethod.FILE_DOWNLOAD_POST, form, null);
		assertEquals("0", text[0]);
		// A text reply to FILE_DOWNLOAD_POST is delivered as a normal body, echoing a POST with no
		// charset header or query.
		assertEquals("POST null null page=2", text[1]);
	}
}
