package com.nortevia.xecure.util;

/**
 * 작업 완료 후 호출되는 콜백
 */
public interface CallBack {
	void onCallBack();
}
