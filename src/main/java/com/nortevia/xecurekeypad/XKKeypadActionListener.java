package com.nortevia.xecurekeypad;

public interface XKKeypadActionListener
{
	// 입력완료 버튼을 눌렀을 때, 키패드 화면이 닫히기 전에 호출됨
	void onCompletePressed();
}
