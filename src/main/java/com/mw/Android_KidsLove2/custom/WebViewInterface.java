/*
 * Exposes methods that JavaScript in a WebView page can call, each handing the request to the main
 * activity. Some calls post a message code to the activity's static uiHandler. Some store a
 * callback name or the calling WebView in static fields of Android_KidsLove2Activity, where the
 * result path can find it, so a second call made before the first result arrives replaces the
 * first name. Some write to the private "setup" preferences. The rest start screens. Bridge
 * methods do not run on the UI thread, so work that touches views, permissions or activity starts
 * is posted with runOnUiThread.
 */
package com.mw.Android_KidsLove2.custom;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.security.AppConfig;
import app.security.DebugLog;
import app.setup.ars.ArsPermissionHelper;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;
import com.mw.Android_KidsLove2.activity.Android_WebViewActivity;
import com.mw.Android_KidsLove2.activity.PageCert;
import com.mw.Android_KidsLove2.activity.PageCertInfo;
import com.mw.Android_KidsLove2.activity.Page_setup;

/**
 * 포털 페이지의 자바스크립트 객체 "android". 각 메소드는 메인 액티비티가 남겨 둔 처리(핸들러 메시지, 콜백 이름, 화면)를 부른다.
 * 자바스크립트 호출은 웹뷰 스레드에서 오므로 화면 작업은 UI 스레드로 넘긴다.
 */
public class WebViewInterface {

    /**
     * The context is used for preferences and intents. The activity is used for UI-thread work,
     * permission requests and starting screens.
     */
    private final Context context;
    private final Android_KidsLove2Activity activity;
    private final WebView webView;

    public WebViewInterface(Context context, Android_KidsLove2Activity activity, WebView webView) {
        this.context = context;
        this.activity = activity;
        this.webView = webView;
    }

    /** 로그인 요청: {"type":"cert"|..., "sGb":"G"|"N"|...} */
    @JavascriptInterface
    public void callAppLogin(String loginTypeJson) {
        Log.d("KSO", "callAppLogin : " + loginTypeJson);
        // The raw JSON string travels as the message obj under code 201, and sendToTarget only
        // queues it, so this returns before any login work runs.
        Android_KidsLove2Activity.uiHandler.obtainMessage(201, loginTypeJson).sendToTarget();
    }

    /** 퀵메뉴 값을 저장한다 (다음 페이지 로딩 후 callQuickMenu 의 콜백으로 돌려준다). */
    @JavascriptInterface
    public void setQuickMenu(String quickMenu) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the bridge thread is not held up by disk I/O.
        setupPrefs().edit().putString("quickMenu", quickMenu).apply();
    }

    /** 다음 페이지 로딩이 끝나면 callback('<quickMenu>') 을 부른다. */
    @JavascriptInterface
    public void callQuickMenu(String callback) {
        Android_KidsLove2Activity.uiHandler.obtainMessage(202, callback).sendToTarget();
    }

    /** 메인 메뉴 타입을 저장하고 메인 페이지를 다시 연다. */
    @JavascriptInterface
    public void setMenuType(String menuType) {
        setupPrefs().edit().putString("menuType", menuType).apply();
        // The preference and flag are set before message 301 is posted, so whatever handles it
        // already sees the new menu type in memory.
        AppConfig.isSetMenuType = "N";
        Android_KidsLove2Activity.uiHandler.sendEmptyMessage(301);
    }

    @JavascriptInterface
    public void callMain() {
        Android_KidsLove2Activity.uiHandler.sendEmptyMessage(120);
    }

    /** VID 서명 승인: 결과는 callback('{loginType, signedMsg, vidInfoMsg}') 으로 돌아간다. */
    @JavascriptInterface
    public void callCertApprove(String callback) {
        // The callback name is stored before signing starts so that it is in place when a result
        // is delivered.
        Android_KidsLove2Activity.approveCallbackMethod = callback;
        Android_KidsLove2Activity.startVidSign();
    }

    /** 현재 위치: callback('{latitude, longitude}') */
    @JavascriptInterface
    public void callGpsInfo(final String callback) {
        DebugLog.log("callGpsInfo callback : " + callback);
        // The name is stored even when permission is missing, so the permission-result path for
        // request 400 can still reach it later.
        Android_KidsLove2Activity.locationCallbackMethod = callback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Either fine or coarse location is enough to go ahead.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    activity.requestLocationAndCallback(callback);
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 400);
                }
            }
        });
    }

    /** 스마트 ARS 사용 설정: 결과는 callback('true'|'false') 으로 돌아간다 (요청 301). */
    @JavascriptInterface
    public void callSettingSetARS(String flag, String callback) {
        DebugLog.log("callSettingSetARS flag : " + flag);
        // Only "true" or "Y" in any letter case turn ARS on; anything else, null included, gives
        // false, because equalsIgnoreCase(null) returns false. For example, "y" gives true and "N"
        // gives false.
        Android_KidsLove2Activity.isARSFlag = "true".equalsIgnoreCase(flag) || "Y".equalsIgnoreCase(flag);
        Android_KidsLove2Activity.arsCallbackMethod = callback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArsPermissionHelper.getInstance().requestArsPermissions(activity);
            }
        });
    }

    /** QR 스캔: 결과는 callQrCodeCallback("...") 으로 돌아간다 (요청 3000). */
    @JavascriptInterface
    public void callQrCode() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No callback name is stored here; request code 3000 is what marks this permission
                // result as a QR request.
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3000);
            }
        });
    }

    /** 신고 사진 업로드: formParams 는 "k=v&..." 폼 값, 갤러리에서 고른 사진과 함께 보낸다. */
    @JavascriptInterface
    public void callPhotoUpload(String formParams) {
        // The form string is kept on the activity before the gallery opens, so it is already set
        // when a photo is picked.
        activity.certFilePath = formParams;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openGalleryPicker();
            }
        });
    }

    @JavascriptInterface
    public void callZzimList() {
        // The WebView that made the call is saved statically before the list is shown.
        Android_KidsLove2Activity.zzimWebView = webView;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showZzimList(true);
            }
        });
    }

    @JavascriptInterface
    public void callSetup() {
        start(new Intent(context, Page_setup.class));
    }

    @JavascriptInterface
    public void callCertInfo() {
        start(new Intent(context, PageCertInfo.class));
    }

    @JavascriptInterface
    public void callCertCenter() {
        start(new Intent(context, PageCert.class));
    }

    @JavascriptInterface
    public void openWebView(String url) {
        Intent intent = new Intent(context, Android_WebViewActivity.class);
        intent.putExtra("url", url);
        start(intent);
    }

    @JavascriptInterface
    public void callLogout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MActivity.logout();
            }
        });
    }

    /** data: URL 을 다운로드 폴더에 저장한다. */
    @JavascriptInterface
    public void saveBase64File(String dataUrl) {
        // This runs synchronously on the bridge thread, unlike the calls that are posted to the UI
        // thread.
        Android_KidsLove2Activity.saveBase64File(dataUrl);
    }

    /**
     * Starting from the activity rather than the plain context avoids the FLAG_ACTIVITY_NEW_TASK
     * that a non-activity start requires.
     */
    private void start(final Intent intent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    private SharedPreferences setupPrefs() {
        return context.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }
}
