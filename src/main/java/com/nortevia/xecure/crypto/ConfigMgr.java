package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * 코어 설정 (인증서 폐지 확인, 프록시 사용). 1 = 사용, 0 = 사용 안 함. 코어가 저장한다.
 */
public class ConfigMgr {

	/** 인증서 유효성(폐지) 확인 방식: 1 = CRL 을 받아 확인 */
	public int getValidChkMode() {
		return CoreWrapper.getValidChkMode();
	}

	public int setValidChkMode(int mode) {
		return CoreWrapper.setValidChkMode(mode);
	}

	/** 프록시 사용 여부 */
	public int getProxyUsage() {
		return CoreWrapper.getProxyUsage();
	}

	public int setProxyUsage(int use) {
		return CoreWrapper.setProxyUsage(use);
	}
}
