/*
 * Runs AuthClient against a local SecureChannelServer stub. One test walks the full copy flow and
 * one checks that a record with a bad MAC fails early. Two more test the certificate parser and
 * the nonce generator directly. The copy flow calls fetchAuthNumberCode, requestAuthNumber and
 * authenticate in that order, with the PC side's upload between the second and third.
 */
package app.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.SecureChannelServer;
import stubs.servers.TestCertificates;

@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {
	private static final String VID = "8001011234567";

	/**
	 * Both the address and port pairs point at the same stub server.
	 */
	private static AuthClient client(SecureChannelServer server) {
		// the arguments in the order the copy screen passes them
		return new AuthClient("127.0.0.1", server.getPort(), "127.0.0.1", server.getPort(), VID);
	}

	@Test
	public void copiesCertificateAndKeyOverSecureChannel() throws Exception {
		KeyPair user = TestCertificates.rsa(1024);
		byte[] cert = TestCertificates.selfSigned(user, "user", false);
		byte[] key = user.getPrivate().getEncoded();
		try (SecureChannelServer server = new SecureChannelServer()) {
			AuthClient client = client(server);
			assertEquals(0, client.fetchAuthNumberCode());
			String authNumber = client.requestAuthNumber();
			assertTrue(authNumber, authNumber.matches("\\d{8}"));

			server.sendFromPc(authNumber, cert, key);
			assertEquals(0, client.authenticate());
			// After a successful authenticate, the test expects the certificate in the receive
			// buffer and the private key in the send buffer.
			assertArrayEquals(cert, client.getReceiveBuffer());
			assertArrayEquals(key, client.getSendBuffer());
		}
	}

	@Test
	public void refusesRecordWithWrongMac() throws Exception {
		try (SecureChannelServer server = new SecureChannelServer()) {
			server.tamperMac = true;
			AuthClient client = client(server);
			// With the MAC tampered, the first exchange already reports -207 and no auth number is
			// produced.
			assertEquals(-207, client.fetchAuthNumberCode());
			assertNull(client.requestAuthNumber());
		}
	}

	@Test
	public void parsesCertificatesWithBasicConstraints() throws Exception {
		KeyPair keys = TestCertificates.rsa(1024);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		byte[] secret = "premaster secret".getBytes();
		// a 150-byte name takes DER's long length form
		String longName = new String(new char[50]).replace('\0', '\uD55C');
		// The CA case uses a short name and the non-CA case the long name, so both certificate
		// shapes and both DER length forms go through the parser.
		for (boolean ca : new boolean[] { true, false }) {
			String name = ca ? "server" : longName;
			CertificateInfo info = new CertificateInfo(TestCertificates.selfSigned(keys, name, ca));
			assertEquals(name, new String(info.subjectHeader.commonName, "UTF-8"));
			// the parsed public key is the certificate's: what it encrypts the private key opens
			assertArrayEquals(secret, rsa.doFinal(new RsaEncryptor().encrypt(info.getPublicKey(), secret)));
		}
	}

	@Test
	public void clientHelloRandomGivesNothingOfThePremasterAway() {
		// the order the client hello takes them in: the secret premaster, then the random sent in clear
		NonceGenerator nonce = new NonceGenerator();
		byte[] premaster = nonce.generateNonce(48);
		byte[] random = nonce.generateNonce(20);
		// The random must not repeat the premaster's first 20 bytes, and the premaster must not
		// repeat itself between bytes 0–19 and bytes 20–39.
		assertFalse(Arrays.equals(Arrays.copyOf(premaster, 20), random));
		assertFalse(Arrays.equals(Arrays.copyOf(premaster, 20), Arrays.copyOfRange(premaster, 20, 40)));
	}
}
