package com.nortevia.xecurekeypad;

// 키패드 상단 레이아웃에 넘기는 사용자 정의 인터페이스
public interface XKKeypadCustomInterface
{
}
