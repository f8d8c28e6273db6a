package com.nortevia.xecure;

/**
 * XecureSmart SDK 진입점
 * 인증서 화면들이 쓰는 기본 저장매체 아이디를 둔다. (서명 API 와 "XecureWeb" 스크립트 객체는 앱 통합 작업에서 채운다)
 */
public class XecureSmart {
	/** 기본 저장매체: 1401 앱 데이터 */
	public static int mDefaultMediaID = 1401;

	private static XecureSmart mInstance = null;

	public static synchronized XecureSmart getInstance() {
		if (mInstance == null) mInstance = new XecureSmart();
		return mInstance;
	}
}
