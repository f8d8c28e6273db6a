/*
 * Tests CertificateClient's two-step copy against a CertRelayServer stub and a hand-written socket
 * server. The happy path requests R1 to get a 12-digit number, has the PC upload under that
 * number, then requests R2 for the certificate and key. The other tests cover a reply split across
 * TCP segments and an R2 made before any upload.
 */
package app.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.CertRelayServer;
import stubs.servers.TestCertificates;

@RunWith(RobolectricTestRunner.class)
public class CertificateClientTest {

	@Test
	public void copiesCertificateAndKeyByAuthNumber() throws Exception {
		KeyPair user = TestCertificates.rsa(1024);
		byte[] cert = TestCertificates.selfSigned(user, "user", false);
		byte[] key = user.getPrivate().getEncoded();
		try (CertRelayServer server = new CertRelayServer()) {
			CertificateClient client = new CertificateClient("127.0.0.1", server.getPort());
			Hashtable r1 = client.requestR1();
			assertEquals("SC200", r1.get("CODE"));
			String digits = (String) r1.get("RANDOMNUMBER");
			assertTrue(digits, digits.matches("\\d{12}"));

			assertEquals("SC200", server.upload(digits, cert, key));
			Hashtable r2 = client.requestR2();
			assertEquals("SC201", r2.get("CODE"));
			assertArrayEquals(cert, (byte[]) r2.get("CERT"));
			assertArrayEquals(key, (byte[]) r2.get("KEY"));
		}
	}

	@Test
	public void readsAReplyThatArrivesInPieces() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket socket = listener.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] header = new byte[4];
					in.readFully(header);
					// Bytes 2 and 3 of the request header are a big-endian body length. For
					// example, 0x01 and 0x2C give 300 bytes to read.
					byte[] body = new byte[((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];
					in.readFully(body);
					// the relay's R1 reply (type | len16 | index40 | codeLen | code | msgLen16), in two TCP segments
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					// 48 is the length field: the 40-byte index plus 8 trailing bytes. Those are 1
					// code-length byte, 5 code bytes and 2 message-length bytes, here zero.
					reply.write(new byte[] { 'R', '1', 0, 40 + 8 });
					reply.write(body, 0, 40);
					reply.write(new byte[] { 5, 'S', 'C', '2', '0', '0', 0, 0 });
					OutputStream out = socket.getOutputStream();
					// Only the first 10 bytes go out, then the rest after 200 ms, so the client
					// has to keep reading until the full length has arrived.
					out.write(reply.toByteArray(), 0, 10);
					out.flush();
					Thread.sleep(200);
					out.write(reply.toByteArray(), 10, reply.size() - 10);
					out.flush();
				} catch (Exception e) {
					// the client's result shows it
				}
			}).start();
			assertEquals("SC200", new CertificateClient("127.0.0.1", listener.getLocalPort()).requestR1().get("CODE"));
		}
	}

	@Test
	public void serverErrorCodeReachesCaller() throws Exception {
		try (CertRelayServer server = new CertRelayServer()) {
			CertificateClient client = new CertificateClient("127.0.0.1", server.getPort());
			assertEquals("SC200", client.requestR1().get("CODE"));
			Hashtable r2 = client.requestR2();
			assertEquals("SE402", r2.get("CODE"));
			assertEquals("The PC has not sent a certificate", r2.get("MESSAGE"));
			// An error reply carries a code and a message but no CERT entry.
			assertNull(r2.get("CERT"));
		}
	}
}
