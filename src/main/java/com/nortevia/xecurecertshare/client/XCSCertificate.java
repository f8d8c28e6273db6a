/*
 * Keeps copies of the DER bytes of a signing certificate and key, plus an optional KM certificate
 * and key, and parses one certificate with Bouncy Castle to answer subject, issuer, serial and
 * expiry queries. initialize must run first; until a parse succeeds, every text getter returns an
 * empty string. Byte getters hand out fresh copies, so callers cannot alter the stored arrays.
 * releaseObject zeroes the stored key arrays before dropping every reference.
 */
package com.nortevia.xecurecertshare.client;

import com.nortevia.xecurecertshare.util.XCSError;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * 공유할 인증서: 서명용 인증서와 개인키(암호화된 그대로), 있으면 암호화용(KM) 인증서와 개인키.
 */
public class XCSCertificate {
	private X509CertificateHolder mCertificate;
	private byte[] mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER;

	/**
	 * @param certificate - 서명용 인증서 (DER). 없으면 KM 인증서로 정보를 읽는다.
	 * @return 0 = 성공, 그 밖에는 XCSError 의 코드
	 */
	public int initialize(byte[] certificate, byte[] key, byte[] kmCertificate, byte[] kmKey) {
		mCertificateDER = copy(certificate);
		mKeyDER = copy(key);
		mKMCertificateDER = copy(kmCertificate);
		mKMKeyDER = copy(kmKey);
		try {
			// The signing certificate is parsed when present, otherwise the KM one; any exception
			// from this step clears mCertificate and reports XCS_ERR_CERTIFICATE both as the last
			// error and as the return value.
			mCertificate = new X509CertificateHolder(mCertificateDER != null ? mCertificateDER : mKMCertificateDER);
			return 0;
		} catch (Exception e) {
			mCertificate = null;
			XCSError.setLastErrorCode(XCSError.XCS_ERR_CERTIFICATE);
			return XCSError.XCS_ERR_CERTIFICATE;
		}
	}

	private static byte[] copy(byte[] data) {
		// Empty arrays are stored as null, so a missing part reads the same whether it was passed
		// as null or with zero length.
		return data == null || data.length == 0 ? null : data.clone();
	}

	/** 주체 DN: 가장 구체적인 RDN 부터, 예 "cn=홍길동,ou=personal,o=yessign,c=kr" */
	public String getSubjectRDN() {
		return mCertificate == null ? "" : rdn(mCertificate.getSubject());
	}

	public String getIssuerRDN() {
		return mCertificate == null ? "" : rdn(mCertificate.getIssuer());
	}

	/** 일련번호 (16진수) */
	public String getSerialAsString() {
		return mCertificate == null ? "" : mCertificate.getSerialNumber().toString(16);
	}

	/** 만료일 (yyyy-MM-dd) */
	public String getValidityTo() {
		return mCertificate == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(mCertificate.getNotAfter());
	}

	private static String rdn(X500Name name) {
		StringBuilder sb = new StringBuilder();
		RDN[] rdns = name.getRDNs();
		// Walks the RDNs from last to first so the most specific component leads; known attribute
		// types use their lower-case short name, and unknown ones fall back to the dotted OID.
		for (int i = rdns.length - 1; i >= 0; i--) {
			ASN1ObjectIdentifier type = rdns[i].getFirst().getType();
			String key = BCStyle.INSTANCE.oidToDisplayName(type);
			if (sb.length() > 0) sb.append(',');
			sb.append(key == null ? type.getId() : key.toLowerCase(Locale.ROOT)).append('=')
					.append(IETFUtils.valueToString(rdns[i].getFirst().getValue()));
		}
		return sb.toString();
	}

	public byte[] getCertificateDER() {
		return copy(mCertificateDER);
	}

	public byte[] getKeyDER() {
		return copy(mKeyDER);
	}

	public byte[] getKMCertificateDER() {
		return copy(mKMCertificateDER);
	}

	public byte[] getKMKeyDER() {
		return copy(mKMKeyDER);
	}

	/** 개인키를 메모리에서 지운다. */
	public void releaseObject() {
		for (byte[] b : new byte[][] { mKeyDER, mKMKeyDER }) if (b != null) Arrays.fill(b, (byte) 0);
		mCertificate = null;
		mCertificateDER = mKeyDER = mKMCertificateDER = mKMKeyDER = null;
	}
}
