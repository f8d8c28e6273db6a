/*
 * Hosts web content in a WebView subclass that sets up its own page client, chrome client,
 * JavaScript bridge and download listener, and then handles the device round trips a page needs:
 * file picking, camera, video or audio capture, geolocation, media-capture permissions and
 * downloads. The public fields hold pending state (file callback, geolocation callback and origin,
 * permission request, download details) that the result handlers here read back and clear.
 * onRequestPermissionsResult and onFileChooserResult are the entry points for results routed back
 * into the view, and they must receive the same request codes that started each request. Capture
 * intents write into an app-private "talrotix" folder exposed through a FileProvider, and the last
 * capture uri is kept so that a result with no data can still be reported.
 */
package app.talrotix.web;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.deotis.ofs.DownloadCompleteReceiver;
import res.ResourceIds;
import app.ars.ApiUtil;

public final class ArsWebView extends WebView {
    /**
     * Request codes shared by permission requests and activity results. onRequestPermissionsResult
     * switches on them, so each value must stay distinct; 1001 through 1009 are consecutive, so
     * none collide.
     */
    static final int REQUEST_CAMERA = 1001;
    static final int REQUEST_CAMCORDER = 1002;
    static final int RESULT_IMAGE = 1003;
    static final int RESULT_VIDEO = 1004;
    static final int RESULT_CAMERA = 1005;
    static final int REQUEST_GEOLOCATION = 1006;
    static final int REQUEST_STORAGE = 1007;
    static final int REQUEST_MEDIA_CAPTURE = 1008;
    /**
     * Only reached through the permission switch, where it is handled exactly like
     * REQUEST_MEDIA_CAPTURE.
     */
    private static final int REQUEST_INIT_FILE = 1009;
    /**
     * Set by casting the constructor's context, so the view must be built with an Activity context
     * or construction throws ClassCastException.
     */
    public Activity activity = null;
    /**
     * Raw callback for the page's pending file input. It is nulled after each delivery, so one
     * chooser request is answered at most once.
     */
    public ValueCallback fileCallback;
    public GeolocationPermissions.Callback geolocationCallback;
    public String geolocationOrigin = "";
    public PermissionRequest permissionRequest;
    /**
     * Overwritten by every capture or audio intent built. When several intents are built for one
     * chooser, it holds the uri of the last one.
     */
    public Uri cameraImageUri;
    public DownloadInfo downloadInfo;
    /**
     * Built with this view and registered in startDownload once a download is queued.
     */
    public final DownloadCompleteReceiver downloadReceiver = new DownloadCompleteReceiver(this);
    public final UrlWebViewClient webViewClient;

    public ArsWebView(Context context) {
        super(context);

        this.activity = (Activity) context;

        // MATCH_PARENT in both directions with weight 0, so the view fills a LinearLayout parent
        // without sharing space by weight.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        setLayoutParams(lp);
        webViewClient = new UrlWebViewClient();
        setWebViewClient(webViewClient);
        ArsWebChromeClient webChromeClient = new ArsWebChromeClient(this);
        setWebChromeClient(webChromeClient);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setDomStorageEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setAllowFileAccess(true);
        // The new user agent is the default string followed by a space, the client tag, a slash
        // and the library version, so the server can recognise requests from this client.
        String userAgent =  getSettings().getUserAgentString();
        getSettings().setUserAgentString(userAgent + " SMART_IVR_Client/" + ApiUtil.getLibVersion());
        AppLog.log(Log.DEBUG, null, "userAgent:" + getSettings().getUserAgentString());
        // Fixing text zoom at 100 stops the system font-size setting from rescaling page text.
        getSettings().setTextZoom(100);
        this.clearHistory();
        // Third-party cookies are accepted for this view only, so embedded content from other
        // hosts can keep its sessions.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        /**
         * Allows any JavaScript object to be exposed to JavaScript.
         */
        WebViewBridge webViewBridge = new WebViewBridge(context, this);
        // Page scripts reach the bridge's annotated methods under the global name WebViewHandler,
        // for example WebViewHandler.closeWebARS().
        addJavascriptInterface(webViewBridge, "WebViewHandler");

        setDownloadListener(new ArsDownloadListener(this));
    }

    /**
     * Static route to the private audio intent builder. Like that builder, it also overwrites
     * cameraImageUri.
     */
    public static Intent createAudioRecordIntent(ArsWebView webView) {
        return webView.getAudioRecordIntent();
    }

    /**
     * 파일명 중복으로 고유 파일명 생성
     *
     * @param url : 파일 url
     * @return : 고유 파일명
     */
    public static String getUniqueFileName(ArsWebView webView, String url) {
        // Takes the text after the last slash. A url with no slash is kept whole, because
        // lastIndexOf returns -1 and substring(0) returns everything; any query string stays part
        // of the name.
        int startIndex = url.lastIndexOf("/");
        String fileName = url.substring(startIndex + 1);

        // Splits at the last dot: "report.v2.pdf" gives base "report.v2" and extension ".pdf",
        // while "README" gives base "README" and an empty extension.
        int lastSepIndex = fileName.lastIndexOf(".");

        String fname = lastSepIndex < 0 ? fileName : fileName.substring(0, lastSepIndex);
        String ext = lastSepIndex < 0 ? "" : fileName.substring(lastSepIndex);

        File downloadLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The existence check uses the sanitized form of each candidate, while the method returns
        // the candidate itself.
        File f = new File(downloadLocation.getAbsolutePath(), FileNameUtil.toSafeFileName(fileName));

        int i = 1;

        // If "a.pdf" exists, the loop tries "a(1).pdf", then "a(2).pdf", and so on until a free
        // name is found. Each suffix is built from the original base, so names like "a(1)(1).pdf"
        // never appear.
        while (f.exists()) {

            fileName = fname + "(" + i + ")" + ext;
            f = new File(downloadLocation.getAbsolutePath(), FileNameUtil.toSafeFileName(fileName));
            i++;
        }

        return fileName;
    }

    /**
     * Builds a sound-recorder intent whose EXTRA_OUTPUT points at a new AUD_ file in the private
     * capture folder.
     */
    private Intent getAudioRecordIntent() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        File talroTixDir = new File(activity.getFilesDir(), "talrotix");
        if (!talroTixDir.exists()) {
            try {
                // mkdirs reports failure by returning false rather than throwing, so the catch
                // only covers exceptions such as SecurityException.
                talroTixDir.mkdirs();
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }

        String audioFileName = createMediaFileName("audio");
        File cameraImageFile = new File(talroTixDir, FileNameUtil.toSafeFileName(audioFileName));
        // The authority is the package name plus ".talrotix.fileprovider". getUriForFile throws
        // IllegalArgumentException unless a matching provider covering this folder is declared for
        // the app.
        cameraImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".talrotix.fileprovider", cameraImageFile);
        AppLog.log(Log.DEBUG, null, "cameraImageUri: " + cameraImageUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        return intent;
    }

    public static String createMediaFileName(String mediaType) {
        // Names carry second resolution, e.g. "IMG_" + yyyyMMdd_HHmmss + ".jpg", so two calls
        // within the same second produce the same name.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String fileName = "";

        // The image and video checks compare the constant first and are null-tolerant, but the
        // audio check calls mediaType.equals, so a null type throws NullPointerException. Any
        // other type yields an empty name.
        if ("image/*".equals(mediaType)) {
            fileName = "IMG_" + dateFormat.format(new Date()) + ".jpg";
        } else if ("video/*".equals(mediaType)) {
            fileName = "VID_" + dateFormat.format(new Date()) + ".mp4";
        } else if (mediaType.equals("audio")) {
            fileName = "AUD_" + dateFormat.format(new Date()) + ".m4a";
        }

        return fileName;
    }

    public Intent createCaptureIntent(String mediaType) {
        Intent intent = new Intent();
        if ("image/*".equals(mediaType)) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else if ("video/*".equals(mediaType)) {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        File talroTixDir = new File(activity.getFilesDir(), "talrotix");
        if (!talroTixDir.exists()) {
            try {
                talroTixDir.mkdirs();
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }

        String fileName = createMediaFileName(mediaType);
        File cameraImageFile = new File(talroTixDir, FileNameUtil.toSafeFileName(fileName));

        cameraImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".talrotix.fileprovider", cameraImageFile);
        AppLog.log(Log.DEBUG, null, "cameraImageUri: " + cameraImageUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        return intent;
    }

    /**
     * Opens a GET_CONTENT picker limited to mimeType. Any extra intents, such as capture intents,
     * are shown as further choices in the same chooser.
     */
    public Intent createChooserIntent(String mimeType, Intent... intents) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);

        Intent chooser = Intent.createChooser(intent, activity.getString(ResourceIds.fileChooserTitle));
        // Callers pass a literal null for the varargs, which arrives as a null array rather than
        // an array holding null, so this guard leaves out the extra.
        if (intents != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        }

        return chooser;
    }

    public void startDownload() {
        // Without stored download details, the method does nothing, not even the snackbar.
        if (downloadInfo != null) {
            /* Snack bar */
            String message = activity.getString(ResourceIds.downloadStarted);
            // LENGTH_INDEFINITE is immediately replaced by a 4000 ms duration, so the snackbar
            // shows for four seconds.
            Snackbar snackbar = Snackbar
                    .make(this, message, Snackbar.LENGTH_INDEFINITE)
                    .setDuration(4000);
            snackbar.show();

            /* download */
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadInfo.url));

            request.setMimeType(downloadInfo.mimeType);
            request.addRequestHeader("User-Agent", downloadInfo.userAgent);
            request.setDescription("Downloading file");
            // Strips the inline prefix and all quotes: inline; filename="a.pdf" becomes a.pdf.
            // Other dispositions keep their prefix minus the quotes, and a null contentDisposition
            // throws NullPointerException.
            request.setTitle(downloadInfo.contentDisposition.replace("inline; filename=", "").replaceAll("\"", ""));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves to the public Downloads directory under downloadInfo.fileName.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadInfo.fileName);

            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);

            // Registered after enqueueing so the receiver hears DownloadManager's completion
            // broadcast.
            ApiUtil.registerReceiver(activity, downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Passes the file chooser result to the pending callback.
     * When the result carries no data, the capture file uri is used instead.
     */
    public void onFileChooserResult(int resultCode, Intent data) {

        // With no pending file input, the result is dropped.
        if (fileCallback == null)
            return;

        // Capture apps given EXTRA_OUTPUT often return no intent or no data uri, so the uri of the
        // file they were told to write is substituted.
        if(data == null)
            data = new Intent();
        if(data.getData() == null) {
            data.setData(cameraImageUri);
        }

        // parseResult gives null unless resultCode is RESULT_OK, so a cancelled chooser still
        // answers the page, with null.
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        fileCallback = null;
    }

    /**
     * Turns each permission outcome into the next step: launch a capture or chooser, settle a
     * geolocation or media request, or start a download.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        Intent chooserIntent = null;
        Intent intent = null;
        switch (requestCode) {
            case REQUEST_CAMERA:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intent = this.createCaptureIntent("image/*");
                    activity.startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    // On denial, delivering null releases the page's file input so it can be used
                    // again.
                    AppLog.log(Log.DEBUG, null, "check permission");

                    if (fileCallback != null) {
                        fileCallback.onReceiveValue(null);
                        fileCallback = null;
                    }
                }
                break;
            case REQUEST_CAMCORDER:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intent = this.createCaptureIntent("video/*");
                    activity.startActivityForResult(intent, REQUEST_CAMCORDER);
                } else {
                    AppLog.log(Log.DEBUG, null, "check permission");

                    if (fileCallback != null) {
                        fileCallback.onReceiveValue(null);
                        fileCallback = null;
                    }
                }
                break;
            case RESULT_IMAGE:
                // The chooser opens either way; the camera option is added only when the
                // permission was granted.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intent = this.createCaptureIntent("image/*");
                    chooserIntent = this.createChooserIntent("image/*", intent);
                    activity.startActivityForResult(chooserIntent, RESULT_IMAGE);
                } else {
                    chooserIntent = this.createChooserIntent("image/*", null);
                    activity.startActivityForResult(chooserIntent, RESULT_IMAGE);
                }
                break;
            case RESULT_VIDEO:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intent = this.createCaptureIntent("video/*");
                    chooserIntent = this.createChooserIntent("video/*", intent);
                    activity.startActivityForResult(chooserIntent, RESULT_VIDEO);
                } else {
                    chooserIntent = this.createChooserIntent("video/*", null);
                    activity.startActivityForResult(chooserIntent, RESULT_VIDEO);
                }
                break;
            case RESULT_CAMERA:
                // An empty result array launches nothing and leaves any pending file callback
                // untouched.
                if (grantResults.length > 0) {
                    Intent[] intents = null;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (permission[i].equals(Manifest.permission.CAMERA)) {
                                // The video intent is built before the image intent, so
                                // cameraImageUri ends up pointing at the image file.
                                Intent videoIntent = this.createCaptureIntent("video/*");
                                Intent imageIntent = this.createCaptureIntent("image/*");
                                intents = new Intent[]{
                                        imageIntent,
                                        videoIntent
                                };
                                // camera capture takes precedence over audio recording
                                break;
                            } else if (permission[i].equals(Manifest.permission.RECORD_AUDIO)) {
                                intents = new Intent[]{
                                        this.getAudioRecordIntent()
                                };
                            }
                        }
                    }

                    chooserIntent = this.createChooserIntent("*/*", intents);
                    activity.startActivityForResult(chooserIntent, RESULT_CAMERA);
                }
                break;
            case REQUEST_GEOLOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (geolocationCallback != null) {
                        // The last argument, false, means the grant is not retained, so the page
                        // is asked again on its next location request.
                        geolocationCallback.invoke(geolocationOrigin, true, false);
                    }
                }
                else {
                    if (geolocationCallback != null) {
                        geolocationCallback.invoke(geolocationOrigin, false, false);
                    }
                }
                break;

            case REQUEST_STORAGE:
                // On denial, nothing happens and downloadInfo is kept as it was.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startDownload();
                }
                break;

            case REQUEST_MEDIA_CAPTURE:
            case REQUEST_INIT_FILE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Grants every resource the page originally asked for. permissionRequest must
                    // be set before either code arrives, or this throws NullPointerException.
                    permissionRequest.grant(permissionRequest.getResources());
                }
                else {
                    permissionRequest.deny();
                }
                break;

        }
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {

    }

    @Override
    public void loadUrl(String url) {
        // Both load entry points log a fixed line and then pass the call through unchanged.
        AppLog.log(Log.DEBUG, null, "isHostValid:true");
        super.loadUrl(url);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        AppLog.log(Log.DEBUG, null, "isHostValid:true");
        super.postUrl(url, postData);
    }
}
