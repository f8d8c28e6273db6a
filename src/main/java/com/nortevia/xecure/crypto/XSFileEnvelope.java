package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * 파일 암호화 (CMS EnvelopedData): 인증서(저장매체의 인증서 또는 PEM)나 비밀번호로.
 * 작업은 호출한 스레드를 막는다. 진행률, 파일 이름, 취소는 다른 스레드에서 부른다.
 */
public class XSFileEnvelope {
	private long mSessionID;

	public XSFileEnvelope(long sessionID) {
		mSessionID = sessionID;
	}

	/**
	 * @param mediaIDList - 수신자 인증서의 저장매체 (탭, 줄바꿈 또는 '|' 로 구분; 하나면 모두에 쓴다)
	 * @param subjectDNList - 수신자 인증서의 주체 DN (같은 구분자)
	 * @return 0 = 성공
	 */
	public int envelopeFileWithCert(String inFilePath, String outFilePath, String mediaIDList, String subjectDNList) {
		return CoreWrapper.envelopeFileWithCert(mSessionID, inFilePath, outFilePath, mediaIDList, subjectDNList);
	}

	/** PEM 인증서(pemData, 없으면 파일 pemFile)로 암호화, 0 = 성공 */
	public int envelopeFileWithPEM(String inFilePath, String outFilePath, String pemData, String pemFile) {
		return CoreWrapper.envelopeFileWithPEM(mSessionID, inFilePath, outFilePath, pemData, pemFile);
	}

	/** 비밀번호로 암호화, 0 = 성공 */
	public int envelopeFileWithPasswd(String inFilePath, String outFilePath, byte[] password) {
		return CoreWrapper.envelopeFileWithPasswd(mSessionID, inFilePath, outFilePath, password);
	}

	public String getFileName() {
		return CoreWrapper.getEnvelopeFileName(mSessionID);
	}

	public int getPercent() {
		return CoreWrapper.getEnvelopePercent(mSessionID);
	}

	public void cancel() {
		CoreWrapper.setEnvelopeIsCancel(mSessionID);
	}
}
