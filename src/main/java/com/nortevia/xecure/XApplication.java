package com.nortevia.xecure;

import android.app.Application;
import android.content.Context;

/**
 * 어플리케이션 클래스 (매니페스트의 application 클래스)
 * CoreWrapper 의 static 초기화가 이 컨텍스트로 코어 경로를 정한다.
 */
public class XApplication extends Application {
	private static Context mContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	/**
	 * 어플리케이션 컨텍스트 획득
	 * @return Context
	 */
	public static Context getContext() {
		return mContext;
	}
}
