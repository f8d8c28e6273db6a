package com.nortevia.xecurecertshare.util;

/**
 * 인증서 공유(XCS) 클라이언트의 마지막 오류 코드. 2000 번대는 중계 서버가 돌려준 코드이다.
 */
public class XCSError {
	public static final int XCS_SUCCESS = 0;
	/** 중계 서버에 연결할 수 없음 */
	public static final int XCS_ERR_CONNECT = 1001;
	/** 중계 서버의 응답을 해석할 수 없음 */
	public static final int XCS_ERR_RESPONSE = 1002;
	/** PC 에서 인증서를 보내지 않은 채 대기 시간이 지남 */
	public static final int XCS_ERR_TIMEOUT = 1003;
	/** 인증서가 없거나 올바르지 않음 */
	public static final int XCS_ERR_CERTIFICATE = 1004;
	/** 대기가 중단됨 */
	public static final int XCS_ERR_CANCELED = 1005;
	/** 발급되지 않았거나 이미 쓰인 인증번호 */
	public static final int XCS_ERR_INVALID_CODE = 2001;
	/** 인증번호에 이미 인증서가 올라와 있음 */
	public static final int XCS_ERR_ALREADY_UPLOADED = 2002;
	/** 요청 형식 오류 */
	public static final int XCS_ERR_BAD_REQUEST = 2003;

	private static int sLastErrorCode = XCS_SUCCESS;

	public int getLastErrorCode() {
		return sLastErrorCode;
	}

	public static void setLastErrorCode(int code) {
		sLastErrorCode = code;
	}
}
