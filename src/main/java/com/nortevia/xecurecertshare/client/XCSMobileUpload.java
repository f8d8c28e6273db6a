package com.nortevia.xecurecertshare.client;

import com.nortevia.xecurecertshare.util.XCSBase64;
import com.nortevia.xecurecertshare.util.XCSError;

/**
 * 휴대폰 인증서를 PC 로 내보내기: 중계 서버에서 인증번호(12자리)를 받고, 그 번호로 인증서를 올린다.
 * 사용자가 PC 에 그 번호를 넣으면 PC 가 중계 서버에서 인증서를 받아 간다.
 * 개인키는 저장된 그대로(인증서 비밀번호로 암호화된 채) 보낸다.
 */
public class XCSMobileUpload {
	private String mURL;
	private String mAuthenticateCode;
	private boolean mUploaded;

	/** 중계 서버에 연결해 인증번호를 받는다. 실패하면 IllegalStateException (XCSError 에 코드). */
	public XCSMobileUpload(String url) {
		mURL = url;
		String[] answer = XCSConnection.post(mURL, "authCode", null, "role", "export");
		if (answer.length < 2 || answer[1].length() != 12) throw XCSConnection.fail(XCSError.XCS_ERR_RESPONSE);
		mAuthenticateCode = answer[1];
	}

	public String getAuthenticateCode() {
		return mAuthenticateCode;
	}

	/**
	 * 인증서를 인증번호로 중계 서버에 올린다.
	 * @param password - 인증서 비밀번호 (개인키는 이미 이 비밀번호로 암호화되어 있다)
	 * @return 0 = 성공, 그 밖에는 XCSError 의 코드
	 */
	public int exportCertificate(String password, XCSCertificate certificate) {
		if (certificate == null || mAuthenticateCode == null
				|| (certificate.getCertificateDER() == null || certificate.getKeyDER() == null)
				&& (certificate.getKMCertificateDER() == null || certificate.getKMKeyDER() == null)) {
			XCSError.setLastErrorCode(XCSError.XCS_ERR_CERTIFICATE);
			return XCSError.XCS_ERR_CERTIFICATE;
		}
		try {
			XCSConnection.post(mURL, "upload", null, "code", mAuthenticateCode,
					"cert", XCSBase64.encode(certificate.getCertificateDER()), "key", XCSBase64.encode(certificate.getKeyDER()),
					"kmcert", XCSBase64.encode(certificate.getKMCertificateDER()), "kmkey", XCSBase64.encode(certificate.getKMKeyDER()));
			mUploaded = true;
			return 0;
		} catch (IllegalStateException e) {
			return new XCSError().getLastErrorCode();
		}
	}

	/** 쓰지 않은 인증번호를 돌려준다 (중계 서버에서 지운다). 인증서를 올린 번호는 PC 가 받아 갈 때까지 남는다. */
	public void releaseObject() {
		if (mAuthenticateCode == null || mUploaded) return;
		try {
			XCSConnection.post(mURL, "release", null, "code", mAuthenticateCode);
		} catch (IllegalStateException e) {
			// 이미 쓰였거나 서버에 연결할 수 없음
		}
		mAuthenticateCode = null;
	}
}
