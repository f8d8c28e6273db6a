package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * 암호화된 파일(XSFileEnvelope) 복호화: 인증서의 개인키나 비밀번호로.
 * 작업은 호출한 스레드를 막는다. 진행률, 파일 이름, 취소는 다른 스레드에서 부른다.
 */
public class XSFileDeEnvelope {
	private long mSessionID;

	public XSFileDeEnvelope(long sessionID) {
		mSessionID = sessionID;
	}

	/** 저장매체 mediaID 의 인증서 subjectDN 과 그 비밀번호로 복호화, 0 = 성공 */
	public int deenvelopeFileWithCert(String inFilePath, String outFilePath, int mediaID, String subjectDN, byte[] password) {
		return CoreWrapper.deenvelopeFileWithCert(mSessionID, outFilePath, inFilePath, mediaID, subjectDN, password);
	}

	/** 비밀번호로 복호화, 0 = 성공 */
	public int deenvelopeFileWithPasswd(String inFilePath, String outFilePath, byte[] password) {
		return CoreWrapper.deenvelopeFileWithPasswd(mSessionID, outFilePath, inFilePath, password);
	}

	public String getFileName() {
		return CoreWrapper.getDeEnvelopeFileName(mSessionID);
	}

	public int getPercent() {
		return CoreWrapper.getDeEnvelopePercent(mSessionID);
	}

	public void cancel() {
		CoreWrapper.setDeEnvelopeIsCancel(mSessionID);
	}
}
