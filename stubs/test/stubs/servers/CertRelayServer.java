package stubs.servers;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import stubs.shadows.ShadowKSNative;

/**
 * Stands in for the vendor's auth-number certificate relay (port 10500 in the app) that
 * app.certificate.CertificateClient talks to, and, in {@link #upload}, for the PC uploader.
 * One request a connection: type2 | len16 | index40 | rest. The phone's R1 opens an index
 * (SC200); the PC's S1 stores the certificate and key it encrypted for that index (SC200); the
 * phone's R2 takes them (SC201). An index not opened answers SE401, one with nothing stored yet
 * SE402. Each reply, in one write: type2 | len16(40 + body) | index40 | codeLen | code | msgLen16
 * | msg [| encLen16 | enc]. The server never sees the digits: it relays the encrypted block.
 * It listens on 127.0.0.1 on a free port, or on the port the copy screen names (10500) for the screen tests.
 */
public class CertRelayServer implements Closeable {
	private static final byte[] OPEN = new byte[0];

	private final ServerSocket listener;
	/** index (hex) -> OPEN after R1, or the encrypted block after S1 */
	private final Map<String, byte[]> slots = new ConcurrentHashMap<String, byte[]>();

	public CertRelayServer() throws IOException {
		this(0);
	}

	/** port: the port the app's copy screen names (10500), or 0 for a free one */
	public CertRelayServer(int port) throws IOException {
		listener = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!listener.isClosed()) {
					try {
						Socket socket = listener.accept();
						socket.setSoTimeout(30000);
						serve(socket);
					} catch (Exception e) {
						// the next connection is served
					}
				}
			}
		}, "cert-relay-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public void close() throws IOException {
		listener.close();
	}

	private void serve(Socket socket) throws IOException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[4];
			in.readFully(header);
			byte[] body = new byte[((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];
			in.readFully(body);
			String type = new String(header, 0, 2, "US-ASCII");
			String index = new String(body, 0, 40, "US-ASCII");
			byte[] slot = slots.get(index);
			OutputStream out = socket.getOutputStream();
			if (type.equals("R1")) {
				slots.put(index, OPEN);
				out.write(reply(type, index, "SC200", "Waiting for the PC", null));
			} else if (type.equals("S1")) {
				if (slot == null) {
					out.write(reply(type, index, "SE401", "Unknown auth number", null));
				} else {
					int encLength = ((body[40] & 0xFF) << 8) | (body[41] & 0xFF);
					slots.put(index, Arrays.copyOfRange(body, 42, 42 + encLength));
					out.write(reply(type, index, "SC200", "Stored", null));
				}
			} else if (type.equals("R2")) {
				if (slot == null)
					out.write(reply(type, index, "SE401", "Unknown auth number", null));
				else if (slot == OPEN)
					out.write(reply(type, index, "SE402", "The PC has not sent a certificate", null));
				else {
					slots.remove(index);
					out.write(reply(type, index, "SC201", "Certificate", slot));
				}
			}
			out.flush();
		} finally {
			socket.close();
		}
	}

	private static byte[] reply(String type, String index, String code, String message, byte[] encrypted) throws IOException {
		byte[] msg = message.getBytes("UTF-8");
		byte[] body = SecureChannelServer.concat(new byte[] { (byte) code.length() }, code.getBytes("US-ASCII"),
				SecureChannelServer.len16(msg.length), msg);
		if (encrypted != null)
			body = SecureChannelServer.concat(body, SecureChannelServer.len16(encrypted.length), encrypted);
		return SecureChannelServer.concat(type.getBytes("US-ASCII"), SecureChannelServer.len16(40 + body.length),
				index.getBytes("US-ASCII"), body);
	}

	/**
	 * The PC uploader: from the 12 digits the phone shows it derives the index, key and IV as the
	 * phone's icrpcore does, encrypts certLen16 | cert | keyLen16 | key with the key/IV order the
	 * phone decrypts with (AES key = third output, IV = second), and sends S1. Returns the code.
	 */
	public String upload(String digits, byte[] cert, byte[] key) throws Exception {
		byte[] index = new byte[20], second = new byte[16], third = new byte[16];
		byte[] typed = digits.getBytes("US-ASCII");
		ShadowKSNative.derive("ICR1", typed, typed.length, index, second, third);
		StringBuilder hex = new StringBuilder();
		for (byte b : index)
			hex.append(String.format("%02x", b & 0xFF));
		byte[] enc = SecureChannelServer.aes(Cipher.ENCRYPT_MODE, third, second, SecureChannelServer.pad(
				SecureChannelServer.concat(SecureChannelServer.len16(cert.length), cert, SecureChannelServer.len16(key.length), key)));
		byte[] body = SecureChannelServer.concat(hex.toString().getBytes("US-ASCII"), SecureChannelServer.len16(enc.length), enc);
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), getPort());
		try {
			socket.setSoTimeout(30000);
			socket.getOutputStream().write(SecureChannelServer.concat("S1".getBytes("US-ASCII"), SecureChannelServer.len16(body.length), body));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[44];
			in.readFully(header);
			byte[] code = new byte[in.readUnsignedByte()];
			in.readFully(code);
			return new String(code, "US-ASCII");
		} finally {
			socket.close();
		}
	}
}
