package app.http;

import org.apache.http.HttpResponse;

/**
 * 0 for a 2xx status, otherwise the status code.
 */
public class ResponseChecker {
    public static int getErrorCode(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        return (status >= 200 && status < 300) ? 0 : status;
    }
}
