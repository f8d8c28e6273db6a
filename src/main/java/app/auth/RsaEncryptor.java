/*
 * Encrypts with an RSA public key in four steps. padMessage() wraps the message in a block with
 * random non-zero padding, toWords() turns it into little-endian 32-bit words, modExp() raises it
 * to the key's exponent through MontgomeryModPow, and toBytes() writes the result back as
 * big-endian bytes.
 */
package app.auth;

import java.io.Serializable;

public class RsaEncryptor implements Serializable {
	byte[] prefixBytes;
	int blockVersion;
	int hashLength;

	public RsaEncryptor() {
		this.hashLength = 20;
		// SHA-1 digest of the empty string
		this.prefixBytes = new byte[] { -38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107,
				96, 24, -112, -81, -40, 7, 9 };
		this.blockVersion = 2;
	}

	public byte[] encrypt(RsaPublicKey key, byte[] message)
			throws RecordException {
		int length = MontgomeryModPow.byteLength(key.modulus, key.wordSize);
		// Padding to length - 1 bytes gives the same value as a full-length block whose first byte
		// is zero.
		byte[] padded = padMessage(message, length - 1);
		int[] words = toWords(padded);
		int[] result = modExp(key, words);
		return toBytes(result, length);
	}

	public byte[] padMessage(byte[] message, int encodedLength) throws RecordException {
		int messageLength = message.length;
		// At least 8 padding bytes are required, so with an encoded length of 127, messages of up
		// to 117 bytes pass.
		if (message.length > encodedLength - 10) {
			throw new RecordException("message too long : mLen = " + messageLength + ", emLen = " + encodedLength);
		}

		// The block holds 0x02 at index 0, non-zero padding, a zero at padEnd-1, then the message;
		// for length 127 and a 20-byte message, padEnd is 107, padding fills 1..105, index 106 is
		// 0 and the message fills 107..126.
		int padEnd = encodedLength - messageLength;
		int padLength = padEnd - 2;

		NonceGenerator generator = new NonceGenerator((short) 1);
		byte[] padding = generator.generateNonce(padLength);
		// padding bytes must be non-zero
		for (int i = 0; i < padLength; i++)
			if (padding[i] == 0)
				while (padding[i] == 0)
					padding[i] = generator.generateNonce(1)[0];
		byte[] encoded = new byte[encodedLength];
		encoded[0] = 2;
		System.arraycopy(padding, 0, encoded, 1, padLength);
		encoded[(padEnd - 1)] = 0;
		System.arraycopy(message, 0, encoded, padEnd, messageLength);
		return encoded;
	}

	public int[] modExp(RsaPublicKey key, int[] message) throws RecordException {
		MontgomeryModPow montgomery = new MontgomeryModPow();
		if (message.length > key.wordSize) {
			throw new RecordException("message representative out of range : m.length = "
					+ message.length + ", pubKey.nWordSize = " + key.wordSize);
		}
		return montgomery.modPow(message, message.length,
				key.exponent, key.exponent.length, key.modulus,
				key.modulus.length);
	}

	public static byte[] toBytes(int[] words, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Word 0 holds the lowest bytes, so byte i counted from the end comes from word i/4
			// shifted by 8*(i%4); {0x01020304} with length 4 gives {1, 2, 3, 4}.
			bytes[(length - i - 1)] = (byte) (words[(i >>> 2)] >>> ((i & 0x3) << 3) & 0xFF);
		}

		return bytes;
	}

	public static int[] toWords(byte[] data) {
		int[] words = new int[(data.length + 3) / 4];
		for (int i = 0; i < data.length; i++) {
			// Reverses toBytes(): {1,2,3,4,5} gives {0x02030405, 0x01}.
			words[(i >>> 2)] ^= (data[(data.length - i - 1)] & 0xFF) << ((i & 0x3) * 8);
		}

		return words;
	}

	public static int[] toWordsTrimmed(byte[] data, int skip) {
		// The first skip bytes, the most significant ones, are left out.
		int[] words = new int[(data.length - skip + 3) / 4];
		for (int i = 0; i < data.length - skip; i++) {
			words[(i >>> 2)] ^= (data[(data.length - i - 1)] & 0xFF) << ((i & 0x3) * 8);
		}

		return words;
	}
}
