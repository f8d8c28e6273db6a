/*
 * Static decoders for single DER elements, each checking the tag byte at offset and returning a
 * ParseResult. For primitive types, offset is the whole element size and data is a copy of the
 * content. For SEQUENCE, SET and context tags, offset is only the header size and length is the
 * content size, so callers step into the content themselves. Reading past the array end throws
 * ArrayIndexOutOfBoundsException.
 */
package app.auth;

import java.io.Serializable;

public abstract class DerReader implements Serializable {

	/*
	 * Common utility functions.
	 */

	/**
	 * Returns unsigned form of a signed byte
	 * 
	 * @param b
	 *            The signed byte to be cast as unsigned
	 * @return The unsigned integer representation of b
	 */
	public static int unsignedByte(byte b) {
		return b & 0xFF;
	}

	/**
	 * Returns the 1-based position of the first differing byte, or 0 when all length bytes match:
	 * comparing {1,2,3} with {1,5,3} gives 2.
	 */
	public static int mismatchPosition(byte one[], int oneOffset, byte two[], int twoOffset, int length) {
		int byteCounter = 0;
		while (byteCounter < length) {
			byte b1 = one[oneOffset + byteCounter];
			byte b2 = two[twoOffset + byteCounter];
			byteCounter++;
			if (b1 == b2) continue;
			return byteCounter;
		}
		return 0;
	}

	/**
	 * Decodes a DER length. A first byte below 0x80 is the length itself; 0x81, 0x82 and 0x83
	 * announce one, two or three big-endian bytes, and any other first byte is followed by four.
	 * For 82 01 2C the length is 300 and offset is 3, the bytes the length took.
	 */
	public static ParseResult readLength(byte data[], int offset) {
		int pos = offset;
		ParseResult lengthResult = new ParseResult();
		if (unsignedByte(data[pos]) < 0x80) {
			lengthResult.length = unsignedByte(data[pos++]);
		}
		else {
			int counter = unsignedByte(data[pos++]);
			if (counter == 0x81) {
				lengthResult.length = unsignedByte(data[pos++]);
			}
			else if (counter == 0x82) {
				lengthResult.length = unsignedByte(data[pos++]) * 0x100;
				lengthResult.length += unsignedByte(data[pos++]);
			}
			else if (counter == 0x83) {
				lengthResult.length = unsignedByte(data[pos++]) * 0x10000;
				lengthResult.length += unsignedByte(data[pos++]) * 0x100;
				lengthResult.length += unsignedByte(data[pos++]);
			}
			else {
				lengthResult.length = unsignedByte(data[pos++]) * 0x1000000;
				lengthResult.length += unsignedByte(data[pos++]) * 0x10000;
				lengthResult.length += unsignedByte(data[pos++]) * 0x100;
				lengthResult.length += unsignedByte(data[pos++]);
			}
		}
		lengthResult.offset = pos - offset;
		return lengthResult;
	}

	/*
	 * Parsing functions for specific ASN.1 types.
	 */

	public static ParseResult readBoolean(byte data[], int offset) throws RecordException {
		int pos = offset;
		ParseResult boolResult = new ParseResult();
		if (data[pos++] != 1) throw new RecordException("Tag is not BOOLEAN (1)");

		if (data[pos++] != 1) throw new RecordException("Invalid boolean length");
		// Only the one-byte short length form is accepted; any nonzero content byte counts as
		// true, and offset is always 3.
		if (data[pos++] == 0) {
			boolResult.valid = false;
		}
		else {
			boolResult.valid = true;
		}
		boolResult.offset = pos - offset;
		return boolResult;
	}

	public static ParseResult readInteger(byte data[], int offset) throws RecordException {
		int pos = offset;
		if (data[pos++] != 2) throw new RecordException("Tag is not INTEGER (2)");
		ParseResult intResult = readLength(data, pos);
		pos = pos + intResult.offset;
		intResult.data = new byte[intResult.length];
		System.arraycopy(data, pos, intResult.data, 0, intResult.length);
		for (int counter=1;counter<=intResult.length;counter++) {
			// Also accumulates the content as a big-endian value in tag: 02 02 01 00 gives data
			// {1,0}, tag 256 and offset 4.
			intResult.tag += (data[pos] & 0xFF) << (8 * (intResult.length - counter));
			pos++;
		}
		intResult.offset = pos - offset;
		return intResult;
	}

	// 03 03 00 aa bb | offset is before 03, length = 3, count = 00
	public static ParseResult readBitString(byte data[], int offset) throws RecordException {
		int pos = offset;
		if (data[pos++] != 3) throw new RecordException("Tag is not BITSTRING (3)");
		ParseResult result = readLength(data, pos);
		int payloadOffset = pos + result.offset;
		// The first content byte is the unused-bit count, kept in count and left out of data,
		// hence length drops by one; for the example above, data is aa bb and offset is 5.
		int count = data[payloadOffset++];
		result.count = count;
		result.length--;
		result.data = new byte[result.length];
		System.arraycopy(data, payloadOffset, result.data, 0, result.length);
		pos = payloadOffset + result.length;
		result.offset = pos - offset;
		return result;
	}

	public static ParseResult readOctetString(byte data[], int offset) throws RecordException {
		int pos = offset;
		if (data[pos++] != 4) throw new RecordException("Tag is not OCTETSTRING (4)");
		ParseResult result = readLength(data, pos);
		pos = pos + result.offset;
		result.data = new byte[result.length];
		System.arraycopy(data, pos, result.data, 0, result.length);
		pos = pos + result.length;
		result.offset = pos - offset;
		return result;
	}

	public static ParseResult readObjectIdentifier(byte data[], int offset) throws RecordException {
		int pos = offset;
		if (data[pos++] != 6) throw new RecordException("Tag is not OBJECTIDENTIFIER (6)");
		ParseResult result = readLength(data, pos);
		pos = pos + result.offset;
		result.data = new byte[result.length];
		System.arraycopy(data, pos, result.data, 0, result.length);
		pos = pos + result.length;
		result.offset = pos - offset;
		return result;
	}

	public static ParseResult readIa5String(byte data[], int offset) throws RecordException {
		int pos = offset;
		if (data[pos++] != 22) throw new RecordException("Tag is not IA5STRING (22)");
		ParseResult result = readLength(data, pos);
		pos = pos + result.offset;
		result.data = new byte[result.length];
		System.arraycopy(data, pos, result.data, 0, result.length);
		pos = pos + result.length;
		result.offset = pos - offset;
		return result;
	}

	public static ParseResult readSequence(byte data[], int offset) throws RecordException {
		int pos = offset;
		if (data[pos++] != 48) throw new RecordException("Tag is not SEQUENCE (48)");
		ParseResult result = readLength(data, pos);
		// Adds one for the tag byte so offset is the header size: 30 82 01 00 yields length 256
		// and offset 4, leaving the caller at the first content byte.
		result.offset++;
		return result;
	}

	public static ParseResult readSet(byte data[], int offset) throws RecordException {
		int pos = offset;
		if (data[pos++] != 49) throw new RecordException("Tag is not SET (49)");
		ParseResult result = readLength(data, pos);
		result.offset++;
		return result;
	}

	// 80/A0 tagno
	public static ParseResult readContextTag(byte[] data, int offset) throws RecordException {
		int pos = offset;
		int hex = 0;
		hex = data[pos++] & 0xff ;
		// The top two bits must be 10. Tags shaped 100x xxxx have 0x80 subtracted and the rest
		// have 0xA0 subtracted, giving the number stored in flags: 0x83 gives 3 and 0xA1 gives 1.
		if (!((hex >>> 6) == 2)) throw new RecordException("Tag >> 6 is not 0x02"); // 101x xxxx (AX) or 100x xxxx (8X)
		boolean hasPayload = false;
		if ((hex >>> 5) == 4) hasPayload = true;
		int tagno = 0;
		if (hasPayload) {
			tagno = hex - (8 * 16);
		}
		else {
			tagno = hex - (10 * 16);
		}
		ParseResult result = readLength(data, pos);
		result.offset++;
		result.flags = tagno;
		return result;
	}

}
