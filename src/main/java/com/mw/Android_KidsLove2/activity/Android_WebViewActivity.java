/*
 * Shows the page at the launching intent's "url" string extra in a WebView with a progress bar,
 * and closes as soon as that page tries to navigate anywhere else. The WebView sits in a public
 * static field so other code can reach the live page. onDestroy clears that field only while it
 * still points at this activity's own view, then destroys the view.
 */
package com.mw.Android_KidsLove2.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;

public class Android_WebViewActivity extends MActivity {
    public static WebView webView;
    ProgressBar progressBar;

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.menu04);
        webView = findViewById(R.id.web2);
        progressBar = findViewById(R.id.web_progress2);
        webView.setWebChromeClient(new ui.MainWebChromeClient(this) {
            public void onProgressChanged(WebView webView, int progress) {
                // The bar stays visible while loading is below 100 and is hidden only at exactly
                // 100; setProgress still runs in both cases.
                if (progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.setProgress(progress);
            }
        });
        // The launching intent must carry extras with a "url" string, because getExtras() is
        // dereferenced directly.
        String url = getIntent().getExtras().getString("url");
        webView.loadUrl(url);
        // Set after loadUrl but before any redirect is reported, so every navigation request that
        // follows goes through UrlOverrideClient.
        webView.setWebViewClient(new UrlOverrideClient());
        webView.getSettings().setJavaScriptEnabled(true);

    }

    public void onDestroy() {
        WebView own = findViewById(R.id.web2);
        // If another instance has since replaced the static field, the field is left alone and
        // only this activity's own view is destroyed.
        if (webView == own) {
            webView = null;
        }
        if (own != null) {
            own.destroy();
        }
        super.onDestroy();
    }

    public class UrlOverrideClient extends WebViewClient {

        /**
         * Returning true means the WebView never loads the requested URL; the URL is logged and
         * the whole activity finishes instead.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("TAG", "url==================>" + url);
            finish();
            return true;
        }
    }
}
