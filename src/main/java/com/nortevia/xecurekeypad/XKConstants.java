package com.nortevia.xecurekeypad;

public class XKConstants
{
	// 키패드 화면에 넘기는 파라미터의 인텐트 키
	public static final String XKKeypadParcelableParams = "XKKeypadParcelableParams";
	
	// XKEditText 가 키패드 화면을 띄울 때 쓰는 요청 코드 (XecureKeypadUtil.xecureKeypadID 와 같은 값)
	public static final int XKKeypadRequestCode = 70000;
	
	// 키 인덱스 생성 실패 시 키패드 화면의 결과 코드
	public static final int XKKeypadResultIndexError = 200000;
}
