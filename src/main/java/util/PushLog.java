/*
 * Thin wrappers over android.util.Log; log and info both write at info level. trace logs the class
 * and method of its caller, taken from stack index 1 because index 0 is trace itself.
 */
package util;

import android.util.Log;

/**
 * smartpush SDK 로그.
 */
public class PushLog {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	/** 호출한 메서드 이름을 남긴다. */
	public static void trace() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length > 1) {
			Log.d("PushLog", stack[1].getClassName() + "." + stack[1].getMethodName());
		}
	}
}
