/*
 * Sends one form-encoded POST over HttpURLConnection and wraps the connection in an HttpResponse,
 * returning null if any step before that throws. The body is built from params. Caller headers are
 * set after the default Content-Type, so a header with that name replaces it.
 */
package app.talrotix.web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * form-urlencoded POST 요청.
 */
public final class HttpRequest {

    public final String url;
    public final Map<String, String> params;
    public Map<String, String> headers;

    /**
     * The raw Map is accepted unchecked; a non-String key or value fails with ClassCastException
     * during send, which is caught and gives null.
     */
    public HttpRequest(String url, Map params) {
        this.url = url;
        this.params = params;
    }

    /**
     * 요청을 보내고 응답을 돌려준다. 연결이나 전송에 실패하면 null.
     */
    public HttpResponse send() {
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Pairs are joined with & in the map's iteration order: {a=1, b=x y} gives
                    // a=1&b=x+y, and a null value gives a=.
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            byte[] data = body.toString().getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Fixed-length mode sends exactly the encoded byte count as the body length instead of
            // buffering the body.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                os.write(data);
                os.close();
            } catch (IOException e) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
                conn.disconnect();
                throw e;
            }
            // Reading the status here makes a network or server failure surface inside this try,
            // so the caller gets null rather than a half-built response.
            conn.getResponseCode();
            return new HttpResponse(conn);
        } catch (Exception e) {
            AppLog.logError(e);
            return null;
        }
    }
}
