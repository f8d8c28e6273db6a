/*
 * Computes a SHA-1 digest in steps. Bytes are packed four at a time into big-endian words, 16
 * words fill the schedule, and each full block is folded into the five state words. finish()
 * appends the 0x80 marker, zero bytes and the 64-bit bit count, writes the state as 20 bytes and
 * resets, so one instance can hash several messages in turn.
 */
package app.auth;

public class Sha1Digest {

	private int state0;
	private int state1;
	private int state2;
	private int state3;
	private int state4;
	private int blockIndex;
	private int[] schedule;
	private byte[] wordBuffer;
	private int bufferOffset;
	private long byteCount;

	public Sha1Digest() {
		this.schedule = new int[80];

		this.wordBuffer = new byte[4];
		this.bufferOffset = 0;
		reset();
	}

	private int rotateLeft(int value, int bits) {
		// Shift binds looser than minus, so this is value >>> (32 - bits), a 32-bit left rotation.
		return value >>> 32 - bits | value << bits;
	}

	private int choose(int x, int y, int z) {
		return ~x & z | y & x;
	}

	private void processBlock() {
		// Words 16-79 are expanded from the 16 packed words before the 80 rounds.
		for (int t = 16; t <= 79; t++) {
			this.schedule[t] = rotateLeft(this.schedule[(t - 3)] ^ this.schedule[(t - 8)]
					^ this.schedule[(t - 14)] ^ this.schedule[(t - 16)], 1);
		}
		int a = this.state0;
		int b = this.state1;
		int c = this.state2;
		int d = this.state3;
		int e = this.state4;

		for (int t = 0; t <= 19; t++) {
			int temp = rotateLeft(a, 5) + choose(b, c, d) + e + this.schedule[t] + 1518500249;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = temp;
		}
		for (int t = 20; t <= 39; t++) {
			int temp = rotateLeft(a, 5) + parity(b, c, d) + e + this.schedule[t] + 1859775393;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = temp;
		}
		for (int t = 40; t <= 59; t++) {
			int temp = rotateLeft(a, 5) + majority(b, c, d) + e + this.schedule[t] + -1894007588;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = temp;
		}
		for (int t = 60; t <= 79; t++) {
			int temp = rotateLeft(a, 5) + parity(b, c, d) + e + this.schedule[t] + -899497514;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = temp;
		}
		this.state0 += a;
		this.state1 += b;
		this.state2 += c;
		this.state3 += d;
		this.state4 += e;

		// The schedule is zeroed so the padding words of the next block start at zero.
		this.blockIndex = 0;
		for (int t = 0, length = this.schedule.length; t != length; t++)
			this.schedule[t] = 0;
	}

	private void writeWord(int value, byte[] out, int offset) {
		out[offset] = (byte) (value >>> 24);
		out[(offset + 1)] = (byte) (value >>> 16);
		out[(offset + 2)] = (byte) (value >>> 8);
		out[(offset + 3)] = (byte) value;
	}

	private void writeBitLength(long bitLength) {
		// With blockIndex 15, word 14 already holds padding, so that block is compressed first and
		// the length goes into a fresh zeroed block.
		if (this.blockIndex > 14) {
			processBlock();
		}

		this.schedule[14] = ((int) (bitLength >>> 32));
		this.schedule[15] = ((int) bitLength);
	}

	private void packWord(byte[] input, int offset) {
		this.schedule[(this.blockIndex++)] = ((input[offset] & 0xFF) << 24
				| (input[(offset + 1)] & 0xFF) << 16
				| (input[(offset + 2)] & 0xFF) << 8 | input[(offset + 3)] & 0xFF);

		if (this.blockIndex == 16)
			processBlock();
	}

	private int parity(int x, int y, int z) {
		return x ^ y ^ z;
	}

	private int majority(int x, int y, int z) {
		return x & (y | z) | y & z;
	}

	public byte[] digest(byte[] input) {
		byte[] out = new byte[20];
		updateBytes(input, 0, input.length);
		finish(out, 0);
		return out;
	}

	public int finish(byte[] out, int offset) {
		padMessage();
		writeWord(this.state0, out, offset);
		writeWord(this.state1, out, offset + 4);
		writeWord(this.state2, out, offset + 8);
		writeWord(this.state3, out, offset + 12);
		writeWord(this.state4, out, offset + 16);
		reset();
		return 20;
	}

	public void padMessage() {
		// The bit count is taken before padding, because updateByte() also counts pad bytes; after
		// 5 input bytes, 0x80 and two zeros complete the second word.
		long bitLength = this.byteCount << 3;
		int pad = 128;
		do {
			updateByte((byte) pad);
			pad = 0;
		} while (this.bufferOffset != 0);
		writeBitLength(bitLength);
		processBlock();
	}

	public void reset() {
		this.byteCount = 0L;
		this.bufferOffset = 0;

		for (int i = 0; i < this.wordBuffer.length; i++) {
			this.wordBuffer[i] = 0;
		}
		this.state0 = 1732584193;
		this.state1 = -271733879;
		this.state2 = -1732584194;
		this.state3 = 271733878;
		this.state4 = -1009589776;
		this.blockIndex = 0;
		for (int i = 0, length = this.schedule.length; i != length; i++)
			this.schedule[i] = 0;
	}

	public void updateByte(byte value) {
		this.wordBuffer[(this.bufferOffset++)] = value;
		if (this.bufferOffset == this.wordBuffer.length) {
			packWord(this.wordBuffer, 0);
			this.bufferOffset = 0;
		}
		this.byteCount += 1L;
	}

	public void updateBytes(byte[] input, int offset, int length) {
		// fill the partially filled word first
		for (; this.bufferOffset != 0 && length > 0; length--) {
			updateByte(input[offset]);
			offset++;
		}

		int wordLength = this.wordBuffer.length;
		// A remainder of exactly 4 bytes goes through updateByte(); words packed directly are
		// counted here because packWord() does not count them.
		while (length > wordLength) {
			packWord(input, offset);
			offset += wordLength;
			length -= wordLength;
			this.byteCount += (long) wordLength;
		}

		for (; length > 0; length--) {
			updateByte(input[offset]);
			offset++;
		}
	}

}
