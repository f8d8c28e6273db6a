package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * 파일 올리기: 파일을 host:port 의 path(?query) 로 보낸다 (HTTP multipart/form-data).
 * 작업은 호출한 스레드를 막는다. 진행률, 파일 이름, 취소는 다른 스레드에서 부른다.
 */
public class XSFileUpload {
	private long mSessionID;

	public XSFileUpload(long sessionID) {
		mSessionID = sessionID;
	}

	/**
	 * @param xaddr - XGate 주소
	 * @param encString - 파일 이름의 문자셋 (없으면 UTF-8)
	 * @return "OK" = 성공, 취소되면 "CANCEL", 그 밖에는 오류 내용
	 */
	public String uploadFile(String xaddr, String path, String queryString, String hostName, int port,
			String inFilePath, String encString, int process) {
		String target = (path == null || path.length() == 0 ? "/" : path)
				+ (queryString == null || queryString.length() == 0 ? "" : "?" + queryString);
		String result = CoreWrapper.uploadFile(mSessionID, "http://" + hostName + ":" + port, target, inFilePath,
				encString, process, xaddr, null, 0);
		return result == null ? "" : result;
	}

	public String getFileName() {
		return CoreWrapper.getUploadFileName(mSessionID);
	}

	public int getPercent() {
		return CoreWrapper.getUploadPercent(mSessionID);
	}

	public void cancel() {
		CoreWrapper.setUploadIsCancel(mSessionID);
	}
}
