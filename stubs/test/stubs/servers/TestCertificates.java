/*
 * Generates RSA key pairs from one shared SecureRandom and turns a pair into a self-signed DER
 * certificate, valid from a day ago until 365 days from now, with a random 64-bit serial.
 */
package stubs.servers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the test certificates and keys the stand-in servers and the PC side hold, at run time:
 * self-signed, RSA, UTCTime validity, with basicConstraints and a certificate policy.
 */
public final class TestCertificates {
	private static final SecureRandom RANDOM = new SecureRandom();

	private TestCertificates() {
	}

	public static KeyPair rsa(int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits, RANDOM);
		return generator.generateKeyPair();
	}

	/** DER of a self-signed certificate for the key pair. */
	public static byte[] selfSigned(KeyPair keys, String commonName, boolean ca) throws Exception {
		X500Name name = new X500Name("C=KR,O=Test,OU=Copy,CN=" + commonName);
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, RANDOM),
				new Date(now - 86400000L), new Date(now + 365L * 86400000L), name, keys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, ca ? new BasicConstraints(0) : new BasicConstraints(false));
		builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
				new ASN1ObjectIdentifier("1.2.410.200004.5.4.1.1"),
				new DERSequence(new PolicyQualifierInfo("https://127.0.0.1/cps")))));
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
	}
}
