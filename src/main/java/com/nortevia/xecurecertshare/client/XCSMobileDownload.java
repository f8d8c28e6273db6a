package com.nortevia.xecurecertshare.client;

import com.nortevia.xecurecertshare.util.XCSBase64;
import com.nortevia.xecurecertshare.util.XCSError;

/**
 * PC 의 인증서를 휴대폰으로 가져오기: 중계 서버에서 인증번호(12자리)를 받아 보여 주고, 사용자가 PC 에서
 * 그 번호로 인증서를 올리면 getCertificate 로 받는다.
 */
public class XCSMobileDownload {
	/** PC 가 인증서를 올리기를 기다리는 시간과 확인 간격 */
	static long sWaitMillis = 180000, sPollMillis = 1000;

	private String mURL;
	private String mExtension = "";
	private String mAuthenticateCode;

	/** 중계 서버에 연결해 인증번호를 받는다. 실패하면 IllegalStateException (XCSError 에 코드). */
	public XCSMobileDownload(String url) {
		mURL = url;
		String[] answer = XCSConnection.post(mURL, "authCode", null, "role", "import");
		if (answer.length < 2 || answer[1].length() != 12) throw XCSConnection.fail(XCSError.XCS_ERR_RESPONSE);
		mAuthenticateCode = answer[1];
	}

	/** 요청 주소의 확장자 (예: ".do") */
	public void setURLExtension(String extension) {
		mExtension = extension == null ? "" : extension;
	}

	public String getAuthenticateCode() {
		return mAuthenticateCode;
	}

	/**
	 * PC 가 올린 인증서를 받는다. 아직 없으면 올라올 때까지 기다린다.
	 * 실패, 시간 초과, 스레드 중단이면 IllegalStateException (XCSError 에 코드).
	 */
	public XCSCertificate getCertificate() {
		if (mAuthenticateCode == null) throw XCSConnection.fail(XCSError.XCS_ERR_INVALID_CODE);
		long end = System.currentTimeMillis() + sWaitMillis;
		while (true) {
			String[] answer = XCSConnection.post(mURL, "download", mExtension, "code", mAuthenticateCode);
			if (Integer.parseInt(answer[0].trim()) == XCSConnection.RESULT_OK) {
				if (answer.length < 5) throw XCSConnection.fail(XCSError.XCS_ERR_RESPONSE);
				XCSCertificate certificate = new XCSCertificate();
				if (certificate.initialize(bytes(answer[1]), bytes(answer[2]), bytes(answer[3]), bytes(answer[4])) != 0)
					throw XCSConnection.fail(XCSError.XCS_ERR_CERTIFICATE);
				return certificate;
			}
			if (System.currentTimeMillis() > end) throw XCSConnection.fail(XCSError.XCS_ERR_TIMEOUT);
			try {
				Thread.sleep(sPollMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw XCSConnection.fail(XCSError.XCS_ERR_CANCELED);
			}
		}
	}

	private static byte[] bytes(String base64) {
		return base64.trim().length() == 0 ? null : XCSBase64.decode(base64.trim());
	}

	/** 인증번호를 돌려준다 (중계 서버에서 지운다). */
	public void releaseObject() {
		if (mAuthenticateCode == null) return;
		try {
			XCSConnection.post(mURL, "release", mExtension, "code", mAuthenticateCode);
		} catch (IllegalStateException e) {
			// 이미 쓰였거나 서버에 연결할 수 없음
		}
		mAuthenticateCode = null;
	}
}
