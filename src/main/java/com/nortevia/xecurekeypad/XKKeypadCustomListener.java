package com.nortevia.xecurekeypad;

public interface XKKeypadCustomListener
{
	// 키패드 위쪽 (키패드 밖) 영역을 눌렀을 때 호출됨
	void onTouch(XKEditText xkEditText);
}
