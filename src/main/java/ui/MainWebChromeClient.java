/*
 * Connects WebView events to the hosting Activity. Page progress drives an optional ProgressBar,
 * file inputs open a picker through startActivityForResult, and location prompts are answered
 * immediately. At most one picker callback is held at a time.
 */
package ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 웹뷰 공통 크롬 클라이언트: 진행 막대, 파일 선택(요청 999, 결과는 액티비티가 getFileCallback 으로 넘긴다), 위치 권한.
 */
public class MainWebChromeClient extends WebChromeClient {

    private final Activity activity;
    private ProgressBar progressBar;
    private ValueCallback<Uri[]> fileCallback;

    public MainWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /** 대기 중인 파일 선택 콜백을 넘긴다 (한 번만 쓸 수 있으므로 넘긴 뒤 비운다). */
    public ValueCallback<Uri[]> getFileCallback() {
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        return callback;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // The bar stays visible below 100 and hides at 100. For example, 60 shows it at 60,
            // and 100 hides it.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A callback still pending from an earlier picker is answered with null first, so that
        // page's request ends as cancelled instead of being dropped.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = filePathCallback;
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), 999);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the callback is cleared and false reports that no
            // chooser was shown.
            fileCallback = null;
            return false;
        }
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants the origin access for this prompt only; the false argument tells WebView not to
        // remember the grant.
        callback.invoke(origin, true, false);
    }
}
