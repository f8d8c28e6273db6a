/*
 * Exposes three page-callable actions: closing the screen, launching another app and opening a
 * browser. JavascriptInterface methods run on a WebView background thread, so each method logs its
 * arguments and posts a runnable to a Handler bound to the looper of the thread that built the
 * bridge, where the activity and view can be touched. The runnables read the context, activity and
 * webView fields set here.
 */
package app.talrotix.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

public final class WebViewBridge {

    /**
     * Created with the constructing thread's looper, which is why the bridge must be built on the
     * UI thread, as ArsWebView's constructor does.
     */
    public final Handler handler = new Handler();
    public final Context context;
    public Activity activity = null;
    public ArsWebView webView = null;

    public WebViewBridge(Context context, ArsWebView webView) {
        this.context = context;
        // The cast requires an Activity context, matching ArsWebView's own cast.
        this.activity = (Activity) context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void closeWebARS() {
        AppLog.log(Log.DEBUG, null, "closeWebARS:");
        handler.post(new CloseTaskRunnable(this));
    }

    @JavascriptInterface
    public void executeApplication(String scheme, String host, String params, boolean closeWvData) {
        AppLog.log(Log.DEBUG, null, "scheme:" + scheme);
        AppLog.log(Log.DEBUG, null, "host:" + host);
        AppLog.log(Log.DEBUG, null, "params:" + params);
        AppLog.log(Log.DEBUG, null, "closeWv:" + closeWvData);
        handler.post(new ExecuteApplicationRunnable(this, scheme, host, params, closeWvData));
    }

    @JavascriptInterface
    public void executeBrowser(String url, boolean closeWvData) {
        AppLog.log(Log.DEBUG, null, "url:" + url);
        AppLog.log(Log.DEBUG, null, "closeWv:" + closeWvData);
        handler.post(new ExecuteBrowserRunnable(this, url, closeWvData));
    }
}
