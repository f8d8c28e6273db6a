package com.nortevia.xecure.util;

/**
 * 코어가 돌려준 한 줄(탭 구분 필드)의 값들
 * type 0: 인증서 상세, 1: 세션 목록, 2: 세션 상세, 3: 인증서 목록
 */
public class XDetailData {
	private static final String[][] KEY_TEXT = {
		{ "상태", "버전", "일련번호", "서명 알고리즘", "발급자", "유효기간(시작)", "만료일", "주체", "공개키", "인증서 정책" },
		{ "XGate 주소", "세션", "사용자" },
		{ "XGate 주소", "세션", "서버 인증서", "클라이언트 인증서" },
		{ "상태", "용도", "주체", "발급자", "만료일" },
	};

	private String[] mValues;
	private int mType;
	private int mMediaID = -1;

	public XDetailData(String[] values, int type) {
		mValues = values == null ? new String[0] : values;
		mType = type;
	}

	XDetailData(String[] values, int type, int mediaID) {
		this(values, type);
		mMediaID = mediaID;
	}

	/** index 번째 값 (없으면 "") */
	public String getValue(int index) {
		return (index >= 0 && index < mValues.length) ? mValues[index] : "";
	}

	/** index 번째 값의 항목 이름 */
	public String getKeyText(int index) {
		if (mType >= 0 && mType < KEY_TEXT.length && index >= 0 && index < KEY_TEXT[mType].length)
			return KEY_TEXT[mType][index];
		return "";
	}

	public String[] getValueArray() {
		return mValues;
	}

	/** 인증서 저장매체 아이디 (파서로 만들지 않았으면 -1) */
	public int getMediaID() {
		return mMediaID;
	}
}
