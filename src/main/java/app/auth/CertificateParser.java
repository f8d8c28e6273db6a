package app.auth;

/**
 * Parses a DER encoded X.509 certificate.
 * 
 */
public abstract class CertificateParser {
	protected int version;
	protected byte[] serialNumberBytes;
	protected byte[] serialNumber;
	protected int serialNumberLength;
	protected String signatureAlgorithm;
	protected byte[] issuer;
	protected byte[] notBefore;
	public byte[] notAfter;
	protected byte[] subject;
	private byte[] issuerUniqueId;
	private byte[] subjectUniqueId;
	protected byte[] publicKeyAlgorithm;
	protected byte[] publicKey;
	protected DistinguishedName issuerHeader;
	public DistinguishedName subjectHeader;
	private byte[] signatureValue;
	
	protected ExtensionParser extensions;
	
	/**
	 * Creates a new CertificateParser instance.
	 * @param cert A byte array representation of a certificate
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public CertificateParser(byte[] cert) throws RecordException{
		signatureAlgorithm = "empty";
		parseCertificate(cert);
	}

	
	/** Shifts a UTCTime value by nine hours (UTC+9).
	 * 
	 * @param utcTime A timestamp in UTC time zone
	 * @return The timestamp shifted to UTC+9
	 */
	private byte[] normalizeUtcTime(byte[] utcTime)
	{
		String input = new String(utcTime);
		boolean modYear = false;
		boolean modMonth = false;
		boolean modDate = false;
		
		int year = Integer.parseInt("20"+input.substring(0,2));
		int month = Integer.parseInt(input.substring(2,4));
		int date = Integer.parseInt(input.substring(4,6));
		int hour = Integer.parseInt(input.substring(6,8));
		int minute = Integer.parseInt(input.substring(8,10));
		int second = Integer.parseInt(input.substring(10,12));	
		
		int correctYear =	year;
		int correctMonth = month;
		int correctDate = date;
		int correctHour = hour;
		int correctMinute = minute;
		int correctSecond = second;
		

		if(correctHour + 9 >= 24)
		{
			modDate = true;
			correctHour = hour - 24 + 9;
		}
		else
			correctHour += 9;
				
		int max_date =1;
		
		if(correctMonth ==1 || correctMonth ==3 || correctMonth ==5 || correctMonth ==7 || correctMonth ==8 || correctMonth ==10 || correctMonth ==12)
		{
			max_date = 31;
		}
		else if(correctMonth ==2)
		{
			
			if(correctYear % 4 == 0 && correctYear % 100 == 0 && correctYear % 400 == 0)
			{
				max_date = 29;
			}
			else if((correctYear % 4 == 0 && correctYear % 100 == 0)||(correctYear % 4 != 0))
			{
				max_date = 28;
			}
			else
				max_date = 29;
		}
		else
			max_date = 30;
		
		if(modDate == true)
			correctDate++;
		
		if(correctDate - max_date > 0)
		{
			modMonth = true;
			correctDate -=max_date;
		}
		
		if(modMonth == true)
			correctMonth+=1;

		if(correctMonth - 12 > 0)
		{
			modYear = true;
			correctMonth = 1;
		}

		if(modYear == true)
			correctYear+=1;
		
		String year_c = Integer.toString(correctYear%100);
		String month_c = Integer.toString(correctMonth);
		String date_c = Integer.toString(correctDate);
		String hour_c = Integer.toString(correctHour);
		String minute_c = Integer.toString(correctMinute);
		String second_c = Integer.toString(correctSecond);
		
		if(year_c.length() == 1)
		{
			char secondDigit = '0';
			String temp = year_c;
			year_c = String.valueOf(secondDigit);
			year_c = year_c + temp;
		}
		if(month_c.length() == 1)
		{
			char secondDigit = '0';
			String temp = month_c;
			month_c = String.valueOf(secondDigit);
			month_c = month_c + temp;
		}
		if(date_c.length() == 1)
		{
			char secondDigit = '0';
			String temp = date_c;
			date_c = String.valueOf(secondDigit);
			date_c = date_c + temp;
		}
		if(hour_c.length() == 1)
		{
			char secondDigit = '0';
			String temp = hour_c;
			hour_c = String.valueOf(secondDigit);
			hour_c = hour_c + temp;
		}
		if(minute_c.length() == 1)
		{
			char secondDigit = '0';
			String temp = minute_c;
			minute_c = String.valueOf(secondDigit);
			minute_c = minute_c + temp;
		}
		if(second_c.length() == 1)
		{
			char secondDigit = '0';
			String temp = second_c;
			second_c = String.valueOf(secondDigit);
			second_c = second_c + temp;
		}
		

		String correctTimeString = year_c + month_c + date_c + hour_c + minute_c + second_c + 'Z';

		return correctTimeString.getBytes();
		
	}
	
	/**
	 * Parses the to-be-signed portion of a certificate.
	 * @param tbsCertificate a byte array that represents the signature target of a signed certificate. 
	 * @param tbsCertificateOffset where the to-be-signed portion is located
	 * @return Length of the to-be-signed portion parsed, including its header
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseTbs(byte[] tbsCertificate, int tbsCertificateOffset) throws RecordException{
		ParseResult tbsSequence = DerReader.readSequence(tbsCertificate, tbsCertificateOffset);
		
		int initialOffset = tbsSequence.offset + tbsCertificateOffset;
		int endByteIndex = tbsSequence.length;
		
		int innerOffset = initialOffset;
		if (tbsCertificate[innerOffset] == (byte)0xa0){
			innerOffset += this.parseVersion(tbsCertificate, innerOffset);
		}else{
			this.version = 1;
		}
		

		
		innerOffset += this.parseSerialNumber(tbsCertificate, innerOffset);
		innerOffset += this.parseSignatureAlgorithm(tbsCertificate, innerOffset);
		innerOffset += this.parseIssuer(tbsCertificate, innerOffset);
		innerOffset += this.parseValidity(tbsCertificate, innerOffset);
		innerOffset += this.parseSubject(tbsCertificate, innerOffset);
		innerOffset += this.parsePublicKey(tbsCertificate, innerOffset);
		
		if(innerOffset - tbsCertificateOffset < endByteIndex)
		{
			innerOffset += this.parseTaggedField(tbsCertificate, innerOffset);
		}
		
		if(innerOffset - tbsCertificateOffset < endByteIndex)
		{
			innerOffset += this.parseTaggedField(tbsCertificate, innerOffset);
		}
		
		if(innerOffset - tbsCertificateOffset < endByteIndex)
		{
			innerOffset += this.parseTaggedField(tbsCertificate, innerOffset);
		}
		return innerOffset - tbsCertificateOffset;
	}
	
	public void parseCertificate(byte[] certificate) throws RecordException{
		ParseResult certSequence = DerReader.readSequence(certificate, 0);
		
		int tbsCertificateOffset = certSequence.offset ;

		int tbsCertificateLength = this.parseTbs(certificate, tbsCertificateOffset);
		
		int signatureAlgorithmOffset = tbsCertificateOffset + tbsCertificateLength;
		
		int signatureAlgorithmLength = this.skipAlgorithmIdentifier(certificate, signatureAlgorithmOffset);
		
		int signatureOffset = signatureAlgorithmOffset + signatureAlgorithmLength;
		
		this.parseSignatureValue(certificate, signatureOffset);
	}
	
	public byte[] readUtcTime(byte[] universalTime, int startIndex) throws RecordException
	{
		byte[] timeBuffer;
		int initIndex = startIndex;
		if(startIndex < 0 || startIndex + 2 > universalTime.length) throw new RecordException("Invalid UTCTime offset");
		if(universalTime[initIndex] != (byte) 0x17) throw new RecordException("Tag is not UTCTime"); 
		initIndex++;
		
		int timeLength = universalTime[initIndex++];
		if(timeLength < 0 || timeLength > universalTime.length - initIndex) throw new RecordException("Invalid UTCTime length");
		
		timeBuffer = new byte[timeLength];
		System.arraycopy(universalTime, initIndex, timeBuffer, 0, timeBuffer.length);
		
		return timeBuffer;
	}
	/**
	 * Parses a tagged field. The parsing starts at offset.
	 * @param taggedField a byte array that holds a field tagged [1], [2] or [3].
	 * @param offset where a tagged field starts
	 * @return Length of the tagged field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseTaggedField(byte[] taggedField, int offset) throws RecordException{
		ParseResult taggedType = DerReader.readContextTag(taggedField, offset);
		
		int taggedFieldOffset = taggedType.offset + offset;
		int taggedFieldLength = 0;
		
		if(taggedType.flags == 0x01){
			taggedFieldLength = this.parseIssuerUniqueId(taggedField, taggedFieldOffset);
		}
		else if(taggedType.flags == 0x02){
			taggedFieldLength = this.parseSubjectUniqueId(taggedField, taggedFieldOffset);
		}
		else if(taggedType.flags == 0x03)
		{
			extensions = new ExtensionParser(taggedField, taggedFieldOffset);
			taggedFieldLength = extensions.byteLength;
		}
		else
		{
			throw new RecordException("Invalid Tag");
		}
		
		return taggedFieldOffset + taggedFieldLength - offset;
	}
	/**
	 * Parses the version field. The parsing starts at offset.
	 * @param versionSequence a byte array that contains a version field.
	 * @param offset where a version field starts
	 * @return Length of the version field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseVersion(byte[] versionSequence, int offset) throws RecordException{
		ParseResult constructedField = DerReader.readContextTag(versionSequence, offset);

		
		if(constructedField.flags != 0x00)
			throw new RecordException("Tag is not constructed type");
		
		int versionIntegerOffset = constructedField.offset + offset;	
		ParseResult versionInteger = DerReader.readInteger(versionSequence, versionIntegerOffset);
		
		this.version = versionInteger.tag + 1;
		return versionIntegerOffset + versionInteger.offset - offset;
	}
	
	/**
	 * Parses the serial number field. The parsing starts at offset.
	 * @param serialNumberSequence a byte array that contains a serial number field.
	 * @param offset where the serial number field starts.
	 * @return Length of the serial number field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseSerialNumber(byte[] serialNumberSequence, int offset) throws RecordException{
		ParseResult serialNumber = DerReader.readInteger(serialNumberSequence, offset);
		
		this.serialNumber = serialNumber.data;
		this.serialNumberLength = serialNumber.tag;
		
		int serialSequenceDataSize = serialNumber.offset + offset - offset;

		this.serialNumberBytes = new byte[serialSequenceDataSize];
		
		System.arraycopy(serialNumberSequence, offset, this.serialNumberBytes, 0, serialNumberBytes.length);
		
		return this.serialNumberBytes.length;
	}
	
	/**
	 * Parses the signature field. The parsing starts at offset.
	 * @param signatureAlgorithmSequence a byte array that contains an identifier for the algorithm used.
	 * @param offset where the algorithm identifier field starts.
	 * @return Length of the algorithm identifier field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseSignatureAlgorithm(byte[] signatureAlgorithmSequence, int offset) throws RecordException{
		byte[] sha1Rsa = OidConstants.sha1RsaOid;
		byte[] sha256Rsa = OidConstants.sha256RsaOid;
		byte[] md5Rsa = OidConstants.md5RsaOid;
		
		byte[] unknownOid = signatureAlgorithmSequence;
		
		if (DerReader.mismatchPosition(sha1Rsa, 0, unknownOid, offset, sha1Rsa.length) == 0)
		{
			this.signatureAlgorithm = "sha1RSA";
			return sha1Rsa.length;
		}
		if(DerReader.mismatchPosition(sha256Rsa, 0, unknownOid, offset, sha256Rsa.length) == 0)
		{
			this.signatureAlgorithm = "sha256RSA";
			return sha256Rsa.length;
		}
		if(DerReader.mismatchPosition(md5Rsa, 0, unknownOid, offset, md5Rsa.length) == 0)
		{
			this.signatureAlgorithm = "md5RSA";
			return md5Rsa.length;
		}
		this.signatureAlgorithm = "Unknown";
		
		ParseResult algorithmIdentifierField = DerReader.readSequence(signatureAlgorithmSequence, offset);
		return algorithmIdentifierField.offset + algorithmIdentifierField.length;
	}
	
	/**
	 * Parses the issuer field. The parsing starts at offset.
	 * @param issuerSequence a byte array that contains the issuer field.
	 * @param offset where the issuer field starts.
	 * @return Length of the issuer field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseIssuer(byte[] issuerSequence, int offset) throws RecordException{
		this.issuerHeader = new DistinguishedName(issuerSequence, offset);
		this.issuer = new byte[this.issuerHeader.getLength()];
		
		System.arraycopy(issuerSequence, offset, this.issuer, 0, issuer.length);
		
		return this.issuerHeader.getLength();
	}
	
	/**
	 * Parses the validity field. The parsing starts at offset.
	 * @param validitySequence a byte array that contains the validity field.
	 * @param offset where the validity field starts.
	 * @return Length of the validity field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseValidity(byte[] validitySequence, int offset) throws RecordException{
		int validityOffset = 0;
		
		ParseResult validFromTo = DerReader.readSequence(validitySequence, offset);
		
		validityOffset = offset + validFromTo.offset;
				
		this.notBefore = this.readUtcTime(validitySequence, validityOffset);
		this.notBefore = normalizeUtcTime(this.notBefore);
		
		validityOffset += notBefore.length + 2;
		
		this.notAfter = this.readUtcTime(validitySequence, validityOffset);
		this.notAfter = normalizeUtcTime(this.notAfter);
		
		validityOffset += notAfter.length + 2;

		return validityOffset - offset;
	}
	
	/**
	 * Parses the subject field. The parsing starts at offset.
	 * @param subjectSequence a byte array that contains the subject field.
	 * @param offset where the subject field starts.
	 * @return Length of the subject field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseSubject(byte[] subjectSequence, int offset) throws RecordException{
		this.subjectHeader = new DistinguishedName(subjectSequence, offset);		
		this.subject = new byte[this.subjectHeader.getLength()];
		
		System.arraycopy(subjectSequence, offset, this.subject, 0, subject.length);
		
		return this.subjectHeader.getLength();
	}
	
	/**
	 * Parses the subjectPublicKeyInfo field. The parsing starts at offset.
	 * @param subjectPublicKeyInfoSequence a byte array that contains the subjectPublicKeyInfo field.
	 * @param offset where the subjectPublicKeyInfo field starts.
	 * @return Length of the subjectPublicKeyInfo field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parsePublicKey(byte[] subjectPublicKeyInfoSequence, int offset) throws RecordException{
		int subjectPublicKeyOffset = 0;
		
		ParseResult subjectPublicKeyInfo = DerReader.readSequence(subjectPublicKeyInfoSequence, offset);
		
		subjectPublicKeyOffset = offset + subjectPublicKeyInfo.offset;
		
		ParseResult keyAlgorithmIdentifier = DerReader.readSequence(subjectPublicKeyInfoSequence, subjectPublicKeyOffset);
		
		subjectPublicKeyOffset += keyAlgorithmIdentifier.offset;
		
		ParseResult publicKeyAl= DerReader.readObjectIdentifier(subjectPublicKeyInfoSequence, subjectPublicKeyOffset);
		this.publicKeyAlgorithm = new byte[publicKeyAl.length];
		System.arraycopy(publicKeyAl.data, 0, this.publicKeyAlgorithm, 0, this.publicKeyAlgorithm.length);
		
		subjectPublicKeyOffset += keyAlgorithmIdentifier.length;
		
		ParseResult publicKeyArray = DerReader.readBitString(subjectPublicKeyInfoSequence, subjectPublicKeyOffset);
		
		this.publicKey = new byte[publicKeyArray.length];
		System.arraycopy(publicKeyArray.data, 0, this.publicKey, 0, this.publicKey.length);
		
		subjectPublicKeyOffset += publicKeyArray.offset;
		
		return subjectPublicKeyOffset - offset;
	}


	/**
	 * Parses the issuerUniqueID field. The parsing starts at offset.
	 * @param issuerUniqueIDSequence a byte array that contains the issuerUniqueID field.
	 * @param offset where the issuerUniqueID field starts.
	 * @return Length of the issuerUniqueID field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseIssuerUniqueId(byte[] issuerUniqueIDSequence, int offset) throws RecordException{
		ParseResult uniqueId = DerReader.readBitString(issuerUniqueIDSequence, offset);
		
		this.issuerUniqueId = new byte[uniqueId.length];
		
		System.arraycopy(uniqueId.data, 0, this.issuerUniqueId, 0, issuerUniqueId.length);
		
		return offset + uniqueId.offset - offset;
	}
	
	/**
	 * Parses the subjectUniqueId field. The parsing starts at offset.
	 * @param subjectUniqueIdSequence a byte array that contains the subjectUniqueId field.
	 * @param offset where the subjectUniqueId field starts.
	 * @return Length of the subjectUniqueId field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseSubjectUniqueId(byte[] subjectUniqueIdSequence, int offset) throws RecordException{
		ParseResult uniqueId = DerReader.readBitString(subjectUniqueIdSequence, offset);
		
		this.subjectUniqueId = new byte[uniqueId.length];
		
		System.arraycopy(uniqueId.data, 0, this.subjectUniqueId, 0, subjectUniqueId.length);
		
		return offset + uniqueId.offset - offset;
	}
	
	
	/**
	 * Skips an algorithm identifier field. The parsing starts at offset.
	 * @param signatureAlgorithmIdentifier a byte array that contains an algorithm identifier field.
	 * @param offset where it starts
	 * @return Length of an algorithm identifier field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int skipAlgorithmIdentifier (byte[] signatureAlgorithmIdentifier, int offset) throws RecordException
	{
		byte[] sha1Rsa = OidConstants.sha1RsaOid;
		if (DerReader.mismatchPosition(sha1Rsa, 0, signatureAlgorithmIdentifier, offset, sha1Rsa.length) == 0)
		{
			return sha1Rsa.length;
		}
		ParseResult sig_algorithm_id = DerReader.readSequence(signatureAlgorithmIdentifier, offset);
		return sig_algorithm_id.offset + sig_algorithm_id.length;
	}
	
	/**
	 * Parses the signatureValue field. The parsing starts at offset.
	 * @param signatureValueSequence a byte array that contains the signatureValue field.
	 * @param offset where the signatureValue field starts.
	 * @return Length of the signatureValue field parsed.
	 * @throws RecordException Throws when the data cannot be parsed.
	 */
	public int parseSignatureValue(byte[] signatureValueSequence, int offset) throws RecordException{
		ParseResult signature = DerReader.readBitString(signatureValueSequence, offset);
		
		this.signatureValue = new byte[signature.length];
		
		System.arraycopy(signature.data, 0, this.signatureValue, 0, signature.length);
		
		return offset + signature.offset - offset;
	}
}
