/*
 * Runs Debian's prosody (/usr/bin/prosody, installed by .ci/run) as the XMPP server for tests: a
 * throwaway config and data folder in a temp directory, c2s on a free 127.0.0.1 port, plain
 * authentication without TLS, virtual host "localhost". Accounts are registered with prosodyctl
 * on the same config. stop()/start() drop and bring back the server on the same port; close()
 * ends it and removes the folder.
 */
package stubs.servers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The constructor picks the port, writes the config, adds a JVM shutdown hook that calls stop(),
 * and then calls start(). start() launches prosody and retries a loopback connection up to 100
 * times, 100 ms apart, so it waits about 10 seconds before it throws with prosody's output.
 * register() needs only the config file, not a running server.
 */
public class LocalProsody implements AutoCloseable {
	public static final String DOMAIN = "localhost";

	public final int port;
	private final Path dir;
	private final Path config;
	private Process process;

	public LocalProsody() throws IOException, InterruptedException {
		dir = Files.createTempDirectory("prosody");
		Files.createDirectories(dir.resolve("data"));
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		config = dir.resolve("prosody.cfg.lua");
		Files.write(config, String.join("\n",
				"pidfile = \"" + dir.resolve("prosody.pid") + "\"",
				"data_path = \"" + dir.resolve("data") + "\"",
				"certificates = \"" + dir.resolve("data") + "\"",
				"run_as_root = true",
				"daemonize = false",
				"interfaces = { \"127.0.0.1\" }",
				"c2s_ports = { " + port + " }",
				"c2s_direct_tls_ports = { }", "legacy_ssl_ports = { }", "s2s_ports = { }",
				"http_ports = { }", "https_ports = { }",
				"c2s_require_encryption = false",
				"allow_unencrypted_plain_auth = true",
				"authentication = \"internal_plain\"",
				"modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"ping\" }",
				"modules_disabled = { \"s2s\" }",
				"log = { info = \"" + dir.resolve("prosody.log") + "\" }",
				"VirtualHost \"" + DOMAIN + "\"", "").getBytes(StandardCharsets.UTF_8));
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
		start();
	}

	public void register(String user, String password) throws IOException, InterruptedException {
		Process p = new ProcessBuilder("prosodyctl", "--config", config.toString(), "register", user, DOMAIN, password)
				.redirectErrorStream(true).redirectOutput(dir.resolve("prosodyctl.log").toFile()).start();
		if (p.waitFor() != 0) {
			throw new IOException("prosodyctl register " + user + " failed");
		}
	}

	public synchronized void start() throws IOException, InterruptedException {
		process = new ProcessBuilder("prosody", "--config", config.toString())
				.redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "prosody.out")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IOException("prosody did not start: " + new String(Files.readAllBytes(dir.resolve("prosody.out"))));
	}

	public synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}

	@Override
	public void close() throws IOException {
		stop();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
