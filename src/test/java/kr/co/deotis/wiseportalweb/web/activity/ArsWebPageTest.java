/*
 * Robolectric tests drive WebViewActivity through an Intent carrying accessURL, httpMethod and
 * execute_type, then reach the ArsWebView that the activity places first in its content view. Each
 * test calls open() for a fresh activity and then exercises one path: the JavaScript bridge
 * registered as "WebViewHandler", the chrome client's file chooser, the web view client's SSL
 * error handling, or the download listener. Bridge calls and broadcasts do their work on the main
 * looper, so the tests idle that looper before they check started intents, loaded URLs or toasts.
 */
package kr.co.deotis.wiseportalweb.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import app.talrotix.web.ArsWebView;
import app.talrotix.web.WebViewBridge;

/** The ARS web page as PushNotifier opens it. */
@RunWith(RobolectricTestRunner.class)
public class ArsWebPageTest {

    /**
     * Loopback HTTPS page that every test loads; the bridge and download URLs below use the same
     * host and port, and the first test checks that this is the last URL the shadow web view
     * recorded.
     */
    private static final String PAGE = "https://127.0.0.1:19443/ars/menu.do?site=KIDS&step=1";

    /**
     * setup() runs create, start and resume, so the page is loaded and the activity is in the
     * foreground before the test touches it; each call builds a new activity, so tests never share
     * a web view.
     */
    private WebViewActivity open() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("accessURL", PAGE).putExtra("httpMethod", "GET").putExtra("execute_type", "11");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Relies on the activity having made the ArsWebView the first child of android.R.id.content;
     * if another view came first, the cast would throw ClassCastException.
     */
    private static ArsWebView webView(WebViewActivity activity) {
        return (ArsWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void bridgeStartsAppOpensBrowserAndClosesPage() {
        WebViewActivity activity = open();
        ArsWebView webView = webView(activity);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        assertTrue(WebViewActivity.isForeground);

        // The bridge is looked up by the name it was registered under, which is the object the
        // page's script calls.
        WebViewBridge bridge = (WebViewBridge) shadowWebView.getJavascriptInterface("WebViewHandler");
        bridge.executeApplication("kidsars", "open", "menu=1", false);
        // The bridge posts its work, so the looper must be idled before the started intent and the
        // callback URL exist.
        shadowOf(Looper.getMainLooper()).idle();
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("kidsars://open?menu=1", app.getDataString());
        assertEquals("javascript:executeApplicationCallback('true')", shadowWebView.getLastLoadedUrl());
        // Launching another app leaves the page open; on this path the activity finishes only
        // after closeWebARS.
        assertFalse(activity.isFinishing());

        bridge.executeBrowser("https://127.0.0.1:19443/ars/guide.html", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://127.0.0.1:19443/ars/guide.html", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("javascript:executeBrowserCallback('true')", shadowWebView.getLastLoadedUrl());

        bridge.closeWebARS();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserAsksCameraThenOffersCaptureInTheChooser() {
        WebViewActivity activity = open();
        ArsWebView webView = webView(activity);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        // Returning true keeps the file callback. Because CAMERA is not yet granted, the chooser
        // first asks for it with request code 1003 and holds off opening the picker.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, params));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1003, asked.requestCode);
        assertEquals("[android.permission.CAMERA]", java.util.Arrays.toString(asked.requestedPermissions));

        // Answering with the same code 1003 resumes the pending chooser, and the chooser is
        // started for a result under that same code so the picked file can be routed back.
        activity.onRequestPermissionsResult(1003, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The capture intent is put in EXTRA_INITIAL_INTENTS so the camera is offered next to the
        // picker; its output Uri must use the app's FileProvider authority.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("com.mw.Android_KidsLove2.talrotix.fileprovider",
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // (the picked file goes back through FileChooserParams.parseResult, which needs the WebView provider)
    }

    @Test
    public void sslErrorAsksTheUser() {
        WebViewActivity activity = open();
        ArsWebView webView = webView(activity);
        final List<String> answers = new ArrayList<>();
        // Records which handler method the dialog's buttons call, so the test can tell cancel from
        // proceed.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // SSL_UNTRUSTED is the error type the expected message describes; the certificate dates
        // are left null because the dialog text depends only on the error type.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=ars", "CN=unknown", (java.util.Date) null, (java.util.Date) null), PAGE);

        // webViewClient is read as a field of ArsWebView, which lets the test call the callback
        // without a real TLS failure.
        webView.webViewClient.onReceivedSslError(webView, handler, error);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("보안 인증서 오류", shadowOf(dialog).getTitle().toString());
        assertEquals("이 사이트의 보안 인증서에 문제가 있습니다. 신뢰할 수 없는 기관의 인증서입니다. 계속 진행하시겠습니까?",
                shadowOf(dialog).getMessage().toString());
        // The negative button must map to handler.cancel(); answers then holds exactly one entry,
        // so proceed is never called on this path.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel]", answers.toString());
    }

    @Test
    public void downloadGoesToDownloadManager() {
        WebViewActivity activity = open();
        ArsWebView webView = webView(activity);

        // The expected destination ends in guide.pdf, the file name given in the
        // Content-Disposition argument.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://127.0.0.1:19443/ars/files/guide.pdf", "ArsTest",
                "attachment; filename=\"guide.pdf\"", "application/pdf", 1024);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Exactly one request is expected in the shadow manager, so one onDownloadStart call
        // enqueues one download.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertNotNull(request);
        assertEquals("https://127.0.0.1:19443/ars/files/guide.pdf", shadowOf(request).getUri().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/guide.pdf"));

        // The completion broadcast is limited to the app's package; the activity's receiver turns
        // it into a toast naming the file once the looper is idled.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("다운로드 완료: guide.pdf", ShadowToast.getTextOfLatestToast());
    }
}
