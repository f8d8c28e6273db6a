package com.nortevia.xecure.ui.transkey;

/**
 * TransKeyUtil 이 입력란의 값을 순번으로 넘기고 다음 단계를 부르는 콜백
 */
public interface TransKeyResultInterface {
	/** 입력한 값 (입력란이 비었으면 null) */
	void setTransKeyResult(int index, byte[] result);
	/** 키패드가 암호화한 값 (암호화하지 않았으면 부르지 않는다) */
	void setTransKeyResult(int index, String encryptedData);
	/** 값을 넘긴 바로 뒤에 불린다. 그 뒤 util 은 자기 사본을 지운다. */
	void doNext();
}
