/*
 * Round-trips one certificate through a local XcsRelayServer. StoreFixture puts it in store 1401,
 * XCSMobileUpload sends it under a 12-character code, and the PC side downloads it. The PC then
 * uploads it again to a waiting XCSMobileDownload, and the received pair is imported into store
 * 101 and checked byte for byte and by password. Codes are also checked to work in one direction
 * only and only once. The relay is closed by try-with-resources.
 */
package com.nortevia.xecurecertshare.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.StoreFixture;
import com.nortevia.xecurecertshare.util.XCSError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.servers.XcsRelayServer;

/** Certificate sharing with a PC through the relay: export from one store, import into another. */
@RunWith(RobolectricTestRunner.class)
public class XCSShareTest {
	/**
	 * The fixture's subject; its first RDN, without the "cn=" prefix, is what the downloaded
	 * certificate must show.
	 */
	private static final String DN = "cn=userA()0001,ou=personal,o=TestSign,c=KR";

	@Test
	public void certificateExportedToTheRelayIsImportedFromItIntoAnotherStore() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StoreFixture stored = new StoreFixture(context, 1401, DN, "passwordA1!");
		CertMgr certMgr = CertMgr.getInstance();
		XCSError error = new XCSError();
		try (XcsRelayServer relay = new XcsRelayServer()) {
			String url = relay.getUrl();
			// exportRawCert fills the raw export getters that the next call reads.
			assertEquals(0, certMgr.exportRawCert(1401, DN));
			XCSCertificate out = new XCSCertificate();
			assertEquals(0, out.initialize(certMgr.getExportRawSignCert(), certMgr.getExportRawSignKey(), certMgr.getExportRawKmCert(),
					certMgr.getExportRawKmKey()));
			XCSMobileUpload upload = new XCSMobileUpload(url);
			String code = upload.getAuthenticateCode();
			assertEquals(12, code.length());
			assertEquals(0, upload.exportCertificate("passwordA1!", out));

			// Any 12-digit code other than the issued one will do; if the issued code is all
			// zeros, one ending in 1 is used instead.
			String wrong = code.equals("000000000000") ? "000000000001" : "000000000000";
			assertEquals(String.valueOf(XCSError.XCS_ERR_INVALID_CODE), XcsRelayServer.pcDownload(url, wrong)[0]);
			// pc[0] is the status, and pc[1] and pc[2] are the Base64 certificate and key.
			String[] pc = XcsRelayServer.pcDownload(url, code);
			assertEquals("0", pc[0]);
			assertArrayEquals(stored.cert.getEncoded(), Base64.getDecoder().decode(pc[1]));
			assertArrayEquals(stored.key, Base64.getDecoder().decode(pc[2]));

			final XCSMobileDownload download = new XCSMobileDownload(url);
			download.setURLExtension(".do");
			String code2 = download.getAuthenticateCode();
			// getCertificate waits until the PC uploads, so it runs on its own thread through
			// FutureTask while the test plays the PC.
			FutureTask<XCSCertificate> waiting = new FutureTask<XCSCertificate>(new Callable<XCSCertificate>() {
				public XCSCertificate call() {
					return download.getCertificate();
				}
			});
			new Thread(waiting).start();
			// Gives the download 300 ms to start waiting before the PC uploads.
			Thread.sleep(300);
			// The upload code issued for export is refused here; only code2, from the download
			// side, is accepted.
			assertEquals(String.valueOf(XCSError.XCS_ERR_INVALID_CODE), XcsRelayServer.pcUpload(url, code, pc[1], pc[2])[0]);
			assertEquals("0", XcsRelayServer.pcUpload(url, code2, pc[1], pc[2])[0]);
			XCSCertificate in = waiting.get(10, TimeUnit.SECONDS);
			// substring(3) drops the "cn=" of the first RDN.
			assertEquals("userA()0001", in.getSubjectRDN().split(",")[0].substring(3));
			assertEquals("TestCA Class 1", in.getIssuerRDN().split(",")[0].substring(3));
			// Only a sign certificate and key were uploaded, so there is no KM key.
			assertNull(in.getKMKeyDER());
			// importCert takes file paths, so the received DER bytes are first written to the
			// cache directory.
			File cert = new File(context.getCacheDir(), "SignCert.der"), key = new File(context.getCacheDir(), "SignPri.key");
			Files.write(cert.toPath(), in.getCertificateDER());
			Files.write(key.toPath(), in.getKeyDER());
			// Importing into store 101 and re-exporting must give back exactly the bytes and
			// password of store 1401.
			assertEquals(0, certMgr.importCert(101, null, null, null, cert.getPath(), key.getPath(), null, null));
			assertEquals(0, certMgr.exportRawCert(101, DN));
			assertArrayEquals(stored.cert.getEncoded(), certMgr.getExportRawSignCert());
			assertArrayEquals(stored.key, certMgr.getExportRawSignKey());
			assertEquals(0, certMgr.verifyPassword(101, 14, DN, "passwordA1!"));

			// error was never passed to the download, so its last error code comes from state that
			// XCSError instances share.
			try {
				download.getCertificate();
				fail("a code is used once");
			} catch (IllegalStateException e) {
				assertEquals(XCSError.XCS_ERR_INVALID_CODE, error.getLastErrorCode());
			}
			upload.releaseObject();
			// A fresh upload with an empty XCSCertificate fails with XCS_ERR_CERTIFICATE.
			assertEquals(XCSError.XCS_ERR_CERTIFICATE, new XCSMobileUpload(url).exportCertificate("x", new XCSCertificate()));
		}
	}
}
