/*
 * Hosts an ArsWebView that loads the accessURL from the starting intent, from later intents and
 * from the ACTION_UPDATE_WEBVIEW broadcast, sending it as POST or GET according to the httpMethod
 * extra. It records whether it is in the foreground, applies the configured portrait lock and
 * back-button behaviour, and forwards file-chooser and permission results to the web view.
 */
package kr.co.deotis.wiseportalweb.web.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;

import app.ars.ApiUtil;
import app.ars.ConfigManager;
import app.talrotix.web.AppLog;
import app.talrotix.web.ArsWebView;

/**
 * ARS 푸시로 여는 웹 화면. accessURL 을 ArsWebView 에 띄운다.
 */
public class WebViewActivity extends AppCompatActivity {

    /** ARS 화면이 앞에 보이는 중인지. PushNotifier 가 읽는다. */
    public static boolean isForeground = false;

    private ArsWebView webView;

    /**
     * Lets another component change the loaded page while the screen is open, using the same
     * extras as the intent.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAccessUrl(intent.getStringExtra("accessURL"), intent.getStringExtra("httpMethod"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is fixed before the content view is set, and only when the config asks for
        // it.
        if (ConfigManager.getInstance().isFixRotate(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        webView = new ArsWebView(this);
        setContentView(webView);
        ApiUtil.registerReceiver(this, updateReceiver, new IntentFilter("ACTION_UPDATE_WEBVIEW"));
        loadAccessUrl(getIntent().getStringExtra("accessURL"), getIntent().getStringExtra("httpMethod"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in line with the page now shown.
        setIntent(intent);
        loadAccessUrl(intent.getStringExtra("accessURL"), intent.getStringExtra("httpMethod"));
    }

    /**
     * POST 이면 쿼리를 본문으로 보낸다.
     */
    private void loadAccessUrl(String url, String httpMethod) {
        // The log line is written before the check, so empty URLs are logged too.
        AppLog.log(Log.DEBUG, null, "accessURL:" + url + ", httpMethod:" + httpMethod);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if ("POST".equalsIgnoreCase(httpMethod)) {
            Uri uri = Uri.parse(url);
            String query = uri.getEncodedQuery();
            // The query stays in its encoded form and moves into the body: "page?a=1&b=2" posts
            // "a=1&b=2" to "page". A URL with no query posts an empty body.
            String base = uri.buildUpon().encodedQuery(null).build().toString();
            webView.postUrl(base, (query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
        } else {
            // Any method other than POST, including null, loads with GET.
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        try {
            // The update receiver is removed first, so an exception from the download receiver
            // cannot leave it registered.
            unregisterReceiver(updateReceiver);
            unregisterReceiver(webView.downloadReceiver);
        } catch (IllegalArgumentException e) {
            // 다운로드 완료 리시버는 등록되지 않았거나 이미 해제됨
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Web history is walked back first. At its start, back closes the screen only when the
        // config enables it; otherwise it does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (ConfigManager.getInstance().isBackButtonEnable(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the web view, whatever its request code.
        webView.onFileChooserResult(resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
