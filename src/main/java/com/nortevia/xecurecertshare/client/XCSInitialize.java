package com.nortevia.xecurecertshare.client;

/**
 * 인증서 공유 라이브러리 초기화: 중계 서버에 알릴 앱 패키지 이름을 기록한다.
 */
public class XCSInitialize {
	static String sPackageName = "";
	static boolean sInitialized = false;

	public void setPackageName(String packageName) {
		sPackageName = packageName == null ? "" : packageName;
	}

	/** @return 0 = 성공 */
	public int initializeLibrary() {
		sInitialized = true;
		return 0;
	}
}
