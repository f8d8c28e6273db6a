/*
 * Wraps a certificate parsed by CertificateParser, keeps its own copy of the encoded bytes and
 * builds an RsaPublicKey from the parsed key bytes.
 */
package app.auth;

public class CertificateInfo extends CertificateParser {
	private String separator;
	private String commonNamePrefix;
	private String orgUnitPrefix;
	private String organizationPrefix;
	private String countryPrefix;
	private byte[] certificateCopy;

	public CertificateInfo(byte[] encoded) throws RecordException {
		super(encoded);
		this.separator = ",";
		this.commonNamePrefix = "cn=";
		this.orgUnitPrefix = "ou=";
		this.organizationPrefix = "o=";
		this.countryPrefix = "c=";
		this.certificateCopy = null;

		// The copy is made after super() has parsed the input, so later changes to the caller's
		// array don't reach certificateCopy.
		this.certificateCopy = new byte[encoded.length];
		System.arraycopy(encoded, 0, this.certificateCopy, 0, encoded.length);
	}

	public RsaPublicKey getPublicKey() throws RecordException {
		return new RsaPublicKey(this.publicKey);
	}
}
