/*
 * Shows the optional ProgressBar when a page starts loading and hides it when the page finishes.
 * If no bar has been set, both callbacks only run the base behaviour. The Activity and Context
 * fields are protected so subclasses can use them.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 웹뷰 공통 클라이언트: 페이지 로딩 중 진행 막대를 보인다.
 */
public class MainWebViewClient extends WebViewClient {

    protected final Activity activity;
    protected final Context context;
    private ProgressBar progressBar;

    public MainWebViewClient(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The base call runs first and the bar is updated after it. A null bar is skipped because
        // setProgressBar may never be called.
        super.onPageStarted(view, url, favicon);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
