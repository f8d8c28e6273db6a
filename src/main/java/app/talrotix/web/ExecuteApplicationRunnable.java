/*
 * Opens another app from a page request by turning the scheme, host and params into a VIEW intent,
 * started as a new task. When closeWebView is false, the page learns the outcome through
 * executeApplicationCallback('true' or 'false'); otherwise the activity is finished after a
 * successful start.
 */
package app.talrotix.web;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class ExecuteApplicationRunnable implements Runnable {

    public final WebViewBridge bridge;
    public final String scheme;
    public final String host;
    public final String params;
    public final boolean closeWebView;

    public ExecuteApplicationRunnable(WebViewBridge bridge, String scheme, String host, String params, boolean closeWebView) {
        this.bridge = bridge;
        this.scheme = scheme;
        this.host = host;
        this.params = params;
        this.closeWebView = closeWebView;
    }

    @Override
    public final void run() {
        String url = scheme + "://" + host + "?" + params;
        AppLog.log(Log.DEBUG, null, "url:" + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            bridge.context.startActivity(intent);
            if (closeWebView) {
                if (bridge.activity != null) {
                    // finish() closes the activity but, unlike the close and browser paths, leaves
                    // the task in recents.
                    bridge.activity.finish();
                }
            } else {
                bridge.webView.loadUrl("javascript:executeApplicationCallback('true')");
            }
        } catch (Exception e) {
            // On failure with closeWebView set, nothing is reported to the page and the activity
            // stays open.
            if (!closeWebView) {
                bridge.webView.loadUrl("javascript:executeApplicationCallback('false')");
            }

            AppLog.logError(e);
        }
    }
}
