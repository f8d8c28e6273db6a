/*
 * Sends a multipart/form-data POST built from an appAuth query string and an optional file, and
 * returns the response body or null on any error. The text fields are assembled in a StringBuffer
 * and written as UTF-8, then the file bytes are streamed, then the closing boundary is written.
 * The request carries the session cookie from the main activity's static cookieString.
 */
package app.util;

import android.os.Environment;
import android.util.Log;

import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public abstract class MultipartUploader {


    public static String upload(String appAuth, File f) {

        // Stays null whenever any step throws.
        String result = null;

        String lineEnd = "\r\n";
        String boundary = "---------------------------14737809831466499882746641449";
        String twoHyphens = "--";

        HttpURLConnection con = null;
        DataOutputStream printout = null;
        FileInputStream fileInputStream = null;
        BufferedReader in = null;

        try {
            // The separator is CRLF, "--", boundary, CRLF, and the body starts with one, so the
            // first part is preceded by a CRLF.
            String newLine = lineEnd + twoHyphens + boundary + lineEnd;

            StringBuffer sb = new StringBuffer();
            sb.append(newLine);

            // "a=1&b=x%20y" gives field a = "1" and field b = "x y". A pair with no "=", or with
            // more than one, gets an empty value, because only a two-piece split copies dt[1].
            String[] params = appAuth.split("\\&");

            for (int i = 0; i < params.length; i++) {

                String[] dt = params[i].split("\\=");//인자하나당 키와 값으로 다시 분리

                String key = null;
                String value = "";

                if (dt.length >= 1) {
                    key = dt[0];

                    if (dt.length == 2) {
                        value = value + dt[1];
                    }

                    // Only the value is URL-decoded; the key is sent as written.
                    sb.append(fieldFormPart(key, URLDecoder.decode(value, "UTF-8")));
                    sb.append(newLine);
                    Log.d("TAG", i + " : " + key + "," + value);
                }
            }

            if (f != null) {
                // The file part's header names a fixed data-directory path, not f's own name; the
                // bytes themselves come from f.
                sb.append(fileFormPart("file", Environment.getDataDirectory() + "/camera_photo.png"));
                sb.append(lineEnd);
            }

            System.out.println(sb.toString());

            String url = "https://mcis.childcare.go.kr//community/sttemntcnter2/SttemntSv.jsp?appAuth=appkey";
            URL connectUrl = new URL(url);
            con = (HttpURLConnection) connectUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            con.setRequestProperty("Cookie", Android_KidsLove2Activity.cookieString);
            printout = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));

            // The form text is written as plain UTF-8 bytes.
            printout.write(sb.toString().getBytes("UTF-8"));

            if (f != null) {
                //파일 및 스트림
                fileInputStream = new FileInputStream(f);

                // Copies in chunks of at most 1024 bytes, sized by available(), until read returns
                // 0 or −1; a 2500-byte file goes as 1024, 1024 and 452.
                int bytesAvailable = fileInputStream.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                byte[] buffer = new byte[bufferSize];
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    printout.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
            }

            // The closing delimiter is "--", boundary, "--", CRLF.
            printout.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
            printout.flush();

            // The request body is closed before the response stream is opened.
            printout.close();

            if (f != null) fileInputStream.close();

            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String decodedString;
            StringBuilder response = new StringBuilder();

            // Lines are joined without newlines, so the returned string loses the line breaks.
            while ((decodedString = in.readLine()) != null) {
                System.out.println(decodedString);
                response.append(decodedString);
            }

            result = response.toString();

            // The finally block disconnects again; the closes there skip any stream that is still
            // null.
            con.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(fileInputStream);
            closeQuietly(printout);
            if (con != null) con.disconnect();
        }

        return result;
    }

    /**
     * Skips null and only logs IOException, so cleanup never throws.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static String fileFormPart(String name, String fn) {
        // Writes only the Content-Disposition line plus CRLF; the caller adds the next line break.
        return "Content-Disposition: form-data; name=\"" + name + "\";filename=\"" + fn + "\"" + "\r\n";
    }

    public static String fieldFormPart(String name, String value) {
        // Header, blank line, then the value; upload appends the boundary separator after it.
        return "Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n\r\n" + value;
    }

}
