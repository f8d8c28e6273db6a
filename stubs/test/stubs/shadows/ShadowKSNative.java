package stubs.shadows;

import com.selvetra.ks.KSNative;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library KeySharp_Android_Core behind com.selvetra.ks.KSNative, which
 * cannot be had. Diffie-Hellman runs on the 1024-bit group of RFC 2409 (group 2, g = 2), whose
 * values fill the 128-byte buffers the callers pass. icrpcore/icrpcore2 derive the index, the key
 * and the IV from the typed digits with SHA-1 (see {@link #derive}); the stand-in PC uploader
 * derives the same.
 */
@Implements(value = KSNative.class, isInAndroidSdk = false)
public class ShadowKSNative {
	public static final BigInteger P = DHStandardGroups.rfc2409_1024.getP();
	public static final BigInteger G = DHStandardGroups.rfc2409_1024.getG();
	private static final SecureRandom RANDOM = new SecureRandom();

	private BigInteger privateKey;

	/** The real class loads the native library here; the shadow needs none. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int getDHPubKey(byte[] pPubKey) {
		do {
			privateKey = new BigInteger(P.bitLength() - 1, RANDOM);
		} while (privateKey.compareTo(BigInteger.ONE) <= 0);
		return put(G.modPow(privateKey, P), pPubKey);
	}

	@Implementation
	protected int getDHK(byte[] pPubKey, byte[] pPriKey) {
		BigInteger peer = new BigInteger(1, pPriKey);
		if (privateKey == null || peer.compareTo(BigInteger.ONE) <= 0 || peer.compareTo(P.subtract(BigInteger.ONE)) >= 0)
			return -1;
		return put(peer.modPow(privateKey, P), pPubKey);
	}

	@Implementation
	protected int icrpcore(byte[] pciSeedInfo, byte[] pciBuff, byte[] pciOut, byte[] piOutSize, int iAlgoId) {
		return derive("ICR1", piOutSize, iAlgoId, pciSeedInfo, pciBuff, pciOut);
	}

	@Implementation
	protected int icrpcore2(byte[] pciSeedInfo, byte[] pciBuff, byte[] pciOut, byte[] piOutSize, int iAlgoId) {
		return derive("ICR2", piOutSize, iAlgoId, pciSeedInfo, pciBuff, pciOut);
	}

	/**
	 * From the first n digits: index = SHA1(tag || digits), key = SHA1(index || digits)[0..16),
	 * iv = SHA1(key block || digits)[0..16). The outputs are written into index, key and iv.
	 */
	public static int derive(String tag, byte[] digits, int n, byte[] index, byte[] key, byte[] iv) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(tag.getBytes("US-ASCII"));
			sha1.update(digits, 0, n);
			byte[] h1 = sha1.digest();
			sha1.update(h1);
			sha1.update(digits, 0, n);
			byte[] h2 = sha1.digest();
			sha1.update(h2);
			sha1.update(digits, 0, n);
			byte[] h3 = sha1.digest();
			System.arraycopy(h1, 0, index, 0, 20);
			System.arraycopy(h2, 0, key, 0, 16);
			System.arraycopy(h3, 0, iv, 0, 16);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Writes the value big-endian into the whole buffer, with leading zeros. */
	public static int put(BigInteger value, byte[] out) {
		byte[] b = value.toByteArray();
		int n = Math.min(b.length, out.length);
		java.util.Arrays.fill(out, (byte) 0);
		System.arraycopy(b, b.length - n, out, out.length - n, n);
		return 0;
	}
}
