/*
 * Decodes with Base64.DEFAULT and encodes with NO_WRAP so the output stays on one line; null input
 * encodes to an empty string.
 */
package com.nortevia.xecurecertshare.util;

import android.util.Base64;

/**
 * 인증서 공유에서 쓰는 Base64
 */
public class XCSBase64 {

	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	public static String encode(byte[] data) {
		return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
