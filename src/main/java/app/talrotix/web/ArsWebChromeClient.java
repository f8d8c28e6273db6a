/*
 * Turns WebView file-chooser, geolocation and media-capture prompts into Android runtime
 * permission requests. Each handler stores its pending callback or request on the shared
 * ArsWebView fields before asking. The request code chosen here tells the result handler which
 * prompt to finish.
 */
package app.talrotix.web;

import android.Manifest;
import android.net.Uri;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 파일 선택, 위치, 카메라/마이크 권한을 요청한다. 결과는 ArsWebView.onRequestPermissionsResult 에서 처리한다.
 */
public final class ArsWebChromeClient extends WebChromeClient {

    public final ArsWebView webView;

    public ArsWebChromeClient(ArsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one chooser callback is kept: an earlier unanswered one is completed with null
        // first, so the page sees that chooser as cancelled.
        if (webView.fileCallback != null) {
            webView.fileCallback.onReceiveValue(null);
        }
        webView.fileCallback = filePathCallback;

        // getAcceptTypes may return null; the empty list then falls through to the
        // camera-and-microphone request.
        List<String> acceptTypes = fileChooserParams.getAcceptTypes() == null ? new ArrayList<String>() : Arrays.asList(fileChooserParams.getAcceptTypes());
        boolean capture = fileChooserParams.isCaptureEnabled();
        AppLog.log(Log.DEBUG, null, "acceptTypes:" + acceptTypes + ", capture:" + capture);

        String[] camera = {Manifest.permission.CAMERA};
        if (acceptTypes.contains("image/*")) {
            ActivityCompat.requestPermissions(webView.activity, camera, capture ? ArsWebView.REQUEST_CAMERA : ArsWebView.RESULT_IMAGE);
        } else if (acceptTypes.contains("video/*")) {
            ActivityCompat.requestPermissions(webView.activity, camera, capture ? ArsWebView.REQUEST_CAMCORDER : ArsWebView.RESULT_VIDEO);
        } else {
            ActivityCompat.requestPermissions(webView.activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, ArsWebView.RESULT_CAMERA);
        }
        // Returning true tells WebView the callback is now held here and will be answered later.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        webView.geolocationOrigin = origin;
        webView.geolocationCallback = callback;
        // The origin and callback wait on the view until the location result arrives.
        ActivityCompat.requestPermissions(webView.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ArsWebView.REQUEST_GEOLOCATION);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        webView.permissionRequest = request;
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        // Resources other than video or audio capture map to no permission, so a request for only
        // those is denied at once.
        if (permissions.isEmpty()) {
            request.deny();
            return;
        }
        ActivityCompat.requestPermissions(webView.activity, permissions.toArray(new String[0]), ArsWebView.REQUEST_MEDIA_CAPTURE);
    }
}
