/*
 * Walks a DER SEQUENCE of entries, starting at offset 0 of the constructor's input. Each entry is
 * a SEQUENCE holding an OBJECT IDENTIFIER and, when bytes remain, an inner SEQUENCE of elements.
 * Each element pairs another OBJECT IDENTIFIER with a qualifier that is either an IA5String or a
 * SEQUENCE. Every read method returns the number of bytes it consumed, and its caller adds that to
 * its own position. The three fields are overwritten by each entry or element, so after
 * construction they hold the contents of the last ones read, and a wrong tag surfaces as
 * RecordException.
 */
package app.auth;

/**
 * DER parser for a SEQUENCE of entries, each an OBJECT IDENTIFIER optionally
 * followed by a SEQUENCE of (OBJECT IDENTIFIER, qualifier) pairs.
 */
public class DerQualifierParser {

	/**
	 * Contents of an element without its tag and length bytes. firstField comes from entries,
	 * secondField from inner elements and ia5Field from IA5String qualifiers; ia5Field stays null
	 * if no such qualifier is seen.
	 */
	byte[] firstField;
	byte[] secondField;
	byte[] ia5Field;

	public DerQualifierParser(byte[] derEncoding) throws RecordException {
		// Parse Sequence at start
		int offset = 0;
		parseSequence(derEncoding, offset);		
	}

	/**
	 * Returns the bytes consumed including the header. For 30 0A followed by entries, seq.offset
	 * is 2 and seq.length is 10, so the loop runs until consumed reaches 12.
	 */
	public int parseSequence(byte[] derEncoding, int offset) throws RecordException {
		ParseResult seq = DerReader.readSequence(derEncoding, offset);
		int sequenceLength = seq.length;
		int pos = offset + seq.offset;
		int consumed;
		do {
			pos += parseTwoPartSequence(derEncoding, pos);
			if (pos < 0) throw (new RecordException("Invalid parse"));
			consumed = pos - offset;
		} while (consumed < seq.offset + sequenceLength);
		
		return consumed;
	}
	
	public int parseTwoPartSequence(byte[] derEncoding, int offset) throws RecordException {
		ParseResult seq = DerReader.readSequence(derEncoding, offset);
		int sequenceLength = seq.length;
		int pos = offset + seq.offset;
		// The OBJECT IDENTIFIER comes first in every entry; if it fills the entry's declared
		// content, the entry has no inner SEQUENCE and the method returns early.
		pos += readFirstField(derEncoding, pos);
		int consumed = pos - offset;
		if (consumed >= seq.offset + sequenceLength) return consumed;
		ParseResult inner = DerReader.readSequence(derEncoding, pos);
		pos += inner.offset;
		do {
			pos += skipElement(derEncoding, pos);
			if (pos < 0) throw (new RecordException("Invalid parse"));
			consumed = pos - offset;
		} while (consumed < inner.offset + sequenceLength);
		return consumed;
	}

	public int readFirstField(byte derEncoding[], int offset) throws RecordException {
		ParseResult oid = DerReader.readObjectIdentifier(derEncoding, offset);
		firstField = new byte[oid.length];
		System.arraycopy(oid.data, 0, firstField, 0, oid.length);
		return (oid.offset);
	}

	public int skipElement(byte derEncoding[], int offset) throws RecordException {
		// Skip sequence header
		int pos = offset;
		ParseResult seq = DerReader.readSequence(derEncoding, pos);
		pos += seq.offset;
		pos += readSecondField(derEncoding, pos);
		pos += readQualifier(derEncoding, pos);
		return (pos - offset);
	}

	public int readSecondField(byte derEncoding[], int offset) throws RecordException {
		ParseResult oid = DerReader.readObjectIdentifier(derEncoding, offset);
		secondField = new byte[oid.length];
		System.arraycopy(oid.data, 0, secondField, 0, oid.length);
		return (oid.offset);
	}
	
	public int readQualifier(byte derEncoding[], int offset) throws RecordException {
		int pos = offset;
		int tag = DerReader.unsignedByte(derEncoding[pos]);		
		// Tag 22 is an IA5String whose bytes are kept. Tag 48 is a SEQUENCE whose header and
		// content are stepped over unread, so pos ends just past it.
		if (tag == 22) {
			ParseResult value = DerReader.readIa5String(derEncoding, pos);
			pos += value.offset;
			ia5Field = new byte[value.length];
			System.arraycopy(value.data, 0, ia5Field, 0, value.length);
		}
		else if (tag == 48) {			
			// Skip the whole sequence
			ParseResult seq = DerReader.readSequence(derEncoding, pos);
			pos += seq.offset;
			int qualifierStart = pos;
			int qualifierLength = seq.length;
			pos = qualifierStart + qualifierLength;
		}
		else throw(new RecordException("Tag is not Qualifier"));
		return (pos - offset);
	}
	
}
