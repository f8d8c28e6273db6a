/*
 * Decides which navigations stay inside the WebView and hands the rest to other apps, and asks the
 * user how to treat TLS certificate errors. Both shouldOverrideUrlLoading variants funnel into
 * handleExternalUrl: http and https links load in place, empty urls are swallowed, and other
 * schemes are parsed as intent uris and started in a new task. Certificate errors open a dialog
 * whose buttons settle the pending handler through SslProceedListener or SslCancelListener.
 */
package app.talrotix.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

import res.ResourceIds;

public final class UrlWebViewClient extends WebViewClient {

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppLog.log(Log.DEBUG, null, "shouldOverrideUrlLoading1 url:" + url);
        return handleExternalUrl(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        AppLog.log(Log.DEBUG, null, "shouldOverrideUrlLoading2 url:" + request.getUrl().toString());
        return handleExternalUrl(view, request.getUrl().toString());
    }

    public static boolean handleExternalUrl(WebView view, String url) {
        // Returning true cancels the load, so an empty url goes nowhere.
        if (TextUtils.isEmpty(url)) {
            AppLog.log(Log.DEBUG, null, "url is empty");
            return true;
        }
        // The prefix test matches http and https, and also any other scheme that begins with those
        // letters.
        if (url.startsWith("http")) {
            AppLog.log(Log.DEBUG, null, "url is http");
            return false;
        }

        Intent intent = null;
        try {
            // Accepts both "intent:" uris and plain custom schemes; a uri such as "tel:123"
            // becomes a VIEW intent carrying that data.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ISE) {
            AppLog.log(Log.WARN, null, "Bad URI " + url + ": " + ISE.getMessage());
            // Returning false on a bad uri lets the WebView try to load it itself.
            return false;
        }

        // BROWSABLE limits matches to activities that accept links from browsers, and clearing the
        // component stops the page from naming a specific target.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        Intent fallbackIntent = intent.getSelector();
        // The selector is resolved in place of the main intent when present, so it gets the same
        // limits.
        if (fallbackIntent != null) {
            // Make sure to always add the BROWSABLE category
            fallbackIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            fallbackIntent.setComponent(null);
        }

        // Tags the intent with this app's package so a receiving browser can reuse one window for
        // links from it.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets startActivity work even when the view's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            view.getContext().startActivity(intent);
        } catch (Exception ex) {
            // The method still returns true below, so an unhandled scheme never reaches the
            // WebView as a load.
            AppLog.log(Log.WARN, null, "No application can handle " + url);
        }

        return true;
    }

    @Override
    public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Returning false passes every key event on to the WebView.
        return false;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        AppLog.log(Log.DEBUG, null, "onPageStarted url:" + url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {

    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        AppLog.log(Log.DEBUG, null, "doUpdateVisitedHistory url:" + url + ", isReload:" + isReload);
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        AppLog.log(Log.ERROR, null, "onReceivedSslError");
        Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message is the base text, plus a reason for the four listed primary errors only,
        // plus a suffix. Other error codes get base and suffix with no reason.
        String message = context.getString(ResourceIds.sslErrorMessage);
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                message += context.getString(ResourceIds.sslNotYetValid);
                break;
            case SslError.SSL_EXPIRED:
                message += context.getString(ResourceIds.sslExpired);
                break;
            case SslError.SSL_IDMISMATCH:
                message += context.getString(ResourceIds.sslIdMismatch);
                break;
            case SslError.SSL_UNTRUSTED:
                message += context.getString(ResourceIds.sslUntrusted);
                break;
            default:
                break;
        }
        message += context.getString(ResourceIds.sslErrorSuffix);

        builder.setTitle(context.getString(ResourceIds.sslErrorTitle));
        builder.setMessage(message);
        // The handler must end in proceed or cancel; the two buttons route to one each.
        builder.setPositiveButton(context.getString(ResourceIds.sslProceed), new SslProceedListener(handler));
        builder.setNegativeButton(context.getString(ResourceIds.sslCancel), new SslCancelListener(handler));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
