package app.auth;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode without padding. The callers pad the data to a multiple of 16 bytes and
 * strip the padding themselves.
 */
public class AesCipher {

	public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws RecordException {
		return run(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws RecordException {
		return run(Cipher.DECRYPT_MODE, data, key, iv);
	}

	private byte[] run(int mode, byte[] data, byte[] key, byte[] iv) throws RecordException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv, 0, 16));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RecordException("AES error : " + e.getMessage());
		}
	}
}
