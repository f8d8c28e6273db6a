package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.shadows.ShadowKSNative;

/**
 * Stands in for the vendor's certificate-copy server (port 9500 in the app) that app.auth.AuthClient
 * talks to, and, in {@link #sendFromPc}, for the PC program that sends a certificate through it.
 * It runs the protocol: frames [type][len16][body]; a handshake that hands out its certificate
 * (0x0A), opens the RSA-encrypted premaster secret and answers a server hello (0x02) with keys
 * from the HMAC-SHA1 PRF; then AES-CBC records with HMAC-SHA1 MACs. After the phone's 101 record
 * (VID and Diffie-Hellman key) it answers a new auth number; the PC side, given that number, does
 * Diffie-Hellman with the phone's key and sends the certificate and key encrypted under it.
 * Its own certificate and key are made at run time. It listens on 127.0.0.1 on a free port, or on the port the
 * copy screen names (9500) for the screen tests.
 */
public class SecureChannelServer implements Closeable {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final ServerSocket listener;
	private final KeyPair keys;
	private final byte[] certificate;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/** When set, the MAC of every record the server sends is damaged on the way out. */
	public volatile boolean tamperMac;

	public SecureChannelServer() throws Exception {
		this(0);
	}

	/** port: the port the app's copy screen names (9500), or 0 for a free one */
	public SecureChannelServer(int port) throws Exception {
		keys = TestCertificates.rsa(1024);
		certificate = TestCertificates.selfSigned(keys, "127.0.0.1", true);
		listener = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "secure-channel-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public void close() throws IOException {
		listener.close();
		for (Session s : sessions.values())
			s.socket.close();
	}

	private void acceptLoop() {
		while (!listener.isClosed()) {
			try {
				final Socket socket = listener.accept();
				socket.setSoTimeout(30000);
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "secure-channel-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * The PC side: the user types the auth number the phone shows; the PC does Diffie-Hellman with
	 * the phone's key and sends, through the server, its key offer and the certificate and key.
	 */
	public void sendFromPc(String authNumber, byte[] cert, byte[] key) throws Exception {
		Session s = sessions.get(authNumber);
		if (s == null)
			throw new IllegalArgumentException("unknown auth number " + authNumber);
		BigInteger phonePub = new BigInteger(1, s.phonePub);
		if (phonePub.compareTo(BigInteger.ONE) <= 0 || phonePub.compareTo(ShadowKSNative.P.subtract(BigInteger.ONE)) >= 0)
			throw new IllegalStateException("the phone's Diffie-Hellman key is out of range");
		BigInteger x = new BigInteger(ShadowKSNative.P.bitLength() - 1, RANDOM).add(BigInteger.valueOf(2));
		byte[] pcPub = new byte[128];
		byte[] shared = new byte[128];
		ShadowKSNative.put(ShadowKSNative.G.modPow(x, ShadowKSNative.P), pcPub);
		ShadowKSNative.put(phonePub.modPow(x, ShadowKSNative.P), shared);
		byte[] b1 = sha1(shared), b2 = sha1(b1), b3 = sha1(b2);
		byte[] kb = concat(b1, b2, b3);
		byte[] iv = Arrays.copyOfRange(kb, 0, 16), aes = Arrays.copyOfRange(kb, 16, 32), mac = Arrays.copyOfRange(kb, 32, 52);

		byte[] check = aes(Cipher.ENCRYPT_MODE, aes, iv, pad(s.vid));
		byte[] offer = concat(s.vid, new byte[] { (byte) 0x80 }, pcPub, new byte[] { 0, 0, 0, 0, 0, (byte) check.length }, check);
		byte[] body = concat(len16(cert.length), cert, len16(key.length), key);
		byte[] payload = aes(Cipher.ENCRYPT_MODE, aes, iv, pad(concat(body, new byte[] { 20 }, hmac(mac, body))));
		s.fromPc.put(new byte[][] { offer, payload });
	}

	private void serve(Socket socket) {
		Session s = null;
		String authNumber = null;
		try {
			s = new Session(socket);
			while (s.sessionId == null)
				handshake(s, s.read(1));

			byte[] init = s.open(s.read(101));
			s.vid = Arrays.copyOfRange(init, 1, 13);
			s.phonePub = Arrays.copyOfRange(init, 14, 14 + (init[13] & 0xFF));
			do {
				authNumber = String.format("%08d", RANDOM.nextInt(100000000));
			} while (sessions.putIfAbsent(authNumber, s) != null);
			s.send(concat(new byte[] { (byte) authNumber.length() }, authNumber.getBytes("US-ASCII")));

			byte[] ready = s.open(s.read(103));
			if (!Arrays.equals(Arrays.copyOfRange(ready, 1, 13), s.vid))
				throw new IOException("VID changed");
			byte[][] fromPc = s.fromPc.poll(30, TimeUnit.SECONDS);
			if (fromPc == null)
				throw new IOException("no certificate from the PC");
			s.send(fromPc[0]);
			s.open(s.read(105));
			s.send(concat(new byte[2], fromPc[1]));
		} catch (Exception e) {
			// the connection ends here
		} finally {
			if (authNumber != null)
				sessions.remove(authNumber);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Client hello: 01 02 04 len16 | 02 04 14 rnd20 | 01 01 21 00 | H20 | n | E[n]. */
	private void handshake(Session s, byte[] hello) throws Exception {
		if (hello.length < 53 || hello[0] != 1 || hello[1] != 2)
			throw new IOException("bad client hello");
		int n = hello[52] & 0xFF;
		if (n == 0) {
			// no pre-shared key yet: hand out the certificate (0x0A | L=0 | 01 | certLen16 | cert)
			s.frame(0x0A, concat(new byte[] { 0x0A, 2, 4 }, len16(4 + certificate.length), new byte[] { 0, 1 },
					len16(certificate.length), certificate));
			return;
		}
		if (!Arrays.equals(Arrays.copyOfRange(hello, 32, 52), sha1(certificate)))
			throw new IOException("client holds another certificate");
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		byte[] premaster = rsa.doFinal(hello, 53, n);

		byte[] random = bytes(20), sid = bytes(8), seed = bytes(20);
		// 02 02 04 size16 | 02 04 | R rnd | S sid | 01 21 00 | seed20 | mac20
		byte[] head = concat(new byte[] { 2, 2, 4, 0, 0, 2, 4, (byte) random.length }, random,
				new byte[] { (byte) sid.length }, sid, new byte[] { 1, 0x21, 0 }, seed);
		int size = head.length + 20 - 5;
		head[3] = (byte) (size >> 8);
		head[4] = (byte) size;
		byte[] profile = concat(Arrays.copyOfRange(head, 7, 9 + random.length + sid.length), seed);
		byte[] kb = prf(hmac(premaster, profile), profile, 104);
		s.cMac = Arrays.copyOfRange(kb, 0, 20);
		s.sMac = Arrays.copyOfRange(kb, 20, 40);
		s.cIv = Arrays.copyOfRange(kb, 40, 56);
		s.sIv = Arrays.copyOfRange(kb, 56, 72);
		s.cKey = Arrays.copyOfRange(kb, 72, 88);
		s.sKey = Arrays.copyOfRange(kb, 88, 104);
		byte[] transcript = sha1(concat(Arrays.copyOfRange(hello, 5, hello.length), Arrays.copyOfRange(head, 5, head.length)));
		s.frame(2, concat(head, hmac(s.sMac, transcript)));
		s.sessionId = sid;
	}

	private class Session {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		final BlockingQueue<byte[][]> fromPc = new ArrayBlockingQueue<byte[][]>(1);
		byte[] sessionId, cMac, sMac, cIv, sIv, cKey, sKey, vid, phonePub;
		int sendSequence;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		byte[] read(int expectedType) throws IOException {
			int type = in.readUnsignedByte();
			byte[] body = new byte[in.readUnsignedShort()];
			in.readFully(body);
			if (type != expectedType)
				throw new IOException("expected type " + expectedType + ", got " + type);
			return body;
		}

		void frame(int type, byte[] body) throws IOException {
			out.write(concat(new byte[] { (byte) type }, len16(body.length), body));
			out.flush();
		}

		/** Record: 03 02 04 len16 | S sid | clen16 | AES(seq4 | dlen16 | data | pad) | HMAC. */
		void send(byte[] data) throws Exception {
			int seq = ++sendSequence;
			byte[] plain = concat(new byte[] { (byte) (seq >> 24), (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq },
					len16(data.length), data);
			byte[] crypted = aes(Cipher.ENCRYPT_MODE, sKey, sIv, pad(plain));
			byte[] covered = concat(new byte[] { (byte) sessionId.length }, sessionId, len16(crypted.length), crypted);
			byte[] mac = hmac(sMac, covered);
			if (tamperMac)
				mac[19] ^= 1;
			frame(3, concat(new byte[] { 3, 2, 4 }, len16(covered.length + 20), covered, mac));
		}

		byte[] open(byte[] record) throws Exception {
			int sidLength = record[5] & 0xFF;
			if (record[0] != 3 || !Arrays.equals(Arrays.copyOfRange(record, 6, 6 + sidLength), sessionId))
				throw new IOException("not a record of this session");
			byte[] covered = Arrays.copyOfRange(record, 5, record.length - 20);
			if (!MessageDigest.isEqual(hmac(cMac, covered), Arrays.copyOfRange(record, record.length - 20, record.length)))
				throw new IOException("bad mac");
			int clen = ((record[6 + sidLength] & 0xFF) << 8) | (record[7 + sidLength] & 0xFF);
			byte[] plain = aes(Cipher.DECRYPT_MODE, cKey, cIv, Arrays.copyOfRange(record, 8 + sidLength, 8 + sidLength + clen));
			int dlen = ((plain[4] & 0xFF) << 8) | (plain[5] & 0xFF);
			return Arrays.copyOfRange(plain, 6, 6 + dlen);
		}
	}

	/** A1 = HMAC(k, seed); out_i = HMAC(k, A_i | seed); A_i+1 = HMAC(k, A_i). */
	static byte[] prf(byte[] secret, byte[] seed, int length) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] a = hmac(secret, seed);
		while (out.size() < length) {
			out.write(hmac(secret, concat(a, seed)));
			a = hmac(secret, a);
		}
		return Arrays.copyOf(out.toByteArray(), length);
	}

	/** Pads to a multiple of 16 with 1 to 16 bytes, each holding the pad length. */
	static byte[] pad(byte[] data) {
		int n = 16 - data.length % 16;
		byte[] padded = Arrays.copyOf(data, data.length + n);
		Arrays.fill(padded, data.length, padded.length, (byte) n);
		return padded;
	}

	static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(data);
	}

	static byte[] sha1(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static byte[] len16(int n) {
		return new byte[] { (byte) (n >> 8), (byte) n };
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
