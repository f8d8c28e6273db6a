package com.nortevia.xecure.util;

import java.lang.reflect.Method;

/**
 * XCoreWrapperAsyncCaller 에 넘기는 호출 정보 (메소드와 대상 객체)
 */
public class XCoreWrapperAsyncParam {
	Method mMethod;
	Object mTarget;

	public XCoreWrapperAsyncParam(Method method, Object target) {
		mMethod = method;
		mTarget = target;
	}
}
