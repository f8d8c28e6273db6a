/*
 * Walks the DER SEQUENCE of certificate extensions that CertificateParser.parseTaggedField hands
 * over for tag [3], copying the value of each recognised extension into a field. The constructor
 * calls parseExtensions, which reads the outer sequence header and then calls parseExtension
 * repeatedly, advancing by the size each call returns. The total consumed size is stored in
 * byteLength, which parseTaggedField adds to its running offset. parseExtension compares the bytes
 * after each extension's SEQUENCE header with a fixed list of OID byte patterns in order and skips
 * any extension it does not recognise.
 */
package app.auth;

/**
 * Parser for extension fields. 
 * 
 */
public class ExtensionParser {
	/**
	 * Each of these fields stays null when its extension is absent; if an OID appears twice, the
	 * later occurrence overwrites the earlier value.
	 */
	private byte[] authorityKeyIdentifier;
	private byte[] subjectKeyIdentifier;
	private byte[] keyUsage;
	
	public byte[] basicConstraints;
	public DerQualifierParser certificatePolicies;
	private byte[] extendedKeyUsage;
	private byte[] crlDistributionPoints;
	private byte[] authorityInfoAccess;
	
	/**
	 * The total length of the extension fields.
	 */
	public int byteLength;
	
	/**
	 * Creates a new ExtensionParser instance
	 * @param extensions The holding byte array
	 * @param offset The starting offset
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public ExtensionParser(byte[] extensions, int offset) throws RecordException{
		// The stored length counts from the start of the outer SEQUENCE header, so the caller can
		// add it directly to the offset it passed in.
		this.byteLength = this.parseExtensions(extensions, offset);
	}
	/**
	 * Parses all the extensions fields.
	 * @param extensions The holding byte array
	 * @param offset The starting offset
	 * @return The total length of the extension fields.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseExtensions(byte[] extensions, int offset) throws RecordException{
		ParseResult extensionFields = DerReader.readSequence(extensions, offset);
				
		// extensionLength is the content length only; positionOffset is moved past the outer
		// header to the first extension.
		int extensionLength = extensionFields.length;
		int positionOffset = offset + extensionFields.offset;
						
		int extensionSize = 0;
		// The loop stops once the bytes consumed reach header plus content; with a 2-byte header
		// and 48 content bytes, it ends when positionOffset - offset reaches 50.
		do{
			extensionSize = this.parseExtension(extensions, positionOffset);

			positionOffset += extensionSize;
			
			// If the running sum wraps past Integer.MAX_VALUE it becomes negative, and parsing
			// stops with a RecordException instead of indexing with that value.
			if(positionOffset < 0)
			{
				throw new RecordException("Invalid parse");
			}
		}while( positionOffset - offset < extensionLength + extensionFields.offset);
		
		return positionOffset - offset;
	}
	/**
	 * Parses individual extension fields.
	 * @param extension The holding byte array
	 * @param offset The starting offset
	 * @return The total length of the extension fields that was parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseExtension(byte[] extension, int offset) throws RecordException{
		int positionOffset = offset;
		
		ParseResult oidSequence = DerReader.readSequence(extension, positionOffset);
		
		// positionOffset now points just past this extension's SEQUENCE header, where its OID
		// element begins.
		positionOffset = offset + oidSequence.offset;
		
		byte[] authorityKeyIdentifierOid = OidConstants.authorityKeyIdOid;
		byte[] subjectKeyIdentifierOid = OidConstants.subjectKeyIdOid;
		byte[] keyUsageOid = OidConstants.keyUsageOid;
		byte[] basicConstraintsOid = OidConstants.basicConstraintsOid;
		byte[] certificatePoliciesOid = OidConstants.certificatePoliciesOid;
		byte[] extendedKeyUsageOid = OidConstants.extendedKeyUsageOid;
		byte[] crlDistributionPointsOid = OidConstants.crlDistributionPointsOid;
		byte[] authorityInfoAccessOid = OidConstants.authorityInfoAccessOid;
			
		// A branch is taken when DerReader.mismatchPosition returns 0 for that OID's bytes; the
		// whole constant length is then skipped, so the next read starts at the element after the
		// OID.
		if(DerReader.mismatchPosition(authorityKeyIdentifierOid, 0, extension, positionOffset, authorityKeyIdentifierOid.length) == 0)
		{
			positionOffset += authorityKeyIdentifierOid.length;
			
			ParseResult octet = DerReader.readOctetString(extension, positionOffset);
			positionOffset += octet.offset;
			
			this.authorityKeyIdentifier = new byte[octet.data.length];
			System.arraycopy(octet.data, 0,this.authorityKeyIdentifier, 0, authorityKeyIdentifier.length);
		}
		else if(DerReader.mismatchPosition(subjectKeyIdentifierOid, 0, extension, positionOffset, subjectKeyIdentifierOid.length) == 0)
		{
			positionOffset += subjectKeyIdentifierOid.length;
			
			ParseResult octet = DerReader.readOctetString(extension, positionOffset);
			positionOffset += octet.offset;
			
			this.subjectKeyIdentifier = new byte[octet.data.length];
			System.arraycopy(octet.data, 0,this.subjectKeyIdentifier, 0, this.subjectKeyIdentifier.length);
		}
		else if(DerReader.mismatchPosition(keyUsageOid, 0, extension, positionOffset, keyUsageOid.length) == 0)
		{
			positionOffset += keyUsageOid.length;
			
			// 0x01 is the DER BOOLEAN tag for the optional critical flag; when the flag is absent,
			// the OCTET STRING follows the OID directly. The two key-identifier branches above do
			// not check for this flag.
			if(extension[positionOffset] == 0X01){
				ParseResult boolField = DerReader.readBoolean(extension, positionOffset);
				positionOffset += boolField.offset;
			}
			ParseResult octet = DerReader.readOctetString(extension, positionOffset);
			positionOffset += octet.offset;
			
			this.keyUsage = new byte[octet.data.length];
			System.arraycopy(octet.data, 0,this.keyUsage, 0, keyUsage.length);
		}
		
		else if(DerReader.mismatchPosition(basicConstraintsOid, 0, extension, positionOffset, basicConstraintsOid.length) == 0)
		{			
			positionOffset += basicConstraintsOid.length;
			if(extension[positionOffset] == 0X01){
				ParseResult boolField = DerReader.readBoolean(extension, positionOffset);
				positionOffset += boolField.offset;
			}
			ParseResult octet = DerReader.readOctetString(extension, positionOffset);
			positionOffset += octet.offset;
			
			this.basicConstraints = new byte[octet.data.length];
			System.arraycopy(octet.data, 0,this.basicConstraints, 0, basicConstraints.length);
		}
		
		
		else if(DerReader.mismatchPosition(certificatePoliciesOid, 0, extension, positionOffset, certificatePoliciesOid.length) == 0)
		{
			positionOffset += certificatePoliciesOid.length;
			if(extension[positionOffset] == 0X01){
				ParseResult boolField = DerReader.readBoolean(extension, positionOffset);
				positionOffset += boolField.offset;
			}
			
			ParseResult octet = DerReader.readOctetString(extension, positionOffset);
			positionOffset += octet.offset;
			
			// Unlike the other extensions, the policies value is not kept as raw bytes; its OCTET
			// STRING contents go to DerQualifierParser.
			this.certificatePolicies = new DerQualifierParser(octet.data);
		}
		
		else if(DerReader.mismatchPosition(extendedKeyUsageOid, 0, extension, positionOffset, extendedKeyUsageOid.length) == 0)
		{
			positionOffset += extendedKeyUsageOid.length;
			if(extension[positionOffset] == 0X01){
				ParseResult boolField = DerReader.readBoolean(extension, positionOffset);
				positionOffset += boolField.offset;
			}
			
			ParseResult octet = DerReader.readOctetString(extension, positionOffset);
			positionOffset += octet.offset;
			
			this.extendedKeyUsage = new byte[octet.data.length];
			System.arraycopy(octet.data, 0,this.extendedKeyUsage, 0, extendedKeyUsage.length);
			
		}
		
		else if(DerReader.mismatchPosition(crlDistributionPointsOid, 0, extension, positionOffset, crlDistributionPointsOid.length) == 0)
		{
			positionOffset += crlDistributionPointsOid.length;
			if(extension[positionOffset] == 0X01){
				ParseResult boolField = DerReader.readBoolean(extension, positionOffset);
				positionOffset += boolField.offset;
			}
			
			ParseResult octet = DerReader.readOctetString(extension, positionOffset);
			positionOffset += octet.offset;
			
			this.crlDistributionPoints = new byte[octet.data.length];
			System.arraycopy(octet.data, 0,this.crlDistributionPoints, 0, crlDistributionPoints.length);
			
		}
		
		else if(DerReader.mismatchPosition(authorityInfoAccessOid, 0, extension, positionOffset, authorityInfoAccessOid.length) == 0)
		{
			positionOffset += authorityInfoAccessOid.length;
			if(extension[positionOffset] == 0X01){
				ParseResult boolField = DerReader.readBoolean(extension, positionOffset);
				positionOffset += boolField.offset;
			}
			
			ParseResult octet = DerReader.readOctetString(extension, positionOffset);
			positionOffset += octet.offset;
			
			this.authorityInfoAccess = new byte[octet.data.length];
			
			System.arraycopy(octet.data, 0,this.authorityInfoAccess, 0, authorityInfoAccess.length);
			
		}
		else{
			// Unrecognised extensions are skipped by the SEQUENCE content length, so the size
			// returned equals header plus content, just as it does for recognised ones.
			positionOffset += oidSequence.length;
		}
		
		// The size is measured from the start of this extension's SEQUENCE; for an unknown
		// extension where readSequence reports offset 2 and length 29, this returns 31.
		return positionOffset - offset;
	}
}
