package com.nortevia.xecure.ui.crypto;

import java.util.HashMap;
import java.util.Map;

/**
 * 화면 사이에 인텐트로 넘길 수 없는 객체(CallBack)를 키로 맡겨 두는 곳
 * 받는 화면(PKCS11Password)이 "callback" 엑스트라의 키로 꺼내 쓰고 지운다.
 */
public class ActivityData {
	public static Map<String, Object> parameters = new HashMap<String, Object>();
}
