/*
 * Reads everything from a finished HttpURLConnection into final fields at construction: status,
 * message, declared length, success body and error body. Each read is guarded separately. A
 * failure leaves that field at its default and stores the exception message instead of throwing.
 */
package app.talrotix.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class HttpResponse {

    public final int statusCode;
    public final String statusMessage;
    public final byte[] body;
    public final byte[] errorBody;
    public final int contentLength;
    public final String errorMessage;

    public HttpResponse(HttpURLConnection conn) {
        int responseCode = 0;
        String responseMessage = null;
        byte[] body = null;
        byte[] errorBody = null;
        // Stays 0 if the status read fails; getContentLength itself gives -1 when the length is
        // unknown.
        int contentLength = 0;
        String exceptionMessage = null;

        try {
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
            contentLength = conn.getContentLength();

            try {
                // getInputStream throws for an error status such as 404, which leaves body null
                // and errorMessage set; the error stream read below then holds the server's reply.
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                int bufferSize = 16384;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                // Copies in 16384-byte chunks until read returns -1.
                while ((len = is.read(buffer, 0, bufferSize)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }

                body = byteBuffer.toByteArray();
            } catch (Exception e) {
                AppLog.logError(e);
                exceptionMessage = e.getMessage();
            }

            // the error body is read from the error stream, if there is one
            try {
                InputStream is = conn.getErrorStream();
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                int bufferSize = 16384;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                // getErrorStream gives null when there is no error body, so errorBody ends up as
                // an empty array rather than null.
                while (is != null && (len = is.read(buffer, 0, bufferSize)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }

                errorBody = byteBuffer.toByteArray();
            } catch (Exception e) {
                AppLog.logError(e);
                // A later failure overwrites an earlier message, so errorMessage holds only the
                // last one.
                exceptionMessage = e.getMessage();
            }

        } catch (Exception e) {
            AppLog.logError(e);
            exceptionMessage = e.getMessage();
        }

        this.statusCode = responseCode;
        this.statusMessage = responseMessage;
        this.body = body;
        this.errorBody = errorBody;
        this.contentLength = contentLength;
        this.errorMessage = exceptionMessage;
    }

    @Override
    public final String toString() {
        StringBuilder responseText = new StringBuilder();
        // The byte arrays are appended as object references, not as their contents.
        responseText.append("Response{")
                .append("code=")
                .append(statusCode).append(", ")
                .append("message='")
                .append(statusMessage).append("', ")
                .append("body=")
                .append(body).append(", ")
                .append("error=")
                .append(errorBody).append(", ")
                .append("contentsLength=")
                .append(contentLength).append(", ")
                .append("exceptionMessage='")
                .append(errorMessage).append("'")
                .append("}");
        return responseText.toString();
    }
}
