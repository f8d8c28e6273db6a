/*
 * Records each WebView download in the shared ArsWebView.downloadInfo, then either starts it at
 * once or waits for a storage-permission result.
 */
package app.talrotix.web;

import android.Manifest;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import androidx.core.app.ActivityCompat;

/**
 * 다운로드 정보를 담고 DownloadManager 로 내려받는다. (Android 10 미만은 저장소 권한을 먼저 요청한다.)
 */
public final class ArsDownloadListener implements DownloadListener {

    public final ArsWebView webView;

    public ArsDownloadListener(ArsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        info.mimeType = mimetype;
        info.contentDisposition = contentDisposition == null ? "" : contentDisposition;
        info.userAgent = userAgent;
        info.fileName = ArsWebView.getUniqueFileName(webView, URLUtil.guessFileName(url, contentDisposition, mimetype));
        // Stored before the permission check so the download can still be found after the request
        // returns; a second download before startDownload replaces it.
        webView.downloadInfo = info;

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Below Android 10 with storage permission missing, only the request is made and
        // startDownload is not called here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtil.hasAllPermissions(webView.activity, storage)) {
            ActivityCompat.requestPermissions(webView.activity, storage, ArsWebView.REQUEST_STORAGE);
            return;
        }
        webView.startDownload();
    }
}
