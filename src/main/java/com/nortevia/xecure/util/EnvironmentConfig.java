package com.nortevia.xecure.util;

/**
 * SDK 환경 설정값
 */
public class EnvironmentConfig {
	/** 인증서 저장매체 사용 설정 (하나만 true) */
	public static boolean mSDCardOnlyUse = false;
	public static boolean mAppDataOnlyUse = true;
	public static boolean mSDCardAppDataUse = false;

	/** 네이티브 라이브러리가 시스템 영역(/system/lib)에 미리 설치되어 있는지 여부 */
	public static boolean mPreloaded = false;

	/** 네이티브 라이브러리 이름 (System.loadLibrary 에 넘기는 이름) */
	public static String mXecureCryptoLibFilePath = "xecurecrypto";
	public static String mXWClientLibFilePath = "xwclient";

	/** 툴바 메뉴 패널에 표시할 버튼 순서 (XNavigator 의 메뉴 번호) */
	public static int[] mSlideMenuButtons = { 1, 0, 2, 3, 12, 13, 14, 10, 11, 91, 92 };

	/** 메인 액티비티 클래스 */
	public static Class<?> mMainActivityClass = com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity.class;
}
