/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text "null",
 * so Log is never handed null.
 */
package com.nortevia.xecure.util;

import android.util.Log;

/**
 * SDK 로그 출력 (태그 "XecureSmart")
 */
public class XSLog {
	private static final String TAG = "XecureSmart";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
