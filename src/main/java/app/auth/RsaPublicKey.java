package app.auth;

public class RsaPublicKey {
	public int[] modulus;
	public int[] exponent;
	public int wordSize;
	private int lastWordCount;
	private int lastElementLength;

	public RsaPublicKey(byte[] encoded) throws RecordException {
		parse(encoded);
	}

	/**
	 * Parse RSA Public Key
	 */
	public void parse(byte[] encoded) throws RecordException {
		if (encoded == null) {
			throw new RecordException("Input is null");
		}

		ParseResult sequence = DerReader.readSequence(encoded, 0);
		int contentOffset = sequence.offset;

		if (sequence.length + contentOffset != encoded.length) {
			throw new RecordException("Invalid input length");
		}

		// readIntArray sets lastElementLength to the size of the modulus INTEGER element, so the
		// exponent is read from the offset right after it.
		this.modulus = readIntArray(encoded, contentOffset);
		// The word size comes from the modulus; it must be captured before the exponent read
		// overwrites lastWordCount.
		this.wordSize = this.lastWordCount;

		this.exponent = readIntArray(encoded, contentOffset + this.lastElementLength);
	}

	/**
	 * Read integer array from DER
	 */
	public int[] readIntArray(byte[] encoded, int offset) throws RecordException {
		ParseResult result = DerReader.readInteger(encoded, offset);
		int end = offset + result.offset;

		int leadingZeros;
		// This loop does not stop at the end of the array, so an INTEGER made only of zero bytes
		// throws an index error.
		for (leadingZeros = 0; result.data[leadingZeros] == 0; leadingZeros++) {
		}

		// This counts 32-bit words, not bytes, so the limit of 64 allows moduli up to 2048 bits.
		this.lastWordCount = ((result.length - leadingZeros + 3) / 4);
		if (this.lastWordCount > 64) {
			throw new RecordException("RSA key too large : " + this.lastWordCount);
		}

		this.lastElementLength = (end - offset);
		return RsaEncryptor.toWordsTrimmed(result.data, leadingZeros);
	}

}
