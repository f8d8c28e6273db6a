/*
 * Performs one synchronous form POST to the relay server and returns the response body split into
 * lines. Every failure records an XCSError code through fail and throws IllegalStateException:
 * network errors, a non-200 status, an unparseable first line, or a code other than 0 or 1.
 * Success resets the last error to XCS_SUCCESS.
 */
package com.nortevia.xecurecertshare.client;

import com.nortevia.xecurecertshare.util.XCSError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 중계 서버 요청: 주소 + "xcs/" + 작업 + 확장자로 form 값을 POST 하고, 응답을 줄 단위로 돌려준다.
 * 응답 첫 줄은 결과 코드 (0 = 성공, 1 = 아직 없음, 그 밖에는 XCSError 의 코드).
 */
final class XCSConnection {
	static final int RESULT_OK = 0, RESULT_WAIT = 1;
	private static final int TIMEOUT = 15000;

	/** 결과 코드가 0 이나 1 이 아니면 XCSError 에 코드를 남기고 IllegalStateException 을 던진다. */
	static String[] post(String url, String op, String ext, String... fields) {
		String[] lines;
		HttpURLConnection c = null;
		try {
			StringBuilder body = new StringBuilder("app=" + URLEncoder.encode(XCSInitialize.sPackageName, "UTF-8"));
			// Fields arrive as name, value pairs; a trailing unpaired name is dropped and a null
			// value is sent as empty. Only values are URL-encoded, names are appended as given.
			for (int i = 0; i + 1 < fields.length; i += 2)
				body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
			c = (HttpURLConnection) new URL(url + (url.endsWith("/") ? "" : "/") + "xcs/" + op + (ext == null ? "" : ext)).openConnection();
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw fail(XCSError.XCS_ERR_CONNECT);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) buf.write(b, 0, n);
			in.close();
			// The -1 limit keeps trailing empty lines, so positional fields such as a blank last
			// value still occupy their slot for callers that index the array.
			lines = buf.toString("UTF-8").split("\n", -1);
		} catch (IllegalStateException e) {
			// Lets the exception already built by fail pass through instead of being replaced by
			// the generic XCS_ERR_CONNECT handler below.
			throw e;
		} catch (Exception e) {
			throw fail(XCSError.XCS_ERR_CONNECT);
		} finally {
			if (c != null) c.disconnect();
		}
		int code;
		try {
			code = Integer.parseInt(lines[0].trim());
		} catch (NumberFormatException e) {
			throw fail(XCSError.XCS_ERR_RESPONSE);
		}
		if (code != RESULT_OK && code != RESULT_WAIT) throw fail(code);
		XCSError.setLastErrorCode(XCSError.XCS_SUCCESS);
		return lines;
	}

	static IllegalStateException fail(int code) {
		XCSError.setLastErrorCode(code);
		return new IllegalStateException("XCS error " + code);
	}
}
