/*
 * Downloads one URL into a Download folder, then opens the file through a FileProvider URI with an
 * ACTION_VIEW intent while a horizontal progress dialog is shown. AsyncTask drives the flow:
 * onPreExecute creates the dialog on the UI thread, doInBackground hands the params to
 * downloadFile, and onPostExecute passes the result code to showResult. showResult dismisses the
 * dialog and shows a toast for codes 1 and 2. The dialog field is shared across these callbacks,
 * so the task must be started through execute for onPreExecute to run first.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask  extends AsyncTask<String, Integer, Integer> {

    /**
     * Null until onPreExecute runs.
     */
    ProgressDialog progressDialog;
    /**
     * activity is used for the dialog, the toasts and startActivity; context is used only for the
     * FileProvider URI.
     */
    Activity activity;
    Context context;

    public FileDownloadTask(Activity activity,Context mContext) {
        this.activity = activity;
        this.context = mContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Downloading file..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog stays until showResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        return downloadFile(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * @param params 다운로드 받기위해 사용될 추가 파라미터
     *               [0] : 다운로드 URL
     *               [1] : 파일 MIME Type
     *               [2] : 파일 이름
     *               [3] : 파일 다운로드위치중 SD카드 PATH
     * @return 다운로드 결과
     * 정상 : 0
     * 연결할 앱 없음 : 1
     * 그 외 에러 : 2
     */
    protected Integer downloadFile(String... params) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(params[0]);

            URLConnection urlConnection = url.openConnection();
            // A 30-second connect timeout; no read timeout is set.
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.connect();

            //sd카드 설치 여부 및 경로 설정
            String root = "";
            // With external storage mounted, the folder goes under the caller's path params[3];
            // otherwise it goes under the data directory.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                root = params[3];
            } else {
                root = Environment.getDataDirectory().getAbsolutePath();
            }

            // URLConnection reports −1 when the server sends no length.
            int lengthOfFile = urlConnection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file : " + lengthOfFile);

            String fileName = params[2];
            File file = new File(root + "/Download");
            // The name is checked before the folder exists, because canonical paths resolve even
            // for missing directories. A rejected name throws IOException, which becomes result 2.
            File destFile = resolveInDirectory(file, fileName);
            if(file.exists() == false){
                // mkdir creates only the last path level.
                file.mkdir();
                Log.d(this.getClass().getName(), "file mkdir");
            }

            // Bytes are read from a fresh url.openStream(), not from the connection opened above.
            inputStream = new BufferedInputStream(url.openStream());
            Log.d("ANDRO_ASYNC", "Lenght of file : " + file.getAbsolutePath());
            outputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[4000];
            long total = 0;
            int count;

            while((count = inputStream.read(buffer)) != -1){
                total += count;
                // Percent is bytes so far times 100 over the total: 2000 of 8000 gives 25.
                progressDialog.setProgress((int)(total * 100 / lengthOfFile));
                outputStream.write(buffer, 0, count);
            }

            outputStream.flush();
            // The finally block closes both streams again; under the Closeable contract a second
            // close has no effect.
            outputStream.close();
            inputStream.close();


            //다운로드를 받은 파일 Open하기
            Log.d("ANDRO_ASYNC", "Lenght of file : " + destFile.getAbsolutePath());
            //author는 AndroidManifest.xml에 등록한 providor name


            //type ex) Application/txt , text/csv

            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", destFile);


            // The viewer receives the MIME type params[1] and read permission on the provider URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, params[1]);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("TAG",e.getMessage(), e);
            e.printStackTrace();
            return 1;
        } catch (Exception e) {
            Log.e("TAG",e.toString());
            e.printStackTrace();
            return 2;
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException ignored) {
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
        }
        // 0 is reached only after startActivity returns normally.
        return 0;
    }

    /**
     * Accepts a name only if its canonical path lies strictly inside dir, so "../x.pdf" is
     * rejected with IOException.
     */
    private static File resolveInDirectory(File dir, String fileName) throws IOException {
        File target = new File(dir, fileName);
        String dirPath = dir.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(dirPath + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    /**
     * Result 0 dismisses the dialog without a toast.
     */
    protected void showResult(Integer param) {
        super.onPostExecute(param);
        progressDialog.dismiss();
        if (param == 1) {
            Toast.makeText(activity, "연결할 수 있는 앱 또는 뷰어가 없습니다.", Toast.LENGTH_SHORT).show();
        } else if (param == 2) {
            Toast.makeText(activity, "파일 다운로드를 실패하였습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is taken as a percentage.
        progressDialog.setProgress(values[0]);
    }
}
