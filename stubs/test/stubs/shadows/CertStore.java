/*
 * list walks the NPKI/<CA>/USER/<subject> folders in sorted order, or a flat CA folder. It parses
 * each signCert.der into an Entry and skips files that do not parse. find returns the first entry
 * whose dn text equals the given DN, ignoring case. matches and row turn an entry's certificate
 * into search results and tab-separated rows, built from state, policies, dn and shortName.
 * openKey and reencrypt both go through cipher, which derives the SEED key and IV from the
 * password by the scheme named in the key file. openKey gives null on any failure, including a key
 * whose modulus differs from the certificate's. ownerMatches, signCMS and sha1Hex work on an
 * opened PrivateKeyInfo; userDir names a certificate's folder and delete removes a folder tree.
 * The only shared state is one SecureRandom.
 */
package stubs.shadows;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the certificate store and key handling inside the certificate SDK's native crypto core
 * (the library that CoreWrapper loads), for ShadowCoreWrapper. NPKI layout under a media root:
 * NPKI/&lt;CA&gt;/USER/&lt;subject DN&gt;/signCert.der, signPri.key[, kmCert.der, kmPri.key]; the CA store
 * (media 1) is a folder of DER certificates. Private keys are PKCS#8 EncryptedPrivateKeyInfo with SEED
 * (seedCBCWithSHA1 1.2.410.200004.1.15, or PBES2 with SEED-CBC). Work is done with BouncyCastle.
 */
final class CertStore {
	static final String SIGN_CERT = "signCert.der", SIGN_KEY = "signPri.key", KM_CERT = "kmCert.der", KM_KEY = "kmPri.key";
	static final ASN1ObjectIdentifier SEED_CBC_WITH_SHA1 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
	static final ASN1ObjectIdentifier SEED_CBC = new ASN1ObjectIdentifier("1.2.410.200004.1.4");
	static final ASN1ObjectIdentifier VID_RANDOM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
	static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
	static final long RENEW_DAYS = 30;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One stored certificate: the folder that holds its files, and its sign certificate. */
	static final class Entry {
		final File dir;
		final X509CertificateHolder cert;

		Entry(File dir, X509CertificateHolder cert) {
			this.dir = dir;
			this.cert = cert;
		}

		String subject() {
			return dn(cert.getSubject());
		}

		byte[] read(String name) {
			File f = new File(dir, name);
			try {
				return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			} catch (IOException e) {
				return new byte[0];
			}
		}
	}

	/** Certificates of a store; the CA store (ca true) is a flat folder of DER files. */
	static List<Entry> list(File root, boolean ca) {
		List<Entry> out = new ArrayList<Entry>();
		if (root == null) return out;
		List<File> certs = new ArrayList<File>();
		if (ca) {
			File[] files = root.listFiles();
			if (files != null) certs.addAll(Arrays.asList(files));
		} else {
			for (File caDir : children(new File(root, "NPKI")))
				for (File user : children(new File(caDir, "USER")))
					certs.add(new File(user, SIGN_CERT));
		}
		for (File f : certs) {
			try {
				out.add(new Entry(f.getParentFile(), new X509CertificateHolder(Files.readAllBytes(f.toPath()))));
			} catch (Exception e) {
				// not a certificate
			}
		}
		return out;
	}

	private static List<File> children(File dir) {
		File[] files = dir.listFiles();
		List<File> out = new ArrayList<File>();
		if (files != null) for (File f : files) if (f.isDirectory()) out.add(f);
		java.util.Collections.sort(out);
		return out;
	}

	static Entry find(File root, boolean ca, String subjectDN) {
		for (Entry e : list(root, ca)) if (e.subject().equalsIgnoreCase(String.valueOf(subjectDN).trim())) return e;
		return null;
	}

	/** DN as the SDK shows it: most specific RDN first, lower-case keys, e.g. "cn=name,ou=x,o=y,c=kr". */
	static String dn(X500Name name) {
		StringBuilder sb = new StringBuilder();
		RDN[] rdns = name.getRDNs();
		for (int i = rdns.length - 1; i >= 0; i--) {
			ASN1ObjectIdentifier type = rdns[i].getFirst().getType();
			String key = BCStyle.INSTANCE.oidToDisplayName(type);
			if (sb.length() > 0) sb.append(',');
			sb.append(key == null ? type.getId() : key.toLowerCase(Locale.ROOT)).append('=')
					.append(IETFUtils.valueToString(rdns[i].getFirst().getValue()));
		}
		return sb.toString();
	}

	/** Shown name of an issuer: its cn, else ou, else o. */
	static String shortName(X500Name name) {
		for (ASN1ObjectIdentifier type : new ASN1ObjectIdentifier[] { BCStyle.CN, BCStyle.OU, BCStyle.O }) {
			RDN[] rdns = name.getRDNs(type);
			if (rdns.length > 0) return IETFUtils.valueToString(rdns[0].getFirst().getValue());
		}
		return "";
	}

	static List<String> policies(X509CertificateHolder cert) {
		List<String> out = new ArrayList<String>();
		CertificatePolicies cp = CertificatePolicies.fromExtensions(cert.getExtensions());
		if (cp != null) for (PolicyInformation pi : cp.getPolicyInformation()) out.add(pi.getPolicyIdentifier().getId());
		return out;
	}

	/** 0 valid, 1 renewal due (expires within RENEW_DAYS), 2 expired. */
	static String state(X509CertificateHolder cert) {
		long left = cert.getNotAfter().getTime() - System.currentTimeMillis();
		return left < 0 ? "2" : left < RENEW_DAYS * 86400000L ? "1" : "0";
	}

	/**
	 * Whether a certificate passes a search. searchType 14: keyword in the subject; 20: CA list
	 * "CAName[:policyOID...],..." (issuer name, and one of the policies when given); 21: GPKI issuer; else all.
	 */
	static boolean matches(X509CertificateHolder cert, int searchType, String search, String serial) {
		if (serial != null && serial.length() > 0 && !cert.getSerialNumber().toString(16).equalsIgnoreCase(serial.replaceFirst("^0+", "")))
			return false;
		String s = search == null ? "" : search.trim();
		switch (searchType) {
		case 14:
			return dn(cert.getSubject()).toLowerCase(Locale.ROOT).contains(s.toLowerCase(Locale.ROOT));
		case 20:
			String issuer = shortName(cert.getIssuer());
			List<String> pol = policies(cert);
			for (String entry : s.split(",")) {
				String[] parts = entry.split(":");
				if (!parts[0].trim().equalsIgnoreCase(issuer)) continue;
				if (parts.length == 1) return true;
				for (int i = 1; i < parts.length; i++) if (pol.contains(parts[i].trim())) return true;
			}
			return false;
		case 21:
			String idn = dn(cert.getIssuer()).toLowerCase(Locale.ROOT);
			return idn.contains("ou=gpki") || idn.contains("o=government of korea");
		default:
			return true;
		}
	}

	/** A tree row: format 5 (list) or 0 (detail), tab-separated. */
	static String row(X509CertificateHolder cert, int format) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		List<String> pol = policies(cert);
		if (format == 5)
			return join(state(cert), pol.isEmpty() ? "" : pol.get(0), dn(cert.getSubject()), shortName(cert.getIssuer()),
					day.format(cert.getNotAfter()));
		String key;
		try {
			key = "RSA " + RSAPublicKey.getInstance(cert.getSubjectPublicKeyInfo().parsePublicKey()).getModulus().bitLength() + " bits";
		} catch (Exception e) {
			key = cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
		}
		return join(state(cert), "V" + cert.getVersionNumber(), cert.getSerialNumber().toString(16),
				new DefaultAlgorithmNameFinder().getAlgorithmName(cert.getSignatureAlgorithm()), dn(cert.getIssuer()),
				time.format(cert.getNotBefore()), time.format(cert.getNotAfter()), dn(cert.getSubject()), key, String.join(":", pol));
	}

	private static String join(String... fields) {
		return String.join("\t", fields);
	}

	/** Where a certificate is stored under a media root: NPKI/&lt;issuer o (or name)&gt;/USER/&lt;subject DN&gt;. */
	static File userDir(File root, X509CertificateHolder cert) {
		RDN[] o = cert.getIssuer().getRDNs(BCStyle.O);
		String ca = o.length > 0 ? IETFUtils.valueToString(o[0].getFirst().getValue()) : shortName(cert.getIssuer());
		return new File(new File(new File(new File(root, "NPKI"), ca.isEmpty() ? "CA" : ca), "USER"), dn(cert.getSubject()));
	}

	/** Decrypts a stored key and checks that it belongs to the certificate; null for a wrong password. */
	static PrivateKeyInfo openKey(Entry e, byte[] password) {
		try {
			EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(e.read(SIGN_KEY));
			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(cipher(false, epki.getEncryptionAlgorithm(), password, epki.getEncryptedData()));
			RSAKeyParameters priv = (RSAKeyParameters) PrivateKeyFactory.createKey(pki);
			RSAPublicKey pub = RSAPublicKey.getInstance(e.cert.getSubjectPublicKeyInfo().parsePublicKey());
			return priv.getModulus().equals(pub.getModulus()) ? pki : null;
		} catch (Exception ex) {
			return null;
		}
	}

	/** Re-encrypts a key file with a new password: same scheme and iterations, fresh salt (and IV). */
	static byte[] reencrypt(byte[] keyFile, byte[] oldPassword, byte[] newPassword) throws Exception {
		EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(keyFile);
		AlgorithmIdentifier old = epki.getEncryptionAlgorithm();
		byte[] plain = cipher(false, old, oldPassword, epki.getEncryptedData());
		PrivateKeyInfo.getInstance(plain);
		byte[] salt = random(8);
		AlgorithmIdentifier alg;
		if (PKCSObjectIdentifiers.id_PBES2.equals(old.getAlgorithm())) {
			PBES2Parameters p = PBES2Parameters.getInstance(old.getParameters());
			PBKDF2Params k = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
			alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
					new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, k.getIterationCount().intValue(), k.getPrf())),
					new EncryptionScheme(SEED_CBC, new DEROctetString(random(16)))));
		} else {
			alg = new AlgorithmIdentifier(SEED_CBC_WITH_SHA1, new PBEParameter(salt, PBEParameter.getInstance(old.getParameters()).getIterationCount().intValue()));
		}
		return new EncryptedPrivateKeyInfo(alg, cipher(true, alg, newPassword, plain)).getEncoded();
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** SEED-CBC with the key from the password: seedCBCWithSHA1 (PBKDF1-SHA1) or PBES2 (PBKDF2). */
	static byte[] cipher(boolean encrypt, AlgorithmIdentifier alg, byte[] password, byte[] data) throws Exception {
		byte[] key, iv;
		if (SEED_CBC_WITH_SHA1.equals(alg.getAlgorithm())) {
			PBEParameter p = PBEParameter.getInstance(alg.getParameters());
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(password);
			byte[] dk = sha1.digest(p.getSalt());
			for (int i = 1; i < p.getIterationCount().intValue(); i++) dk = sha1.digest(dk);
			key = Arrays.copyOf(dk, 16);
			iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
		} else if (PKCSObjectIdentifiers.id_PBES2.equals(alg.getAlgorithm())) {
			PBES2Parameters p = PBES2Parameters.getInstance(alg.getParameters());
			if (!SEED_CBC.equals(p.getEncryptionScheme().getAlgorithm())) throw new IllegalArgumentException("cipher");
			PBKDF2Params k = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
			Digest prf = PKCSObjectIdentifiers.id_hmacWithSHA256.equals(k.getPrf().getAlgorithm()) ? new SHA256Digest() : new SHA1Digest();
			PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(prf);
			gen.init(password, k.getSalt(), k.getIterationCount().intValue());
			key = ((KeyParameter) gen.generateDerivedParameters(128)).getKey();
			iv = ASN1OctetString.getInstance(p.getEncryptionScheme().getParameters()).getOctets();
		} else {
			throw new IllegalArgumentException("key encryption " + alg.getAlgorithm());
		}
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[c.getOutputSize(data.length)];
		int n = c.processBytes(data, 0, data.length, out, 0);
		n += c.doFinal(out, n);
		return Arrays.copyOf(out, n);
	}

	/**
	 * Owner check: the VID in the certificate's subjectAltName (otherName 1.2.410.200004.10.1.1) equals
	 * h(h(DER SEQUENCE {idn PrintableString, R BIT STRING})), R being the key's random attribute.
	 */
	static boolean ownerMatches(X509CertificateHolder cert, PrivateKeyInfo key, byte[] idn) throws Exception {
		byte[] r = null;
		if (key.getAttributes() != null)
			for (ASN1Encodable a : key.getAttributes()) {
				Attribute at = Attribute.getInstance(a);
				if (VID_RANDOM.equals(at.getAttrType())) r = DERBitString.getInstance(at.getAttrValues().getObjectAt(0)).getOctets();
			}
		Extension san = cert.getExtension(Extension.subjectAlternativeName);
		if (r == null || san == null) return false;
		for (GeneralName gn : GeneralNames.getInstance(san.getParsedValue()).getNames()) {
			if (gn.getTagNo() != GeneralName.otherName) continue;
			OtherName on = OtherName.getInstance(gn.getName());
			if (!IDENTIFY_DATA.equals(on.getTypeID())) continue;
			Object[] found = new Object[2];
			walk(on.getValue(), found);
			if (found[1] == null) return false;
			AlgorithmIdentifier hash = new AlgorithmIdentifier(found[0] != null ? (ASN1ObjectIdentifier) found[0]
					: new ASN1ObjectIdentifier("1.3.14.3.2.26"));
			byte[] in = new DERSequence(new ASN1Encodable[] { new DERPrintableString(new String(idn, StandardCharsets.US_ASCII)),
					new DERBitString(r) }).getEncoded("DER");
			return Arrays.equals(digest(hash, digest(hash, in)), (byte[]) found[1]);
		}
		return false;
	}

	private static void walk(ASN1Encodable e, Object[] found) {
		ASN1Primitive p = e.toASN1Primitive();
		if (p instanceof ASN1OctetString) {
			if (found[1] == null) found[1] = ((ASN1OctetString) p).getOctets();
		} else if (p instanceof ASN1TaggedObject) {
			walk(((ASN1TaggedObject) p).getBaseObject(), found);
		} else if (p instanceof ASN1Sequence) {
			ASN1Sequence seq = (ASN1Sequence) p;
			if (seq.size() > 0 && seq.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
				if (found[0] == null) found[0] = seq.getObjectAt(0);
			} else {
				for (ASN1Encodable c : seq) walk(c, found);
			}
		}
	}

	private static byte[] digest(AlgorithmIdentifier alg, byte[] in) throws Exception {
		Digest d = BcDefaultDigestProvider.INSTANCE.get(alg);
		byte[] out = new byte[d.getDigestSize()];
		d.update(in, 0, in.length);
		d.doFinal(out, 0);
		return out;
	}

	/** CMS SignedData (SHA-256 with RSA, signing time, signer certificate) holding the data, Base64. */
	static String signCMS(X509CertificateHolder cert, PrivateKeyInfo key, byte[] data) throws Exception {
		org.bouncycastle.asn1.x509.AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider()).build(
				new BcRSAContentSignerBuilder(sigAlg, new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg))
						.build(PrivateKeyFactory.createKey(key)), cert));
		gen.addCertificate(cert);
		return Base64.toBase64String(gen.generate(new CMSProcessableByteArray(data), true).getEncoded());
	}

	static String sha1Hex(byte[] data) throws Exception {
		return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(data));
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) delete(c);
		f.delete();
	}
}
