/*
 * Covers the SDK's settings, gateway sessions, software-token PIN, and file envelope, sign and
 * upload jobs under Robolectric. setUp writes a patterned 100000-byte report.pdf into the cache
 * dir, and the file jobs read it. StoreFixture puts a certificate and a password-protected key
 * into a store for the jobs that need one. CoreWrapper.destroy() is called between steps to check
 * which state survives a restart of the core, and UploadServer receives uploads on a local port.
 */
package com.nortevia.xecure.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import stubs.servers.UploadServer;
import stubs.shadows.ShadowCoreWrapper;

/** Settings, gateway sessions, the PKCS#11 software token and the file jobs of the certificate SDK through its Java layer. */
@RunWith(RobolectricTestRunner.class)
public class CryptoJobsTest {
	private static final String DN = "cn=userA()0001,ou=personal,o=TestSign,c=KR", PW = "passwordA1!";
	/**
	 * The singleton whose lastErrMsg reflects errors from CoreWrapper calls made anywhere in these
	 * tests.
	 */
	private final XCoreUtil coreUtil = XCoreUtil.getInstance();
	private Context context;
	private File in;
	private byte[] plain;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		plain = new byte[100000];
		// The pattern i*31 + i/7 keeps the bytes from repeating in short runs, which makes the
		// 64-byte prefix check in the envelope test meaningful.
		for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31 + i / 7);
		in = new File(context.getCacheDir(), "report.pdf");
		Files.write(in.toPath(), plain);
	}

	private File file(String name) {
		return new File(context.getCacheDir(), name);
	}

	@Test
	public void settingsAndExternalPathSurviveARestartOfTheCore() throws Exception {
		// A fresh core starts with valid-check mode and proxy usage at 0 and an empty external
		// path.
		ConfigMgr config = new ConfigMgr();
		assertEquals(0, config.getValidChkMode());
		assertEquals(0, config.getProxyUsage());
		assertEquals("", coreUtil.getExternalPath());
		File sd = new File(context.getCacheDir(), "mysd");
		assertEquals(0, config.setValidChkMode(1));
		assertEquals(0, config.setProxyUsage(1));
		assertEquals(0, coreUtil.setExternalPath(sd.getPath()));

		// After destroy, a new ConfigMgr reads back the values set before it, and the external
		// path is kept too.
		CoreWrapper.destroy();
		config = new ConfigMgr();
		assertEquals(1, config.getValidChkMode());
		assertEquals(1, config.getProxyUsage());
		assertEquals(sd.getPath(), coreUtil.getExternalPath());
		// Once the external path is set, an import into store 101 writes under it at
		// NPKI/TestSign/USER/<dn>/signCert.der.
		new StoreFixture(context, 101, DN, PW);
		assertTrue(new File(sd, "NPKI/TestSign/USER/" + DN + "/signCert.der").isFile());
		// Setting proxy usage back to 0 also persists across a restart, while valid-check mode
		// stays 1.
		assertEquals(0, config.setProxyUsage(0));
		CoreWrapper.destroy();
		assertEquals(0, new ConfigMgr().getProxyUsage());
		assertEquals(1, new ConfigMgr().getValidChkMode());
	}

	@Test
	public void signingWithAGatewayRecordsASessionThatIsListedShownAndDeleted() throws Exception {
		StoreFixture user = new StoreFixture(context, 1401, DN, PW);
		StoreFixture server = new StoreFixture(context, 1401, "cn=gateway,ou=server,o=TestSign,c=KR", "serverPw1!");
		SessionMgr sessions = SessionMgr.getInstance();
		// Signing under context 5, which has no gateway attributes, succeeds but records no
		// session.
		assertFalse(ShadowCoreWrapper.sign(5, 1401, DN, PW.getBytes(), "data") == null);
		assertEquals("", sessions.getSessionList());

		// Context 6 gets a gateway address and the server certificate in PEM form, taken from the
		// second fixture.
		CoreWrapper.setAttribute(6, "xaddr", "127.0.0.1:8888");
		CoreWrapper.setAttribute(6, "server_cert", "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(server.cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
		// A failed sign because of a wrong password leaves no session behind.
		assertEquals(null, ShadowCoreWrapper.sign(6, 1401, DN, "wrong".getBytes(), "data"));
		assertEquals("", sessions.getSessionList());
		assertFalse(ShadowCoreWrapper.sign(6, 1401, DN, PW.getBytes(), "data") == null);

		// The session row holds the address, a 32-character session value and the user DN; the
		// detail holds the server DN in column 2 and the client DN in column 3.
		XDetailData row = XDetailDataParser.parse(sessions.getSessionList(), 1).get(0);
		assertEquals("127.0.0.1:8888", row.getValue(0));
		assertEquals(32, row.getValue(1).length());
		assertEquals(DN, row.getValue(2));
		XDetailData detail = XDetailDataParser.parse(sessions.getSessionDetail("127.0.0.1:8888"), 2).get(0);
		assertEquals(server.dn, detail.getValue(2));
		assertEquals(DN, detail.getValue(3));
		assertEquals(server.dn, XDetailDataParser.parse(sessions.getSessionServerCert("127.0.0.1:8888"), 0).get(0).getValue(7));
		assertEquals(user.dn, XDetailDataParser.parse(sessions.getSessionClientCert("127.0.0.1:8888"), 0).get(0).getValue(7));

		// Deleting works once, and a second delete of the same address fails.
		assertEquals(0, sessions.deleteSession("127.0.0.1:8888"));
		assertEquals("", sessions.getSessionList());
		assertNotEquals(0, sessions.deleteSession("127.0.0.1:8888"));
	}

	@Test
	public void softwareTokenPinLogsInCountsDownLocksAfterThreeAndChanges() {
		String token = ShadowCoreWrapper.TOKEN_NAME;
		assertFalse(coreUtil.isSoftwareTokenPINLocked());
		// The initial PIN is "1234"; after a correct login, one wrong PIN leaves a message that
		// mentions 2 tries left.
		assertEquals(0, CoreWrapper.loginPKCS11(token, "1234"));
		assertEquals(0, CoreWrapper.loginPKCS11(token, "1234"));
		assertEquals(ShadowCoreWrapper.ERR_PIN_INCORRECT, CoreWrapper.loginPKCS11(token, "9999"));
		assertTrue(coreUtil.lastErrMsg().contains("2"));
		assertEquals(0, CoreWrapper.loginPKCS11(token, "1234"));

		assertEquals(ShadowCoreWrapper.ERR_PIN_INCORRECT, CoreWrapper.changeSoftwareTokenPIN("9999", "5678"));
		// The change needs the current PIN; afterwards only "5678" logs in.
		assertEquals(0, CoreWrapper.changeSoftwareTokenPIN("1234", "5678"));
		assertEquals(0, CoreWrapper.loginPKCS11(token, "5678"));
		// Two wrong PINs report 2 and then 1 tries left, and the third gives ERR_PIN_LOCKED, even
		// though a wrong PIN was entered earlier in the test.
		assertEquals(ShadowCoreWrapper.ERR_PIN_INCORRECT, CoreWrapper.loginPKCS11(token, "1234"));
		assertTrue(coreUtil.lastErrMsg().contains("2"));
		assertEquals(ShadowCoreWrapper.ERR_PIN_INCORRECT, CoreWrapper.loginPKCS11(token, "1234"));
		assertTrue(coreUtil.lastErrMsg().contains("1"));
		assertEquals(ShadowCoreWrapper.ERR_PIN_LOCKED, CoreWrapper.loginPKCS11(token, "1234"));
		assertTrue(coreUtil.isSoftwareTokenPINLocked());
		CoreWrapper.destroy();
		// The lock survives destroy, and even the right PIN is then refused.
		assertTrue(coreUtil.isSoftwareTokenPINLocked());
		assertEquals(ShadowCoreWrapper.ERR_PIN_LOCKED, CoreWrapper.loginPKCS11(token, "5678"));

		// initSoftwareToken clears the lock and leaves "2468" as the working PIN, and
		// lockSoftwareTokenPIN locks the token directly.
		assertEquals(0, coreUtil.initSoftwareToken());
		assertFalse(coreUtil.isSoftwareTokenPINLocked());
		assertEquals(0, CoreWrapper.loginPKCS11(token, "2468"));
		assertEquals(0, coreUtil.lockSoftwareTokenPIN());
		assertEquals(ShadowCoreWrapper.ERR_PIN_LOCKED, CoreWrapper.loginPKCS11(token, "2468"));
	}

	@Test
	public void filesEnvelopedWithAPasswordOrACertificateComeBack() throws Exception {
		StoreFixture user = new StoreFixture(context, 1401, DN, PW);
		// Reuses one envelope and one de-envelope object for every job, so percent, file name and
		// the cancel flag belong to these objects.
		XSFileEnvelope envelope = new XSFileEnvelope(3);
		XSFileDeEnvelope deEnvelope = new XSFileDeEnvelope(3);
		assertEquals(0, envelope.envelopeFileWithPasswd(in.getPath(), file("p.env").getPath(), "filePw".getBytes()));
		assertEquals(100, envelope.getPercent());
		assertEquals("report.pdf", envelope.getFileName());
		// ISO-8859-1 maps each byte to one char, so this checks that the first 64 plaintext bytes
		// do not appear in the envelope.
		assertFalse(new String(Files.readAllBytes(file("p.env").toPath()), StandardCharsets.ISO_8859_1)
				.contains(new String(plain, 0, 64, StandardCharsets.ISO_8859_1)));
		// A wrong password returns ERR_PASSWORD and leaves no output file behind.
		assertEquals(ShadowCoreWrapper.ERR_PASSWORD, deEnvelope.deenvelopeFileWithPasswd(file("p.env").getPath(), file("p.out").getPath(), "filePX".getBytes()));
		assertFalse(file("p.out").exists());
		assertEquals(0, deEnvelope.deenvelopeFileWithPasswd(file("p.env").getPath(), file("p.out").getPath(), "filePw".getBytes()));
		assertArrayEquals(plain, Files.readAllBytes(file("p.out").toPath()));
		assertEquals(100, deEnvelope.getPercent());

		// Given a directory as output, the job writes <input name>.env into it; the store number
		// is passed as a string here.
		assertEquals(0, envelope.envelopeFileWithCert(in.getPath(), context.getCacheDir().getPath(), "1401", DN));
		File env = file("report.pdf.env");
		assertEquals(ShadowCoreWrapper.ERR_PASSWORD, deEnvelope.deenvelopeFileWithCert(env.getPath(), file("c.out").getPath(), 1401, DN, "x".getBytes()));
		// A certificate envelope cannot be opened by password and gives ERR_NOT_FOUND; with the
		// certificate, the wrong key password gives ERR_PASSWORD.
		assertEquals(ShadowCoreWrapper.ERR_NOT_FOUND, deEnvelope.deenvelopeFileWithPasswd(env.getPath(), file("c.out").getPath(), "x".getBytes()));
		assertEquals(0, deEnvelope.deenvelopeFileWithCert(env.getPath(), file("c.out").getPath(), 1401, DN, PW.getBytes()));
		assertArrayEquals(plain, Files.readAllBytes(file("c.out").toPath()));

		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(user.cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
		// Encrypting to the PEM of the same certificate can be opened with the stored key, just
		// like a certificate taken from the store.
		assertEquals(0, envelope.envelopeFileWithPEM(in.getPath(), file("pem.env").getPath(), pem, null));
		assertEquals(0, deEnvelope.deenvelopeFileWithCert(file("pem.env").getPath(), file("pem.out").getPath(), 1401, DN, PW.getBytes()));
		assertArrayEquals(plain, Files.readAllBytes(file("pem.out").toPath()));
		// An unknown recipient DN gives ERR_NOT_FOUND.
		assertEquals(ShadowCoreWrapper.ERR_NOT_FOUND, envelope.envelopeFileWithCert(in.getPath(), file("x.env").getPath(), "1401", "cn=nobody"));

		// cancel() makes the next job return ERR_CANCELED with no output file, and the job after
		// that succeeds, so a cancel applies to one job only.
		envelope.cancel();
		assertEquals(ShadowCoreWrapper.ERR_CANCELED, envelope.envelopeFileWithPasswd(in.getPath(), file("k.env").getPath(), "filePw".getBytes()));
		assertFalse(file("k.env").exists());
		assertEquals(0, envelope.envelopeFileWithPasswd(in.getPath(), file("k.env").getPath(), "filePw".getBytes()));
	}

	@Test
	public void fileSigningIsBehindTheLicenceAndGivesAVerifiableSignedFile() throws Exception {
		StoreFixture user = new StoreFixture(context, 1401, DN, PW);
		XSFileSign sign = new XSFileSign(4);
		// fileSign without a licence returns "" with ERR_LICENSE as the last error and writes no
		// file.
		assertEquals("", sign.fileSign(0, null, in.getPath(), file("s.sig").getPath(), 1401, DN, PW.getBytes()));
		assertEquals(ShadowCoreWrapper.ERR_LICENSE, CoreWrapper.lastErrCode());
		assertFalse(file("s.sig").exists());

		// The helper signs with job number 4, the number given to sign, and the progress status
		// and percent are then read back from sign.
		assertEquals(file("s.sig").getPath(), ShadowCoreWrapper.signFile(4, 1401, DN, PW.getBytes(), in.getPath(), file("s.sig").getPath()));
		assertEquals(2, sign.getProgressStatus());
		assertEquals(100, sign.getPercent());
		// The output is CMS with the file attached, verified against the fixture's certificate.
		CMSSignedData sd = new CMSSignedData(Files.readAllBytes(file("s.sig").toPath()));
		assertArrayEquals(plain, (byte[]) sd.getSignedContent().getContent());
		assertTrue(sd.getSignerInfos().getSigners().iterator().next()
				.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(StoreFixture.BC).build(user.cert)));
		// A wrong password returns "" with ERR_PASSWORD; after cancel() the helper returns
		// "CANCEL" and leaves no file.
		assertEquals("", ShadowCoreWrapper.signFile(4, 1401, DN, "wrong".getBytes(), in.getPath(), file("w.sig").getPath()));
		assertEquals(ShadowCoreWrapper.ERR_PASSWORD, CoreWrapper.lastErrCode());
		sign.cancel();
		assertEquals("CANCEL", ShadowCoreWrapper.signFile(4, 1401, DN, PW.getBytes(), in.getPath(), file("c.sig").getPath()));
		assertFalse(file("c.sig").exists());
	}

	@Test
	public void uploadSendsTheFileToTheServerGiven() throws Exception {
		XSFileUpload upload = new XSFileUpload(8);
		try (UploadServer server = new UploadServer()) {
			// The server records the file bytes under the file name and, under "target:" plus the
			// name, the path and query joined with "?".
			assertEquals("OK", upload.uploadFile("xgate", "/upload/file.jsp", "id=3", "127.0.0.1", server.getPort(), in.getPath(), "UTF-8", 0));
			assertArrayEquals(plain, (byte[]) server.files.get("report.pdf"));
			assertEquals("/upload/file.jsp?id=3", server.files.get("target:report.pdf"));
			assertEquals(100, upload.getPercent());
			assertEquals("report.pdf", upload.getFileName());
			// The port is saved before close so the second upload goes to a port that no longer
			// listens and must not return "OK"; null query and charset are accepted.
			int port = server.getPort();
			server.close();
			assertNotEquals("OK", upload.uploadFile("xgate", "/upload", null, "127.0.0.1", port, in.getPath(), null, 0));
		}
	}
}
