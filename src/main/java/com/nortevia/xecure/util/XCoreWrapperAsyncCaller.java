package com.nortevia.xecure.util;

import android.os.AsyncTask;

/**
 * 코어 작업 메소드를 작업 스레드에서 호출한다 (메인 스레드를 막지 않기 위함)
 */
public class XCoreWrapperAsyncCaller extends AsyncTask<XCoreWrapperAsyncParam, Void, Void> {

	@Override
	protected Void doInBackground(XCoreWrapperAsyncParam... params) {
		for (XCoreWrapperAsyncParam param : params) {
			try {
				// 대상 메소드는 private 인 경우가 많다.
				param.mMethod.setAccessible(true);
				param.mMethod.invoke(param.mTarget);
			} catch (Exception e) {
				XSLog.e("[XCoreWrapperAsyncCaller] " + param.mMethod.getName() + " : " + e);
			}
		}
		return null;
	}
}
