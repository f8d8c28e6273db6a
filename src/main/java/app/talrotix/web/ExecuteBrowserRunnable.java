/*
 * Opens a url in an outside app, normally a browser, as a new task. When closeWebView is false,
 * the page is told the outcome through executeBrowserCallback('true' or 'false'); otherwise a
 * successful start finishes the activity and removes its task. A failure with closeWebView set is
 * only logged.
 */
package app.talrotix.web;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class ExecuteBrowserRunnable implements Runnable {

    public final WebViewBridge bridge;
    public final String url;
    public final boolean closeWebView;

    public ExecuteBrowserRunnable(WebViewBridge bridge, String url, boolean closeWebView) {
        this.bridge = bridge;
        this.url = url;
        this.closeWebView = closeWebView;
    }

    @Override
    public final void run() {
        // The url is parsed as given, so a relative or scheme-less string may find no activity and
        // take the failure branch.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            bridge.context.startActivity(intent);
            if (closeWebView) {
                if (bridge.activity != null) {
                    bridge.activity.finishAndRemoveTask();
                }
            } else {
                bridge.webView.loadUrl("javascript:executeBrowserCallback('true')");
            }
        } catch (Exception e) {
            if (!closeWebView) {
                bridge.webView.loadUrl("javascript:executeBrowserCallback('false')");
            }
            AppLog.log(Log.ERROR, null, e.getMessage());
        }
    }
}
