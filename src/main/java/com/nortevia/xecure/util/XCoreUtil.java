package com.nortevia.xecure.util;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * 코어의 오류 정보, 소프트웨어 토큰, 외장 저장소 경로 관리
 */
public class XCoreUtil {
	private static XCoreUtil mInstance = null;

	public static synchronized XCoreUtil getInstance() {
		if (mInstance == null) mInstance = new XCoreUtil();
		return mInstance;
	}

	/** 마지막 오류 초기화 */
	public void resetError() {
		CoreWrapper.resetError();
	}

	/** 마지막 오류 메시지 */
	public String lastErrMsg() {
		return CoreWrapper.lastErrMsg();
	}

	/** 오류 코드 설정 */
	public void setError(int errorCode) {
		CoreWrapper.setError(errorCode);
	}

	/** 소프트웨어 토큰 PIN 잠김 여부 */
	public boolean isSoftwareTokenPINLocked() {
		return CoreWrapper.isSoftwareTokenPINLocked() != 0;
	}

	/** 소프트웨어 토큰 초기화 */
	public int initSoftwareToken() {
		return CoreWrapper.initSoftwareToken();
	}

	/** 소프트웨어 토큰 PIN 잠금 */
	public int lockSoftwareTokenPIN() {
		return CoreWrapper.lockSoftwareTokenPIN();
	}

	/** 외장 저장소 경로 (설정되지 않았으면 "") */
	public String getExternalPath() {
		String path = CoreWrapper.getExternalPath();
		return path == null ? "" : path;
	}

	/** 외장 저장소 경로 설정 */
	public int setExternalPath(String path) {
		return CoreWrapper.setExternalPath(path);
	}
}
