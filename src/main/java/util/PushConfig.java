/*
 * Static helpers for push setup. Server and XMPP settings come from manifest meta-data through
 * getMetaData, and device facts come from Settings, Build and the current Configuration. Nothing
 * is cached: each getter re-reads its source on every call.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * smartpush 서버(REST, XMPP) 접속 정보와 단말 정보.
 */
public class PushConfig {
	private static final String LIBRARY_VERSION = "1.0";

	/** manifest application meta-data 값 (숫자로 적힌 값도 문자열로). */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// Returns null when the package has no meta-data or lacks the key. String.valueOf
			// keeps numeric manifest values usable; for example, 30 stored as an Integer comes
			// back as "30".
			Object value = metaData != null ? metaData.get(key) : null;
			return value != null ? String.valueOf(value) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 서버가 URL 인코딩해 보낸 msg 를 푼다. */
	public static String decode(String msg) {
		try {
			return URLDecoder.decode(msg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The catch only satisfies the checked exception; if it is ever reached, the raw
			// string is returned unchanged. For example, "a%20b+c" decodes to "a b c".
			return msg;
		}
	}

	public static String getServerUrl(Context context) {
		return getMetaData(context, "smartpush.server_url");
	}

	public static String getHost(Context context) {
		return getMetaData(context, "smartpush.xmpp_host");
	}

	public static String getPort(Context context) {
		return getMetaData(context, "smartpush.xmpp_port");
	}

	public static String getDomain(Context context) {
		return getMetaData(context, "smartpush.xmpp_domain");
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** XMPP 계정 비밀번호: 단말 ID 의 MD5 (hex). */
	public static String createPassword(String id) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking gives a value from 0 to 255, so each byte prints as exactly two
				// lowercase digits; byte -1, for example, becomes "ff". The 16 MD5 bytes therefore
				// always give 32 characters. A null id throws NullPointerException.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getLibraryVersion() {
		return LIBRARY_VERSION;
	}

	public static String getCountry(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	public static String getModel() {
		return Build.MODEL;
	}
}
