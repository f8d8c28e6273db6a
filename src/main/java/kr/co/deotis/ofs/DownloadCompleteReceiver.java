/*
 * When a download-complete broadcast arrives for an ArsWebView, shows a toast naming the file and
 * then unregisters itself from the web view's activity.
 */
package kr.co.deotis.ofs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mw.Android_KidsLove2.R;

import app.talrotix.web.AppLog;
import app.talrotix.web.ArsWebView;

/**
 * ArsWebView 의 다운로드가 끝나면 파일명을 알리고 스스로 등록을 해제한다.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    private final ArsWebView webView;

    public DownloadCompleteReceiver(ArsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without download info, the toast shows an empty file name.
        String fileName = webView.downloadInfo != null ? webView.downloadInfo.fileName : "";
        Toast.makeText(context, context.getString(R.string.talrotix_download_complete, fileName), Toast.LENGTH_SHORT).show();
        try {
            // A failed unregister, such as one already done, is logged and ignored.
            webView.activity.unregisterReceiver(this);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
