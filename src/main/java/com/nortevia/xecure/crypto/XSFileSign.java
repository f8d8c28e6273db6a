package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * 파일 전자서명 (CMS SignedData, 원문 포함).
 * 작업은 호출한 스레드를 막는다. 진행 상태, 진행률, 파일 이름, 취소는 다른 스레드에서 부른다.
 */
public class XSFileSign {
	private long mSessionID;

	public XSFileSign(long sessionID) {
		mSessionID = sessionID;
	}

	/**
	 * @param signOption - 서명 방식
	 * @param xaddr - XGate 주소 (있으면 서명한 인증서로 세션이 기록된다)
	 * @return 서명 파일 경로, 취소되면 "CANCEL", 실패하면 "" (코어의 마지막 오류가 설정된다)
	 */
	public String fileSign(int signOption, String xaddr, String inFilePath, String outFilePath, int mediaID,
			String subjectDN, byte[] password) {
		if (xaddr != null) CoreWrapper.setAttribute(mSessionID, "xaddr", xaddr);
		String result = CoreWrapper.fileSign(mSessionID, mediaID, subjectDN, null, inFilePath, outFilePath,
				String.valueOf(signOption), password, null, null);
		return result == null ? "" : result;
	}

	/** 1 = 해시 계산 중, 2 = 서명 파일 저장 중, 0 = 시작 전 */
	public int getProgressStatus() {
		long total = CoreWrapper.getSignTotalSize(mSessionID);
		if (total <= 0) return 0;
		return CoreWrapper.getSignDoneSize(mSessionID) < total ? 1 : 2;
	}

	public String getFileName() {
		return CoreWrapper.getSignFileName(mSessionID);
	}

	public int getPercent() {
		return CoreWrapper.getSignPercent(mSessionID);
	}

	public void cancel() {
		CoreWrapper.setSignIsCancel(mSessionID);
	}
}
