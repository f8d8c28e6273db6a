/*
 * Gets this side's DH public key and the shared secret from the native instance, then derives an
 * IV, AES key and MAC key from the secret. decryptPayload depends on computeSharedSecret having
 * run first, because the key arrays hold zeros until then.
 */
package app.auth;

import com.selvetra.ks.KSNative;

public class DhKeyExchange {

	public byte[] sharedSecret = new byte[128];
	public byte[] iv = new byte[16];
	public byte[] aesKey = new byte[16];
	public byte[] macKey = new byte[20];

	/**
	 * Chains SHA-1 three times (H(s), H(H(s)), H(H(H(s)))) into 60 bytes. iv takes bytes 0–15,
	 * aesKey 16–31 and macKey 32–51, leaving 52–59 unused.
	 */
	private void deriveKeys() {
		Sha1Digest digest = new Sha1Digest();
		byte[] b1 = digest.digest(sharedSecret);
		byte[] b2 = digest.digest(b1);
		byte[] b3 = digest.digest(b2);
		byte[] combined = new byte[60];
		System.arraycopy(b1, 0, combined, 0, 20);
		System.arraycopy(b2, 0, combined, 20, 20);
		System.arraycopy(b3, 0, combined, 40, 20);
		System.arraycopy(combined, 0, iv, 0, 16);
		System.arraycopy(combined, 16, aesKey, 0, 16);
		System.arraycopy(combined, 32, macKey, 0, 20);
	}

	public byte[] generatePublicKey() {
		// Generate our public key
		byte[] publicDH = new byte[128];
		KSNative.getInstance().getDHPubKey(publicDH);

		return publicDH;
	}  
	
	/**
	 * Generate the shared secret with DH and derive the session keys from it.
	 * 
	 * @return the shared secret
	 */  
	public byte[] computeSharedSecret(byte[] serverPub) {

		KSNative.getInstance().getDHK(sharedSecret, serverPub);
		deriveKeys();
		return sharedSecret;
	}

	public byte[] decryptPayload(byte[] payload) {
		byte[] result = null;

		try {
			AesCipher cipher = new AesCipher();
			byte[] dec = cipher.decrypt(payload, aesKey, iv);
			byte padding = dec[dec.length-1];
			// The last byte gives the count of bytes to strip: a 32-byte result ending in 04
			// returns 28 bytes. Byte values of 0x80 and above read as negative; those, or counts
			// over 16, yield null, as does any exception.
			if (padding < 0 || padding > 16 || padding > dec.length) {
				System.out.println("invalid padding");
				return null;
			}
			result = new byte [dec.length - padding];
			System.arraycopy(dec, 0, result, 0, dec.length - padding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
