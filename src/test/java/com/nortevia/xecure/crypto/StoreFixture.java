/*
 * Makes an RSA key pair and a certificate for it, signed by a CA key pair that is made once and
 * shared by every instance. It encrypts the private key under a password, writes both to temporary
 * files and imports them into a store. The constructor does all of this, and an import that does
 * not return 0 fails the test, so each instance stands for a certificate already in the store.
 */
package com.nortevia.xecure.crypto;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

/** Puts a user certificate of a test CA, with its SEED-encrypted key, into a store through CertMgr.importCert. */
public final class StoreFixture {
	public static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static KeyPair caKeys;

	public final X509CertificateHolder cert;
	public final byte[] key;
	public final String dn;

	/** dn as the SDK shows it ("cn=...,ou=...,o=...,c=KR"). */
	public StoreFixture(Context context, int media, String dn, String password) throws Exception {
		// The CA key pair is made on first use and kept in the static field, so every fixture's
		// certificate is signed by the same key.
		if (caKeys == null) caKeys = keys();
		KeyPair kp = keys();
		String[] rdn = dn.split(",");
		StringBuilder subject = new StringBuilder();
		// The DN comes cn-first and is rebuilt in reverse order, so "cn=u,ou=p,o=T,c=KR" becomes
		// the subject "c=KR,o=T,ou=p,cn=u"; the split is made on every comma.
		for (int i = rdn.length - 1; i >= 0; i--) subject.append(subject.length() > 0 ? "," : "").append(rdn[i]);
		long now = System.currentTimeMillis();
		// The current time in milliseconds is the serial, and the certificate is valid from one
		// day (86400000 ms) before now to 365 days after.
		cert = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=TestSign,CN=TestCA Class 1"), BigInteger.valueOf(now),
				new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name(subject.toString()), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKeys.getPrivate()));
		key = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded()))
				.build(new JcePKCSPBEOutputEncryptorBuilder(KISAObjectIdentifiers.id_seedCBC).setProvider(BC).setIterationCount(2048)
						.build(password.toCharArray())).getEncoded();
		this.dn = dn;
		// The temporary files get unique names in the cache directory, so fixtures for the same DN
		// do not overwrite each other.
		File c = File.createTempFile("cert", ".der", context.getCacheDir()), k = File.createTempFile("key", ".key", context.getCacheDir());
		Files.write(c.toPath(), cert.getEncoded());
		Files.write(k.toPath(), key);
		assertEquals(0, CertMgr.getInstance().importCert(media, null, null, null, c.getPath(), k.getPath(), null, null));
	}

	public static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		g.initialize(1024);
		return g.generateKeyPair();
	}
}
