/*
 * Runs one HTTP request on a worker thread and hands the outcome to a result listener as a
 * TaskEvent. run picks a handler by RequestMethod. GET, POST, PUT, DELETE, custom-body and
 * single-file upload go through Apache DefaultHttpClient. File download, POST-with-download and
 * multi-file upload use HttpURLConnection, and the multi-file upload writes a body laid out by
 * MultipartBuilder. Handlers read the shared url, params map and optional RequestConfig headers,
 * send staged progress events (kinds 0 to 4) to an optional progress listener, and pass any
 * response body stream to handleStream or handleStreamWithHeaders. A non-zero ResponseChecker code
 * becomes a kind 1 event, and a thrown exception becomes a kind 2 event in run, so setSlot and
 * setResultListener must be called before run.
 */
package app.http;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpTask implements Runnable {

    /**
     * FILE_DOWNLOAD and FILE_DOWNLOAD_POST write to the params entry save_file_path, and
     * MULTI_UPLOAD is the only method that reads filePaths and fieldNames.
     */
    public enum RequestMethod {
        GET,            // 0
        POST,           // 1
        FILE_UPLOAD,    // 2
        CUSTOM_BODY,    // 3
        MULTI_UPLOAD,   // 4
        FILE_DOWNLOAD,  // 5
        PUT,            // 6
        DELETE,         // 7
        FILE_DOWNLOAD_POST // 8
    }

    /**
     * Some keys have a set meaning: save_file_path is the download target, file_path and key drive
     * the single upload, and body must be a StringBuilder for CUSTOM_BODY; for POST, PUT and
     * MULTI_UPLOAD every other entry is sent as a form field.
     */
    protected HashMap params;
    protected ArrayList filePaths;  // multi_upload 시 사용
    protected ArrayList fieldNames;  // multi_upload 시 사용
    protected String url;
    protected RequestMethod method;
    /**
     * Receives the final event of kind 0, 1 or 2; it is called without a null check, so it must be
     * set before run.
     */
    private EventListener resultListener;
    /**
     * Optional receiver for progress steps; when it is null, notifyProgress sends nothing.
     */
    private EventListener progressListener;
    /**
     * Copied into every event so that TaskManager can find the PendingRequest the result belongs
     * to.
     */
    protected int requestId;
    /**
     * Echoed in result events so the slot listener knows which slot to free.
     */
    protected int slot;
    protected RequestConfig headers;     // request headers; the "charset" entry selects the body encoding

    /**
     * Progress kinds as the handlers use them: 0 before connecting, 1 once the response or file is
     * opened, 2 a running byte count, 3 when a body or file has been fully transferred, and 4 just
     * before the result is handed over. These events never carry a slot.
     */
    private void notifyProgress(int requestId, Object payload, int type) {
        if (progressListener != null) {
            TaskEvent msg = new TaskEvent();
            msg.requestId = requestId;
            msg.payload = payload;
            msg.kind = type;
            progressListener.onMessage(msg);
        }
    }

    /**
     * Fetches url with GET and copies the body into the file at save_file_path in chunks of up to
     * 1024 bytes, reporting the running total after each chunk. It then calls handleStream with
     * the connection's input stream.
     */
    private void downloadFile() throws IOException {
        notifyProgress(requestId, null, 0);
        int downloadSize = 0;

        URL u = new URL(this.url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(false);

        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=***");
        conn.setRequestProperty("Accept-Language", "ko-kr,ko;q=0.8,en-us;q=0.5,en;q=0.3");

        conn.connect();

        // A missing save_file_path gives a null path, and new File(null) throws
        // NullPointerException, which run reports as kind 2.
        String savePath = (String) params.get("save_file_path");

        File file = new File(savePath);
        // The file is created or truncated before the response is read, and the finally block
        // closes it even if a read fails.
        FileOutputStream os = new FileOutputStream(file);
        try {

            InputStream is = conn.getInputStream();

            notifyProgress(requestId, null, 1);

            int read = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop. For example, a 2500-byte body
            // yields at least three kind 2 events, and the last one carries 2500.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                downloadSize += read;
                notifyProgress(requestId, downloadSize, 2);
            }

        } finally {
            os.close();
        }

        notifyProgress(requestId, downloadSize, 3);

        notifyProgress(requestId, downloadSize, 4);
        handleStream(conn.getInputStream());
    }

    /**
     * POSTs params as a form and then either saves the reply to save_file_path or reads it as
     * text, depending on the response Content-Type. In both cases it finishes with handleStream.
     */
    private void postAndReadResponse() throws IOException {
        notifyProgress(requestId, null, 0);

        URL u = new URL(this.url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);

        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Accept-Language", "ko-kr,ko;q=0.8,en-us;q=0.5,en;q=0.3");

        conn.connect();

        String savePath = (String) params.get("save_file_path");
        StringBuffer sb = new StringBuffer();
        // Keys are sent as they are and only values are URL-encoded, so {q: "a b"} gives the body
        // q=a+b; save_file_path names the target file and is not sent as a field.
        int len = params.size();
        String[] keys = new String[len];
        params.keySet().toArray(keys);
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append("&");
            }
            if (!keys[i].equals("save_file_path")) {
                // Values are URL-encoded as UTF-8 and must be Strings or this cast throws
                // ClassCastException.
                sb.append(keys[i] + "=" + URLEncoder.encode((String) params.get(keys[i]), "UTF-8"));
            }
        }
        OutputStream os = conn.getOutputStream();
        // URLEncoder output is pure ASCII, so the platform default charset used by getBytes does
        // not alter it.
        os.write(sb.toString().getBytes());
        os.flush();

        InputStream is = conn.getInputStream();

        // Any Content-Type containing application/download is treated as a file to save; every
        // other type is read as text.
        if (conn.getContentType().contains("application/download")) {
            File file = new File(savePath);
            FileOutputStream fos = new FileOutputStream(file);
            // getContentLength returns -1 when the server sends no length, and that -1 is then
            // reported as the kind 1 payload.
            int filesize = conn.getContentLength();
            notifyProgress(requestId, Integer.valueOf(filesize), 1);
            int downloadSize = 0;
            int read = 0;
            byte[] buffer = new byte[1024];
            try {
                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                    downloadSize += read;
                    notifyProgress(requestId, downloadSize, 2);
                }
            } finally {
                fos.close();
            }

            notifyProgress(requestId, downloadSize, 3);
            notifyProgress(requestId, downloadSize, 4);
        } else {
            notifyProgress(requestId, null, 1);
            sb = new StringBuffer();
            // InputStreamReader uses the platform default charset, and readLine drops line
            // terminators, so a two-line body "a" and "b" is collected as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) break;
                sb.append(line);
            }

            notifyProgress(requestId, sb.toString(), 3);
            notifyProgress(requestId, sb.toString(), 4);
            // the text is read up, so the result listener gets it as a stream of its own
            is = new ByteArrayInputStream(sb.toString().getBytes());
        }
        os.close();

        handleStream(is);
    }

    /**
     * Builds and streams a multipart POST by hand. The Content-Length is fixed up front from
     * MultipartBuilder, then each non-null file path is written as a header, the file bytes and a
     * line break, and the text parts and closing boundary follow. Each file starts with a kind 1
     * event whose payload is its size as a String, ends with kind 3, and reports at most one kind
     * 2 event per 10% band in between.
     */
    private void multiUpload() throws IOException {
        System.out.println("multiUpload start");
        notifyProgress(requestId, null, 0);
        
        URL u = new URL(this.url);

        // The builder receives the params map itself as its text fields, so every non-null params
        // value is sent as a text part.
        MultipartBuilder mbuilder = new MultipartBuilder();
        mbuilder.setTextFields(this.params);
        mbuilder.setFilePaths(this.filePaths);
        mbuilder.setFieldNames(this.fieldNames);

        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Accept", "application/json;");
        // The header and the body both take the boundary from mbuilder.boundary(), so the two
        // always match.
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + mbuilder.boundary());
        conn.setRequestProperty("Accept-Language", "ko-kr,ko;q=0.8,en-us;q=0.5,en;q=0.3");
        // contentLength walks every entry of filePaths, so the list must be set at this point; a
        // null list throws NullPointerException, which run reports as kind 2.
        conn.setRequestProperty("Content-Length", Integer.toString(mbuilder.contentLength()));

        System.out.println("multiUpload Content-Length=" + Integer.toString(mbuilder.contentLength()));

        // Create a data output stream for sending data to the server
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

        // one flag per 10% step, so each step is reported only once
        final int CNT = 10;
        // The flags are cleared at the start of each file, so every file reports its own steps.
        boolean[] logcheck = new boolean[CNT];

        if (this.filePaths != null && !this.filePaths.isEmpty()) {
            for (int i = 0; i < this.filePaths.size(); i++) {
                String tempPath = (String) this.filePaths.get(i);
                if (tempPath != null) {
                    File fprogress = new File(tempPath);
                    // The file length is narrowed to int, so both the reported size and the
                    // percentage only hold for files up to Integer.MAX_VALUE bytes.
                    int totalSize = (int) fprogress.length();
                    notifyProgress(requestId, String.valueOf(totalSize), 1);
                    int nowSize = 0;
                    logcheck = new boolean[CNT];

                    FileInputStream fis = new FileInputStream(tempPath);
                    try {
                    String formdata = mbuilder.filePartHeader(i);
                    dos.writeBytes(formdata);
                    // The chunk size is min(available, 1024) and is recomputed after every read.
                    // An empty file gives size 0, so read returns 0 and the loop is skipped, and a
                    // totalSize of 0 never reaches the division.
                    int bytesAvailable = fis.available();
                    int maxBufferSize = 1024;
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] socketbuffer = new byte[bufferSize];
                    // read file and write it into form...
                    int bytesRead = fis.read(socketbuffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        nowSize += bytesRead;
                        // Example for a 5000-byte file: reads of 1024 bytes give 20.48, 40.96,
                        // 61.44 and 81.92 percent, which are reported once each in bands 2, 4, 6
                        // and 8, and the last 904 bytes reach 100 percent.
                        double dlpercent = ((float)nowSize / (float)totalSize) * 100.0;
                        boolean check = false;
                        // A band is reported only while its flag is clear. The (int) cast
                        // truncates, so 100 percent falls outside every band and the final chunk
                        // of a file never produces a kind 2 event.
                        if (!logcheck[0] && (int)dlpercent < 10) {
                            check = true;
                        } else if (!logcheck[1] && (int)dlpercent >= 10 && (int)dlpercent < 20) {
                            check = true;
                        } else if (!logcheck[2] && (int)dlpercent >= 20 && (int)dlpercent < 30) {
                            check = true;
                        } else if (!logcheck[3] && (int)dlpercent >= 30 && (int)dlpercent < 40) {
                            check = true;
                        } else if (!logcheck[4] && (int)dlpercent >= 40 && (int)dlpercent < 50) {
                            check = true;
                        } else if (!logcheck[5] && (int)dlpercent >= 50 && (int)dlpercent < 60) {
                            check = true;
                        } else if (!logcheck[6] && (int)dlpercent >= 60 && (int)dlpercent < 70) {
                            check = true;
                        } else if (!logcheck[7] && (int)dlpercent >= 70 && (int)dlpercent < 80) {
                            check = true;
                        } else if (!logcheck[8] && (int)dlpercent >= 80 && (int)dlpercent < 90) {
                            check = true;
                        } else if (!logcheck[9] && (int)dlpercent >= 90 && (int)dlpercent < 100) {
                            check = true;
                        }

                        if (check) {
                            notifyProgress(requestId, String.valueOf(nowSize), 2);

                            // Marks the band that was just reported; the payload is the number of
                            // bytes sent so far, as a String.
                            if ((int)dlpercent >= 0 && (int)dlpercent < 10) {
                                logcheck[0] = true;
                            } if ((int)dlpercent >= 10 && (int)dlpercent < 20) {
                                logcheck[1] = true;
                            } if ((int)dlpercent >= 20 && (int)dlpercent < 30) {
                                logcheck[2] = true;
                            } if ((int)dlpercent >= 30 && (int)dlpercent < 40) {
                                logcheck[3] = true;
                            } if ((int)dlpercent >= 40 && (int)dlpercent < 50) {
                                logcheck[4] = true;
                            } if ((int)dlpercent >= 50 && (int)dlpercent < 60) {
                                logcheck[5] = true;
                            } if ((int)dlpercent >= 60 && (int)dlpercent < 70) {
                                logcheck[6] = true;
                            } if ((int)dlpercent >= 70 && (int)dlpercent < 80) {
                                logcheck[7] = true;
                            } if ((int)dlpercent >= 80 && (int)dlpercent < 90) {
                                logcheck[8] = true;
                            } if ((int)dlpercent >= 90 && (int)dlpercent < 100) {
                                logcheck[9] = true;
                            }
                        }

                        dos.write(socketbuffer, 0, bufferSize);
                        bytesAvailable = fis.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fis.read(socketbuffer, 0, bufferSize);
                    }
                    // The line break closes the file part before the next part's boundary line.
                    dos.writeBytes(mbuilder.lineBreak());
                    } finally {
                    fis.close();
                    }
                    notifyProgress(requestId, null, 3);
                }
            }
        }

        System.out.println("multiUpload fileupload 11");
        // The text parts and the closing boundary go last, encoded as UTF-8, which is the same
        // encoding contentLength counted.
        dos.write(mbuilder.textPartsBody().getBytes("UTF-8"));
        dos.flush();
        System.out.println("multiUpload content write");

        notifyProgress(requestId, null, 4);
        System.out.println("multiUpload finish");

        // getInputStream waits for the server's reply. A status of 400 or above makes
        // HttpURLConnection throw here, and run reports the exception as kind 2.
        handleStream(conn.getInputStream());
        System.out.println("multiUpload InputStream End");
    }
    
    /**
     * Copies the first getCount names of the RequestConfig onto the request, and setHeader
     * replaces any header of the same name. The three methods that follow do the same for GET,
     * POST and PUT; names must hold at least getCount entries.
     */
    private HttpDelete applyDeleteHeaders(HttpDelete httpRequest) {
        String[] keys = headers.getNames();
        final int len = headers.getCount();
        
        for (int i = 0; i < len; ++i) {
            String key = keys[i];
            httpRequest.setHeader(key, headers.getValue(key));
        }
        
        return httpRequest;
    }

    private HttpGet applyGetHeaders(HttpGet httpRequest) {
        String[] keys = headers.getNames();
        final int len = headers.getCount();
        
        for (int i = 0; i < len; ++i) {
            String key = keys[i];
            httpRequest.setHeader(key, headers.getValue(key));
        }
        
        return httpRequest;
    }

    private HttpPost applyPostHeaders(HttpPost httpRequest) {
        String[] keys = headers.getNames();
        final int len = headers.getCount();
        
        for (int i = 0; i < len; ++i) {
            String key = keys[i];
            httpRequest.setHeader(key, headers.getValue(key));
        }
        
        return httpRequest;
    }

    private HttpPut applyPutHeaders(HttpPut httpRequest) {
        String[] keys = headers.getNames();
        final int len = headers.getCount();
        
        for (int i = 0; i < len; ++i) {
            String key = keys[i];
            httpRequest.setHeader(key, headers.getValue(key));
        }
        
        return httpRequest;
    }
    
    /**
     * Posts one file as a BROWSER_COMPATIBLE multipart body. params supplies the file path as
     * file_path and the form field name as key. It sends only progress kinds 0 and 4 and makes no
     * ResponseChecker test, so any reply with a body is delivered as kind 0.
     */
    public void uploadFile() throws IOException {
        notifyProgress(requestId, null, 0);
        
        String filePath = (String) params.get("file_path");
        String key = (String) params.get("key");
        File file = new File(filePath);

        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(this.url);
        if (headers != null) {
            httppost = applyPostHeaders(httppost);
        }

        FileBody fileBody = new FileBody(file);
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntity.addPart(key, fileBody);
        httppost.setEntity(multipartEntity);

        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            InputStream instream = entity.getContent();
            notifyProgress(requestId, null, 4);
            handleStream(instream);
        }

        // abort runs after the listener returns and shuts the connection, so the stream has to be
        // consumed inside onMessage.
        httppost.abort();

        if (entity != null) {
            // the listener has the content, so only the status is logged
            Log.i("RESPONSE", String.valueOf(response.getStatusLine()));
        }
    }

    /**
     * Sends params' body as the raw POST entity; a value that is not a StringBuilder throws
     * ClassCastException, which run reports as kind 2. With a RequestConfig the text is encoded
     * with its charset entry, otherwise with StringEntity's library default.
     */
    public void postBody() throws IOException {
        notifyProgress(requestId, null, 0);
        HttpPost httpRequest = new HttpPost(this.url);
        HttpClient client = new DefaultHttpClient();
        if (headers != null) {
            httpRequest = applyPostHeaders(httpRequest);
        }
        StringBuilder postBody = (StringBuilder) this.params.get("body");
        if (headers != null) {
            httpRequest.setEntity(new StringEntity(postBody.toString(), headers.getValue("charset")));
        } else {
            httpRequest.setEntity(new StringEntity(postBody.toString()));
        }
        HttpResponse response = client.execute(httpRequest);

        // A non-zero code is sent to the result listener as kind 1 with the code as errorMessage,
        // and the response body is left unread; the GET, DELETE, POST and PUT handlers follow the
        // same rule.
        int errorCode = ResponseChecker.getErrorCode(response);

        if (errorCode != 0) {
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = Integer.toString(errorCode);
            msg.kind = 1;
            resultListener.onMessage(msg);
            return;
        }

        HttpEntity entity = response.getEntity();

        notifyProgress(requestId, null, 4);

        if (entity != null) {
            InputStream instream = entity.getContent();
            handleStream(instream);
        }
    }

    /**
     * Follows the same flow as getRequest but with an HTTP DELETE, and it sends no entity.
     */
    public void deleteRequest() throws IOException {
        notifyProgress(requestId, null, 0);

        HttpDelete httpRequest = new HttpDelete(this.url);

        HttpClient client = new DefaultHttpClient();
        if (headers != null) {
            httpRequest = applyDeleteHeaders(httpRequest);
        }

        HttpResponse response = client.execute(httpRequest);

        int errorCode = ResponseChecker.getErrorCode(response);

        if (errorCode != 0) {
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = Integer.toString(errorCode);
            msg.kind = 1;
            resultListener.onMessage(msg);
            return;
        }

        HttpEntity entity = response.getEntity();

        notifyProgress(requestId, null, 4);

        if (entity != null) {
            InputStream instream = entity.getContent();
            handleStream(instream);
        }
    }

    /**
     * Sends an HTTP GET with the configured headers, checks the status with ResponseChecker and
     * passes the body stream on.
     */
    public void getRequest() throws IOException {
        notifyProgress(requestId, null, 0);

        HttpGet httpRequest = new HttpGet(this.url);

        HttpClient client = new DefaultHttpClient();
        if (headers != null) {
            httpRequest = applyGetHeaders(httpRequest);
        }
        
        HttpResponse response = client.execute(httpRequest);

        int errorCode = ResponseChecker.getErrorCode(response);

        if (errorCode != 0) {
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = Integer.toString(errorCode);
            msg.kind = 1;
            resultListener.onMessage(msg);
            return;
        }

        HttpEntity entity = response.getEntity();

        notifyProgress(requestId, null, 4);

        if (entity != null) {
            InputStream instream = entity.getContent();
            handleStream(instream);
        }
    }

    /**
     * Sends every params entry as a form field using each value's toString, so a null value throws
     * NullPointerException, which run reports as kind 2.
     */
    public void postUrlEncoded() throws IOException {
        notifyProgress(requestId, null, 0);
        
        HttpPost httpRequest = new HttpPost(this.url);

        HttpClient client = new DefaultHttpClient();
        if (headers != null) {
            httpRequest = applyPostHeaders(httpRequest);
        }
        
        List pairs = new ArrayList();
        int len = this.params.size();
        String[] keys = new String[len];
        this.params.keySet().toArray(keys);
        for (int i = 0; i < len; i++) {
            pairs.add(new BasicNameValuePair(keys[i], this.params.get(keys[i]).toString()));
        }

        if (headers != null) {
            // The charset entry of the RequestConfig encodes the form; without a RequestConfig the
            // library default is used.
            httpRequest.setEntity(new UrlEncodedFormEntity(pairs, headers.getValue("charset")));
        } else {
            httpRequest.setEntity(new UrlEncodedFormEntity(pairs));
        }
        HttpResponse response = client.execute(httpRequest);

        int errorCode = ResponseChecker.getErrorCode(response);

        if (errorCode != 0) {
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = Integer.toString(errorCode);
            msg.kind = 1;
            resultListener.onMessage(msg);
            return;
        }

        HttpEntity entity = response.getEntity();

        notifyProgress(requestId, null, 4);

        if (entity != null) {
            InputStream instream = entity.getContent();
            // This local array shadows the RequestConfig field, so from here on headers means the
            // response headers.
            Header[] headers = response.getAllHeaders();
            handleStreamWithHeaders(instream, headers);
        }
    }


    /**
     * Values are cast to String here, so a non-String value throws ClassCastException. The form is
     * always encoded with the library default charset because the RequestConfig charset is not
     * read.
     */
    public void putRequest() throws IOException {
        notifyProgress(requestId, null, 0);

        HttpPut httpRequest = new HttpPut(this.url);

        HttpClient client = new DefaultHttpClient();
        if (headers != null) {
            httpRequest = applyPutHeaders(httpRequest);
        }
        
        List pairs = new ArrayList();
        int len = this.params.size();
        String[] keys = new String[len];
        this.params.keySet().toArray(keys);
        for (int i = 0; i < len; i++) {
            pairs.add(new BasicNameValuePair(keys[i], (String) this.params.get(keys[i])));
        }

        httpRequest.setEntity(new UrlEncodedFormEntity(pairs));
        HttpResponse response = client.execute(httpRequest);

        int errorCode = ResponseChecker.getErrorCode(response);

        if (errorCode != 0) {
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = Integer.toString(errorCode);
            msg.kind = 1;
            resultListener.onMessage(msg);
            return;
        }

        HttpEntity entity = response.getEntity();

        notifyProgress(requestId, null, 4);

        if (entity != null) {
            InputStream instream = entity.getContent();
            handleStream(instream);
        }
    }

    /**
     * Calls the result listener synchronously on the worker thread with the stream as a kind 0
     * payload. Callers may abort the connection after this returns, as uploadFile does, so the
     * listener should read the stream inside onMessage.
     */
    public void handleStream(final InputStream instream) {
        System.out.println("messageHandling start is=" + instream);
        TaskEvent msg = new TaskEvent();
        msg.slot = slot;
        msg.requestId = requestId;
        msg.payload = instream;
        msg.kind = 0;
        resultListener.onMessage(msg);
        System.out.println("messageHandling end ");
    }

    /**
     * Works like handleStream but also attaches the response Header array; postUrlEncoded is the
     * only caller.
     */
    public void handleStreamWithHeaders(final InputStream instream, final Header[] headers) {
        TaskEvent msg = new TaskEvent();
        msg.slot = slot;
        msg.requestId = requestId;
        msg.payload = instream;
        msg.headers = headers;
        msg.kind = 0;
        resultListener.onMessage(msg);
    }

    public void setResultListener(EventListener listener) {
        this.resultListener = listener;
    }

    /**
     * Package-private, so tasks are created through TaskManager.enqueue; the slot and result
     * listener are set later by TaskManager.startTask.
     */
    HttpTask(String url, RequestMethod method, HashMap params, int requestId, RequestConfig headers) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.requestId = requestId;
        this.headers = headers;
    }

    @Override
    public void run() {
        try {
            // A null method throws NullPointerException at the switch, and the final catch reports
            // it as kind 2.
            switch (method) {
                case GET:
                    this.getRequest();
                    break;
                case POST:
                    this.postUrlEncoded();
                    break;
                case FILE_UPLOAD:
                    this.uploadFile();
                    break;
                case PUT:
                    this.putRequest();
                    break;
                case DELETE:
                    this.deleteRequest();
                    break;
                case CUSTOM_BODY:
                    this.postBody();
                    break;
                case MULTI_UPLOAD:
                    this.multiUpload();
                    break;
                case FILE_DOWNLOAD:
                    this.downloadFile();
                    break;
                case FILE_DOWNLOAD_POST:
                    this.postAndReadResponse();
                    break;
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            System.out.println("UnsupportedEncodingException ");
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = e.getMessage();
            msg.kind = 2;
            resultListener.onMessage(msg);
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            System.out.println("ClientProtocolException ");
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = e.getMessage();
            msg.kind = 2;
            resultListener.onMessage(msg);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("IOException ");
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = e.getMessage();
            msg.kind = 2;
            resultListener.onMessage(msg);
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("Exception ");
            TaskEvent msg = new TaskEvent();
            msg.slot = slot;
            msg.requestId = requestId;
            msg.payload = null;
            msg.errorMessage = e.getMessage();
            msg.kind = 2;
            resultListener.onMessage(msg);
            e.printStackTrace();
        }
    }

    /**
     * Called by TaskManager.startTask before the thread starts.
     */
    public void setSlot(int slot) {
        this.slot = slot;
    }
}
