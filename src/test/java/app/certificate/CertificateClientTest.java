package app.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
	public void serverErrorCodeReachesCaller() throws Exception {
		try (CertRelayServer server = new CertRelayServer()) {
			CertificateClient client = new CertificateClient("127.0.0.1", server.getPort());
			assertEquals("SC200", client.requestR1().get("CODE"));
			Hashtable r2 = client.requestR2();
			assertEquals("SE402", r2.get("CODE"));
			assertEquals("The PC has not sent a certificate", r2.get("MESSAGE"));
			assertNull(r2.get("CERT"));
		}
	}
}
