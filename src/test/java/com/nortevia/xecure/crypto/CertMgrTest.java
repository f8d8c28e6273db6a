/*
 * Exercises the certificate store API under Robolectric with a throwaway RSA CA and user
 * certificates and keys built here with BouncyCastle. issue() writes a certificate and an
 * encrypted key to the cache dir, imports them into store 1401, and keeps user A's pair in fields
 * so later checks can compare exported bytes. rows() walks every store that the media list returns
 * and parses the tab-separated tree text into XDetailData rows. The tests cover start-up, listing
 * and CA filtering, password checks and changes for both key formats, export, owner check and
 * delete, the root hash from the CA store, and CMS signing behind the licence check.
 */
package com.nortevia.xecure.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.shadows.ShadowCoreWrapper;

/** The certificate SDK's store jobs through CertMgr/XUtil as the screens call them; CA, certificates and keys made here. */
@RunWith(RobolectricTestRunner.class)
public class CertMgrTest {
	/**
	 * The provider is passed explicitly to each JCA and builder call here instead of being
	 * registered with Security.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * CA is the issuer CN and also the expected CA column, POLICY is user A's policy OID used in
	 * the CA-list filters, and IDN is the identity number hashed into each VID.
	 */
	private static final String CA = "TestCA Class 1", POLICY = "1.2.410.999.1.1", IDN = "8001011234567";
	/**
	 * Subject DNs as the store reports them, lowercase with cn first; issue() reverses the RDN
	 * order to build the X500 subject.
	 */
	private static final String DN_A = "cn=userA()0001,ou=personal,o=TestSign,c=KR", DN_B = "cn=userB()0002,ou=personal,o=TestSign,c=KR";
	/**
	 * Static, so the CA key pair is generated once and then shared by every test; all user
	 * certificates, the root and the licence signer are signed with it.
	 */
	private static KeyPair caKeys;
	private final CertMgr certMgr = CertMgr.getInstance();
	private final XCoreUtil coreUtil = new XCoreUtil();
	private Context context;
	/**
	 * certA and keyA are set only by the issue() call named "a", so they are null in tests that
	 * never call importPair().
	 */
	private X509CertificateHolder certA;
	private byte[] keyA;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Lazy creation keeps RSA generation out of every setUp after the first one.
		if (caKeys == null) caKeys = keys();
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		// A 1024-bit modulus keeps key generation quick; every key pair in this class comes from
		// this method.
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** A user certificate of the test CA with a VID for IDN, and its key encrypted under password (PBES2 when pbes2). */
	private X509CertificateHolder issue(String dn, long days, String policy, String password, boolean pbes2, String name) throws Exception {
		KeyPair kp = keys();
		// The same 20 random bytes go into the VID hash and into an attribute of the private key,
		// which ties the key to the VID that verifyCertOwner is tested against.
		byte[] random = new byte[20];
		new SecureRandom().nextBytes(random);
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// VID is SHA-256 applied twice to DER SEQUENCE{PrintableString IDN, BIT STRING random};
		// digest() resets the MessageDigest, so the instance can be reused for the outer hash.
		byte[] vid = sha256.digest(sha256.digest(new DERSequence(new ASN1Encodable[] { new DERPrintableString(IDN),
				new DERBitString(random) }).getEncoded()));
		// Builds the nested structure: UTF8String "user", then three levels of SEQUENCE around
		// {AlgorithmIdentifier sha256, OCTET STRING vid}; it is placed explicitly tagged [0]
		// inside the otherName of subjectAltName.
		ASN1Encodable identify = new DERSequence(new ASN1Encodable[] { new DERUTF8String("user"), new DERSequence(new DERSequence(
				new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid) }))) });
		String[] rdn = dn.split(",");
		StringBuilder subject = new StringBuilder();
		// Reverses the comma-separated RDNs, so "cn=userA()0001,ou=personal,o=TestSign,c=KR"
		// becomes "c=KR,o=TestSign,ou=personal,cn=userA()0001"; an RDN containing a comma would be
		// split wrongly.
		for (int i = rdn.length - 1; i >= 0; i--) subject.append(subject.length() > 0 ? "," : "").append(rdn[i]);
		long now = System.currentTimeMillis();
		// Validity runs from one day back to days ahead, so days=10 puts B near expiry, and the
		// serial is now+days; the issuer is listed later as "cn=TestCA Class 1,o=TestSign,c=KR".
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=TestSign,CN=" + CA),
				BigInteger.valueOf(now + days), new Date(now - 86400000L), new Date(now + days * 86400000L), new X500Name(subject.toString()), kp.getPublic())
				.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))))
				.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
						new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identify) }))))
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKeys.getPrivate()));
		PrivateKeyInfo base = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
		// Re-wraps the generated key with the random bytes added as a PKCS#8 attribute, keeping
		// its algorithm and key value.
		PrivateKeyInfo pki = new PrivateKeyInfo(base.getPrivateKeyAlgorithm(), base.parsePrivateKey(), new DERSet(
				new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(random)))));
		// pbes2 selects PBES2 with SEED-CBC and 2048 iterations; otherwise the key is written in
		// the seedCbcWithSha1 format, so importPair() puts one key of each kind into the store.
		byte[] key = pbes2 ? new PKCS8EncryptedPrivateKeyInfoBuilder(pki).build(new JcePKCSPBEOutputEncryptorBuilder(
				KISAObjectIdentifiers.id_seedCBC).setProvider(BC).setIterationCount(2048).build(password.toCharArray())).getEncoded()
				: seedCbcWithSha1(pki.getEncoded(), password);
		File certFile = new File(context.getCacheDir(), name + ".der"), keyFile = new File(context.getCacheDir(), name + ".key");
		Files.write(certFile.toPath(), cert.getEncoded());
		Files.write(keyFile.toPath(), key);
		// importCert returns 0 on success; only the media number and the two file paths are given,
		// and the other arguments are null.
		assertEquals(0, certMgr.importCert(1401, null, null, null, certFile.getPath(), keyFile.getPath(), null, null));
		if (name.equals("a")) {
			certA = cert;
			keyA = key;
		}
		return cert;
	}

	/** PKCS#8 EncryptedPrivateKeyInfo, seedCBCWithSHA1: PBKDF1-SHA1, key DK[0..16], IV SHA1(DK[16..20])[0..16]. */
	private static byte[] seedCbcWithSha1(byte[] plain, String password) throws Exception {
		// The 8-byte random salt is stored in the PBEParameter together with the count, which lets
		// the reader repeat the derivation.
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// The password is encoded as US-ASCII, so any non-ASCII character is turned into '?'
		// before hashing.
		sha1.update(password.getBytes(StandardCharsets.US_ASCII));
		// The first digest hashes password||salt, and the loop adds 2047 more rounds, for 2048
		// rounds in total, which matches the count written below.
		byte[] dk = sha1.digest(salt);
		for (int i = 1; i < 2048; i++) dk = sha1.digest(dk);
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dk, 0, 16, "SEED"),
				new IvParameterSpec(Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16)));
		// The OID written here names the scheme for the reader, and the salt and count travel with
		// the ciphertext.
		return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.15"),
				new PBEParameter(salt, 2048)), c.doFinal(plain)).getEncoded();
	}

	private void importPair() throws Exception {
		// A is valid for 365 days with POLICY and a legacy-format key, and sets certA and keyA; B
		// is valid for 10 days with a different policy and a PBES2 key.
		issue(DN_A, 365, POLICY, "passwordA1!", false, "a");
		issue(DN_B, 10, "1.2.410.999.1.2", "passwordB1!", true, "b");
	}

	/** The user rows of every store of the app-data group, as SignCertSelectWindow reads them. */
	private ArrayList<XDetailData> rows(int searchType, String search) {
		// Collects the rows of every store that is listed, so the result spans all stores in the
		// group and not only 1401.
		ArrayList<XDetailData> list = new ArrayList<XDetailData>();
		// Group 1401 - 1 = 1400, which sdkStart shows lists "1401"; the reply is split on tabs and
		// newlines into store numbers.
		StringTokenizer st = new StringTokenizer(certMgr.getMediaList(1401 - 1, 1, 1), "\t\n");
		while (st.hasMoreTokens()) {
			int media = Integer.parseInt(st.nextToken());
			// The third argument attaches the store number to each parsed row, which getMediaID()
			// returns later.
			list.addAll(XDetailDataParser.parse(certMgr.getCertTree(media, 2, searchType, 5, search, null), 3, media));
		}
		return list;
	}

	@Test
	public void sdkStartCopiesResourcesInitialisesCoreAndReadsVersion() {
		// The first check reports an update because nothing has been copied yet; once the core is
		// initialised preference.cfg exists, and a second check reports false.
		assertTrue(XUtil.checkResourcesUpdate(context));
		assertEquals(0, XUtil.initializeXecureCoreConfig(context));
		assertTrue(new File(context.getFileStreamPath("res"), "preference.cfg").isFile());
		assertFalse(XUtil.checkResourcesUpdate(context));
		assertEquals(ShadowCoreWrapper.VERSION, XUtil.getVersion());
		// Group 1400 lists store 1401 alone, and group 400 lists nothing, as an empty string
		// rather than null.
		assertEquals("1401", certMgr.getMediaList(1400, 1, 1));
		assertEquals("", certMgr.getMediaList(400, 1, 1));
	}

	@Test
	public void importedCertificatesAreListedInBothFormatsAndFilteredByCaList() throws Exception {
		// An empty store gives "" from getCertTree, not a header row.
		assertEquals("", certMgr.getCertTree(1401, 2, 0, 5, "", null));
		importPair();
		ArrayList<XDetailData> list = rows(0, "");
		assertEquals(2, list.size());
		// Row order is not fixed, so A is chosen by the subject in column 2 and B is whichever row
		// remains.
		XDetailData a = list.get(0).getValue(2).equals(DN_A) ? list.get(0) : list.get(1);
		XDetailData b = a == list.get(0) ? list.get(1) : list.get(0);
		assertEquals(1401, a.getMediaID());
		// Column 0 is a status; A at 365 days gives "0", and B at 10 days gives "1".
		assertEquals("0", a.getValue(0));
		assertEquals(CA, a.getValue(3));
		// The list column holds only the date while the detail view holds date and time, both
		// formatted with the default time zone and Locale.ROOT.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(certA.getNotAfter()), a.getValue(4));
		assertEquals(DN_B, b.getValue(2));
		assertEquals("1", b.getValue(0)); // expires within the renewal window

		// Search type 14 with "userA" and format 0 returns the detail rows: column 7 is the
		// subject, 4 the issuer in store form, and 6 the expiry with its label.
		XDetailData detail = XDetailDataParser.parse(certMgr.getCertTree(1401, 2, 14, 0, "userA", null), 0).get(0);
		assertEquals(DN_A, detail.getValue(7));
		assertEquals("cn=" + CA + ",o=TestSign,c=KR", detail.getValue(4));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(certA.getNotAfter()), detail.getValue(6));
		assertEquals("만료일", detail.getKeyText(6));

		// With search type 20 the value is a comma list of CA names, each with an optional
		// ":policy". Here only A matches, because Other CA is absent and CA is paired with POLICY;
		// with no policies both rows match; a wrong policy or an unknown CA matches nothing.
		assertEquals(1, rows(20, "Other CA:1.2.3," + CA + ":" + POLICY).size());
		assertEquals(2, rows(20, "Other CA," + CA).size());
		assertEquals(0, rows(20, CA + ":1.2.3.4").size());
		assertEquals(0, rows(20, "Other CA").size());
		// Search type 21 with "GPKI" matches neither imported certificate.
		assertEquals(0, rows(21, "GPKI").size());
		// Missing input files make the import return -1.
		assertEquals(-1, certMgr.importCert(1401, null, null, null, "/nonexistent.der", "/nonexistent.key", null, null));
	}

	@Test
	public void passwordIsCheckedAndChangedForBothKeyFormats() throws Exception {
		importPair();
		String[][] pairs = { { DN_A, "passwordA1!" }, { DN_B, "passwordB1!" } };
		for (String[] p : pairs) {
			// Clears the error left by the previous pass so that lastErrMsg shows this pass's
			// failure; the loop checks the legacy key (A) and the PBES2 key (B) in the same way.
			coreUtil.resetError();
			assertEquals(0, certMgr.verifyPassword(1401, 14, p[0], p[1]));
			assertNotEquals(0, certMgr.verifyPassword(1401, 14, p[0], "wrong1234!"));
			assertEquals("인증서 비밀번호가 올바르지 않습니다.", coreUtil.lastErrMsg());
			// A change with the wrong old password fails and leaves the key alone, so the change
			// with the right one still succeeds.
			assertNotEquals(0, certMgr.changePassword(1401, p[0], "wrong1234!", "newPass12!@"));
			assertEquals(0, certMgr.changePassword(1401, p[0], p[1], "newPass12!@"));
			// The byte[] overload must reject the old password and accept the new one, which shows
			// the key was stored again under the new password.
			assertNotEquals(0, certMgr.verifyPassword(1401, 14, p[0], p[1].getBytes()));
			assertEquals(0, certMgr.verifyPassword(1401, 14, p[0], "newPass12!@".getBytes()));
		}
		// An unknown DN fails with the not-found message instead of the password message.
		assertNotEquals(0, certMgr.verifyPassword(1401, 14, "cn=nobody", "passwordA1!"));
		assertEquals("인증서를 찾을 수 없습니다.", coreUtil.lastErrMsg());
	}

	@Test
	public void exportOwnerCheckAndDelete() throws Exception {
		importPair();
		// exportRawCert fills buffers that the getExportRaw getters read; the key comes back byte
		// for byte as imported, and the KM certificate is an empty array because none was
		// imported.
		assertEquals(0, certMgr.exportRawCert(1401, DN_A));
		assertArrayEquals(certA.getEncoded(), certMgr.getExportRawSignCert());
		assertArrayEquals(keyA, certMgr.getExportRawSignKey());
		assertEquals(0, certMgr.getExportRawKmCert().length);

		// Succeeds with the right password and IDN; an IDN differing in its last digit gives
		// ERR_OWNER, and a wrong password gives ERR_PASSWORD.
		assertEquals(0, certMgr.verifyCertOwner(1401, 14, DN_A, "passwordA1!", IDN));
		assertEquals(ShadowCoreWrapper.ERR_OWNER, certMgr.verifyCertOwner(1401, 14, DN_A, "passwordA1!", "8001011234568"));
		assertEquals(ShadowCoreWrapper.ERR_PASSWORD, certMgr.verifyCertOwner(1401, 14, DN_A, "wrong1234!", IDN));

		// After the delete, userA is no longer found, only B's row is left, and both export and a
		// second delete of A fail.
		assertEquals(0, certMgr.deleteCertificateWithSubjectDN(1401, 3, DN_A));
		assertEquals("", certMgr.getCertTree(1401, 2, 14, 5, "userA", null));
		assertEquals(1, rows(0, "").size());
		assertNotEquals(0, certMgr.exportRawCert(1401, DN_A));
		assertNotEquals(0, certMgr.deleteCertificateWithSubjectDN(1401, 3, DN_A));
	}

	@Test
	public void caStoreListsRootCertificatesAndGivesTheirHash() throws Exception {
		// A self-signed root with the shared CA key, serial 1, valid for about ten years.
		X500Name name = new X500Name("C=KR,O=TestRoot,OU=Root CA,CN=" + CA);
		long now = System.currentTimeMillis();
		X509CertificateHolder root = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
				new Date(now + 3650 * 86400000L), name, caKeys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKeys.getPrivate()));
		// mkdirs is needed because the directory may not yet exist when this test runs before the
		// resources are copied.
		File store = new File(context.getFileStreamPath("res"), "certstorage"); // shipped under assets/res/certstorage
		store.mkdirs();
		Files.write(new File(store, "root.der").toPath(), root.getEncoded());
		String dn = "cn=" + CA + ",ou=Root CA,o=TestRoot,c=KR";
		// Store 1 lists the root with its DN reversed and in lowercase; the same query with second
		// argument 1 lists nothing.
		assertEquals(dn, XDetailDataParser.parse(certMgr.getCertTree(1, 0, 30, 5, "", null), 3).get(0).getValue(2));
		assertEquals("", certMgr.getCertTree(1, 1, 30, 5, "", null));
		StringBuilder hash = new StringBuilder();
		// The expected value is the lowercase hex SHA-1 of the root's DER encoding, two digits per
		// byte.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(root.getEncoded())) hash.append(String.format("%02x", b));
		assertEquals(hash.toString(), certMgr.verifyRootCaCert(1, 14, dn));
		// A DN that is not in the CA store gives "" rather than an error.
		assertEquals("", certMgr.verifyRootCaCert(1, 14, DN_A));
	}

	@Test
	public void signingGivesVerifiableSignedDataButTheLicenceCheckRefusesIt() throws Exception {
		importPair();
		// ShadowCoreWrapper.sign returns Base64 CMS with the content attached; the content and the
		// signature are checked against certA.
		String signed = ShadowCoreWrapper.sign(1401, DN_A, "passwordA1!".getBytes(), "login=userA&nonce=42");
		CMSSignedData sd = new CMSSignedData(Base64.getDecoder().decode(signed));
		assertArrayEquals("login=userA&nonce=42".getBytes(StandardCharsets.UTF_8), (byte[]) sd.getSignedContent().getContent());
		SignerInformation signer = sd.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certA)));
		// A wrong password makes the helper return null.
		assertNull(ShadowCoreWrapper.sign(1401, DN_A, "wrong1234!".getBytes(), "x"));

		String[] out = new String[1];
		// The same signing through CoreWrapper.signDataCMS is refused with ERR_LICENSE while no
		// licence attribute is set.
		assertEquals(ShadowCoreWrapper.ERR_LICENSE, CoreWrapper.signDataCMS(0, "x", 1401, DN_A, "passwordA1!".getBytes(), "", out, 0, 0));
		// Reads the licence hex from the app's main activity source with a regex; the path is
		// relative, so the test must run from the module directory.
		Matcher m = Pattern.compile("SetAttribute\\(\"license\", \"([0-9a-fA-F]+)\"\\)").matcher(new String(Files.readAllBytes(
				Paths.get("src/main/java/com/mw/Android_KidsLove2/activity/Android_KidsLove2Activity.java")), StandardCharsets.UTF_8));
		assertTrue(m.find());
		CoreWrapper.setAttribute(0, "license", m.group(1));
		// Even with that licence set the call is refused, out[0] stays null, and the licence error
		// message is set.
		assertEquals(ShadowCoreWrapper.ERR_LICENSE, CoreWrapper.signDataCMS(0, "x", 1401, DN_A, "passwordA1!".getBytes(), "", out, 0, 0));
		assertNull(out[0]);
		assertEquals("라이선스가 유효하지 않습니다.", coreUtil.lastErrMsg());

		// a well-formed licence, signed with a key made here, is refused too
		X500Name vendor = new X500Name("CN=licence");
		// A one-day self-signed signer certificate made from the shared CA key.
		X509CertificateHolder vendorCert = new JcaX509v3CertificateBuilder(vendor, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
				vendor, caKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKeys.getPrivate()));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build("SHA256withRSA", caKeys.getPrivate(), vendorCert));
		gen.addCertificate(vendorCert);
		CMSSignedData licence = gen.generate(new CMSProcessableByteArray("license".getBytes()), true);
		// Checks that the generated CMS verifies, so the refusal that follows comes from the
		// signer and not from a malformed structure.
		assertTrue(licence.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(vendorCert)));
		CoreWrapper.setAttribute(0, "license", Hex.toHexString(licence.getEncoded()));
		assertEquals(ShadowCoreWrapper.ERR_LICENSE, CoreWrapper.signDataCMS(0, "x", 1401, DN_A, "passwordA1!".getBytes(), "", out, 0, 0));
		assertNull(out[0]);
	}
}
