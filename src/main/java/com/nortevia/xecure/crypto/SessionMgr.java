package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * XGate 세션 관리. 세션은 XGate 주소로 찾는다.
 * 목록: 줄마다 "XGate 주소\t세션\t사용자", 상세: "상태\t연결 시간\t서버 인증서\t사용자 인증서",
 * 인증서: 인증서 상세 형식 (CertMgr.getCertTree 의 형식 0). 없으면 "".
 */
public class SessionMgr {
	private static SessionMgr mInstance = null;

	public static synchronized SessionMgr getInstance() {
		if (mInstance == null) mInstance = new SessionMgr();
		return mInstance;
	}

	public String getSessionList() {
		String list = CoreWrapper.getSessionList();
		return list == null ? "" : list;
	}

	/** 세션 삭제, 0 = 성공 */
	public int deleteSession(String xgateAddr) {
		return CoreWrapper.deleteSession(xgateAddr);
	}

	public String getSessionDetail(String xgateAddr) {
		String detail = CoreWrapper.getSessionDetail(xgateAddr);
		return detail == null ? "" : detail;
	}

	/** 세션의 서버 인증서 */
	public String getSessionServerCert(String xgateAddr) {
		String cert = CoreWrapper.getSessionServerCert(xgateAddr);
		return cert == null ? "" : cert;
	}

	/** 세션의 사용자(클라이언트) 인증서 */
	public String getSessionClientCert(String xgateAddr) {
		String cert = CoreWrapper.getSessionClientCert(xgateAddr);
		return cert == null ? "" : cert;
	}
}
