/*
 * Hosts the app's main WebView screen and connects it to native features: certificate signing and
 * login, location, QR scanning, file download and upload, push links and a locally stored
 * favorites list. onCreate checks for a rooted device and for permissions, then calls
 * initMainView, which calls initCookiesAndServices. That method starts a worker thread that posts
 * message 0 to uiHandler, and that message makes loadWebView configure the WebView and load the
 * start page. Much shared state lives in static fields (mainWebView, appContext, instance,
 * JavaScript callback names, login flags), so it can be reached without an instance reference.
 * Callback names are stored first and later consumed here as "javascript:name('json')" strings
 * evaluated in the WebView. Child activities, permission prompts and the location-settings dialog
 * all report back through onActivityResult or onRequestPermissionsResult, which dispatch on the
 * request code.
 */
package com.mw.Android_KidsLove2.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.setup.ars.ArsPermissionHelper;
import model.ZzimItem;
import app.security.AppConfig;
import app.security.CertificateHelper;
import app.security.DebugLog;
import app.security.LocalDbHelper;
import app.security.PermissionChecker;
import app.security.RootDetector;
import app.security.ServerClient;
import ui.LoadingDialogController;
import ui.MainWebChromeClient;
import ui.MainWebViewClient;
import ui.RootDeviceDialog;
import app.util.BadgeUtil;
import app.util.FileDownloadTask;
import app.util.LogoutHelper;
import app.util.MultipartUploader;
import app.util.PrefsHelper;
import app.util.ZzimDao;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.ms.android.ActivityStack;
import com.ms.android.AlertDialogHelper;
import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.common.AndroidUtil;
import com.mw.Android_KidsLove2.custom.WebViewInterface;
import com.mw.Android_KidsLove2.qr.QRCodeReaderActivity;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.XCoreWrapperAsyncCaller;
import com.nortevia.xecure.util.XCoreWrapperAsyncParam;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurecertshare.client.XCSInitialize;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity. Tab button clicks arrive through onClick, and the async work posts its results
 * back onto the UI thread through runOnUiThread, WebView.post or uiHandler.
 */
public class Android_KidsLove2Activity extends MActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate, so it is an activity context rather than the application
     * context. Static helpers such as saveBase64File and the location checks read it.
     */
    public static Context appContext;
    /**
     * Assigned in onCreate and set back to null in onDestroy. getInstance therefore returns null
     * both before creation and after destruction.
     */
    private static Android_KidsLove2Activity instance;
    public static CookieManager cookieManager;

    /**
     * Name of the page's JavaScript function that signWithVid calls with the signed result. An
     * empty string means no call is made, and the field is reset to "" after one use.
     */
    public static String approveCallbackMethod = "";
    /**
     * JavaScript function that receives the ARS flag in the ARS permission branch of
     * onRequestPermissionsResult. It is cleared after each call.
     */
    public static String arsCallbackMethod     = "";
    /**
     * Chosen by uiHandler message 201 from the login JSON's "sGb": "G" gives 1003, "N" gives 1004,
     * and anything else gives 1000. signCertLogin reads it to choose both the password type and
     * the login type string.
     */
    public static int certPasswordType;
    /**
     * Cookie header text built by syncCookies from the last HttpClient cookie set. It keeps its
     * previous value when that store is empty.
     */
    public static String cookieString;
    /**
     * Reset to "N" on every onResume.
     */
    public static String loginCheckFlag        = "N";
    /**
     * JavaScript function that receives location JSON. The location listener calls it only on its
     * first fix and then clears it. requestLocationAndCallback sets it when a last-known location
     * exists.
     */
    public static String locationCallbackMethod = "";
    public static String loginType;
    public static String memberId;
    // C2DM 수신기가 읽는 값 (초기 토큰, 전화번호, 일련번호): 설정하는 곳이 없으면 null
    public static String registrationId;
    public static String phoneNumber;
    public static String serialNumber;

    /**
     * Looked up from the layout inside loadWebView, so it stays null until the first load message
     * runs. Callers such as onNewIntent and the tab clicks assume it has been set.
     */
    public static WebView mainWebView;
    public static String pendingCallbackMethod = "";
    /**
     * Push count read from the launching intent's "push" extra. A value above zero sends the
     * WebView to the push list page.
     */
    public static int pushCount;
    public static String tempKey;
    public static String tempUrl;

    public static String tempValue;

    public static CertificateHelper menuManager;
    public static CertificateHelper certManager;

    public static List zzimList = new ArrayList<>();
    public static WebView zzimWebView;
    /**
     * Created at the end of initCookiesAndServices. The startup worker thread posts to it only
     * after a one-second sleep, which gives the assignment time to happen first.
     */
    public static Handler uiHandler = null;

    /**
     * Set back to false by initCookiesAndServices and by the logout URL check in onPageStarted.
     */
    public static boolean isLoggedIn;
    /**
     * Set to true by a successful certificate login in signCertLogin, and cleared in the same
     * places as isLoggedIn.
     */
    public static boolean isLoginSuccess;
    public static boolean unusedFlag       = false;
    /**
     * Sent to the ARS helper and to arsCallbackMethod as the text "true" or "false" once the ARS
     * permission result arrives.
     */
    public static boolean isARSFlag        = false;

    public static FragmentManager fragmentManager;  // 프래그먼트 매니저
    private Button certTabButton;
    private String certFileName = "";
    public String certFilePath;
    /**
     * Temporary holder for the chrome client's file-chooser callback while request 999 is
     * answered. It is always set back to null afterwards, so the callback is answered at most
     * once.
     */
    private ValueCallback fileChooserCallback;
    /**
     * Kept so onActivityResult can fetch the pending file callback that MainWebChromeClient stored
     * when the page opened a chooser.
     */
    private MainWebChromeClient chromeClient;
    private ProgressDialog downloadDialog;
    private Button expertTabButton;
    private Button homeTabButton;
    private Button myTabButton;
    // ── 위치 정보 ───────────────────────────────────────────────
    private String bestProvider = "";
    private ProgressDialog progressDialog;  // 진행 상태 다이얼로그
    private XecureSmart xecureSmart;
    private String resultMessage;

    // ── 인증서 서명 설정 ─────────────────────────────────────────
    private String caCertList = "yessignCA:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 1:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 2:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 3:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,signGATE CA:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA2:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA4:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE FTCA04:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,signGATE CA5:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA6:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,SignKorea CA:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA2:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA3:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA4:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,CrossCertCA:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCert Certificate Authority:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA2:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA3:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA4:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,TradeSignCA:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA2:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA3:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA4:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,NCASign CA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2,NCASignCA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2:1.2.410.200004.5.3.1.1,INIPASS CA:1.2.410.200004.5.5.1.1:1.2.410.200004.5.5.1.2,CA131000002,CA131000001,CA131100002,CA131100001,yessignCA-Test Class 0,yessignCA-Test Class 1,CrossCertCA3,INIPASS CA";
    private String serverUrl     = "http://203.0.113.10:8888/xecuresmart";
    /**
     * Colon-separated host and two port numbers, passed as the first argument to SignDataCMS and
     * SignDataWithVID.
     */
    private String xecureAddress = "203.0.113.10:3028:3029";
    private String responseXmlPath = "/devuser/cstest/android_response_xml1.jsp";
    private int vidSignOption   = 20;
    private String vidSignDescription = "";
    private final int maxRetry = 3;
    /**
     * Data signed by signWithVid. It is empty as initialized, and nothing shown here assigns it.
     */
    private String signedData = "";
    private int signOption   = 0;
    private String signDescription = "";
    private final int vidMaxRetry = 3;
    private String signPlainText = "";
    private final int unusedIndex = 0;
    private final int locationRequestCode = 110;
    double gpsLatitudeCache  = 0.0;
    double gpsLongitudeCache = 0.0;
    public final Rect tempRect = new Rect();
    String uploadResult = "";
    private String pendingUrl = null;
    private String unusedText = null;
    private boolean pendingFlag = false;
    private String callbackMethod = null;
    private String menuUrl = null;
    private String zzimCountText = "";
    /**
     * Delay in milliseconds before initCookiesAndServices initializes the signing and keypad
     * libraries and applies setupXecure.
     */
    protected int initDelayMillis = 2000;  // 약 2초
    private String menuLabel = "";
    private String menuType = "";
    /**
     * Built by showZzimList from the database rows. An empty adapter replaces it when the count is
     * zero, and deleteZzimItem reads items from it by position.
     */
    ZzimAdapter zzimAdapter;
    TextView zzimTotalText;
    /**
     * True for the two seconds after a first back press with no WebView history. A second press
     * inside that window exits.
     */
    private boolean backPressedOnce = false;
    // ── 위치 ────────────────────────────────────────────────────
    private Location lastLocation;
    private LocationManager locationManager;
    double longitude = 0.0;
    double latitude  = 0.0;
    /**
     * Once true, the location listener stops pushing coordinates to JavaScript. It is set by the
     * first listener fix or by a successful last-known-location lookup, and reset when no last
     * location exists after the settings dialog.
     */
    boolean isLocationKnown  = false;
    /**
     * Set when a push link on the site is loaded at startup. onPageFinished then reloads the
     * intent's "linkUrl" once a main page finishes while the loading dialog was showing.
     */
    boolean isPendingPushLoad = false;

    // ── 진행 다이얼로그 ──────────────────────────────────────────
    private LoadingDialogController loadingDialogController = null;

    // 뒤로가기 두 번 누름 상태 초기화
    private Handler backHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            backPressedOnce = false;
        }
    };

    /** 뒤로가기 처리 */
    OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            DebugLog.log("handleOnBackPressed canGoBack(mMainWebView) ===> " + canWebViewGoBack(mainWebView));
            if (!canWebViewGoBack(mainWebView)) {
                if (!backPressedOnce) {
                    Toast.makeText(appContext, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
                    backPressedOnce = true;
                    backHandler.sendEmptyMessageDelayed(0, 2000L);
                    return;
                } else { // 종료
                    Process.killProcess(Process.myPid());
                    moveTaskToBack(true); //태스크를 백그라운드로 이동
                    finish(); //액티비티 종료
                }
            } else {
                mainWebView.goBack();
            }
        }
    };
    String currentUrl = "";

    // ── 위치 콜백 ───────────────────────────────────────────────
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            location.getProvider();
            double changedLongitude = location.getLongitude();
            double changedLatitude = location.getLatitude();
            location.getAltitude();
            Android_KidsLove2Activity.this.longitude = changedLongitude;
            Android_KidsLove2Activity.this.latitude = changedLatitude;

            // Only the first fix after isLocationKnown was cleared reaches the page. For example,
            // callback "setPos" at 37.5, 127.0 yields
            // javascript:setPos('{"latitude":37.5,"longitude":127.0}').
            if (!Android_KidsLove2Activity.this.isLocationKnown) {
                JsonObject json = new JsonObject();
                json.addProperty("latitude", Android_KidsLove2Activity.this.latitude);
                json.addProperty("longitude", Android_KidsLove2Activity.this.longitude);
                final String script = "javascript:" + locationCallbackMethod + String.format("('%s')", json);
                // evaluateJavascript must run on the WebView's thread, so the script is posted to
                // the view instead of being run from the listener directly.
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.evaluateJavascript(script, null);
                    }
                });
                Android_KidsLove2Activity.this.isLocationKnown = true;
            }

            // Closes the loading dialog that the location-settings result path showed while it
            // waited for a fix.
            if (loadingDialogController.isShowing()) {
                loadingDialogController.dismiss();
            }

            // Cleared on every update, so a later first fix runs with an empty function name
            // unless a new request sets it again.
            locationCallbackMethod = "";
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Creates the install identifier only when none is stored. The check is for null only, so a
     * stored empty string would be kept as is.
     */
    private void generateUuidIfAbsent() {
        // 저장된 UUID 조회
        String savedUuid = PrefsHelper.getString(appContext, "APP_UNIQ_UUID_KEY");
        if (savedUuid == null) {
            // 없으면 새 UUID 생성·저장
            String newUuid = UUID.randomUUID().toString();
            PrefsHelper.saveString(appContext, "APP_UNIQ_UUID_KEY", newUuid);
        }
    }

    /**
     * 전역에서 호출할 수 있도록 Context 와 이 Activity 를 반환
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static Android_KidsLove2Activity getInstance() {
        return instance;
    }

    /**
     * Writes the bitmap as PNG to path, creating the file if needed. PNG is lossless, so the
     * quality argument of 100 has no effect. Errors are only logged, and the finally block closes
     * the stream even when compress or open fails.
     */
    private void saveBitmapAsPng(Bitmap bitmap, String path) {
        File file = new File(path);
        FileOutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("AndroidKidsLove2", e.toString());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e("AndroidKidsLove2", e.toString());
            }
        }
    }

    // 인증서 로그인 서명 (이름으로 조회되어 비동기로 호출됨)
    private void signCertLogin() {
        try {
            XecureSmart smart = XecureSmart.getInstance();
            signPlainText = "";

            // Local variable that shadows the static loginType. Password type 1003 maps to "GCSl",
            // 1004 to "NCSl", and anything else, including 1000, to "PCSl".
            String loginType = "PCSl";
            int passwordType = Android_KidsLove2Activity.certPasswordType;
            if (passwordType == 1003) {
                loginType = "GCSl";
            } else if (passwordType == 1004) {
                loginType = "NCSl";
            }
            smart.setCertPasswordType(passwordType);
            // Signs an empty plaintext with the configured filter. The signing dialog is driven by
            // the library, and an empty result is treated as the user backing out.
            String result = smart.SignDataCMS(xecureAddress, caCertList, signPlainText, signOption, signDescription, 3);
            Log.d("XecureSmart", "TestSignData Result::" + result);
            Log.d("TAG", "결과값:" + resultMessage);

            // Treated as cancellation: request 1 with RESULT_CANCELED makes onActivityResult call
            // loadMainPage.
            if (TextUtils.isEmpty(result)) {
                Log.d("TAG", "종료");
                onActivityResult(1, RESULT_CANCELED, null);
                return;
            }

            // Shows the loading dialog on the UI thread before the blocking server request below.
            // It is skipped when the activity is already finishing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Android_KidsLove2Activity.this.isFinishing() == false) {
                        loadingDialogController.show();
                    }
                }
            });

            // Blocking network call made on this background thread. Its JSON carries "status",
            // "mbrid", an optional "STPLATMTCHYN" and "message".
            final JSONObject loginResult = ServerClient.getInstance().requestCertLogin(result, loginType);

            if (loadingDialogController.isShowing()) {
                loadingDialogController.dismiss();
            }

            if (loginResult != null) {
                Log.d("AndroidKidsLove2", "############## status :" + loginResult.getString("status"));

                // "000" means success. A missing STPLATMTCHYN raises JSONException and is ignored,
                // so only an explicit "N" leads to the terms page.
                if ("000".equals(loginResult.getString("status"))) {
                    String termsUrl = null;
                    try {
                        if (loginResult.getString("STPLATMTCHYN") != null && "N".equals(loginResult.getString("STPLATMTCHYN"))) {
                            termsUrl = "https://mcis.childcare.go.kr//usr/mSbscrptnStipulation.jsp?flag=stpSlL";
                        }
                    } catch (JSONException e) {
                        // STPLATMTCHYN 값이 없으면 무시
                    }
                    Log.d("AndroidKidsLove2", "로긴 성공");
                    memberId = loginResult.getString("mbrid");
                    isLoginSuccess = true;
                    // With terms pending, request 1 and result 6 carry the terms URL, which
                    // onActivityResult loads in the WebView. Otherwise request 0 and result 6
                    // refresh the tab login icon and reload the current page.
                    if (termsUrl != null) {
                        setTabLoginIcon();
                        onActivityResult(1, 6, new Intent().putExtra("url", termsUrl));
                    } else {
                        onActivityResult(0, 6, null);
                    }
                } else {
                    // On a non-success status the server message is shown. Pressing OK sends
                    // request 0 with result 1, which loads the main page.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Android_KidsLove2Activity.this);
                                builder.setTitle("알림");
                                builder.setMessage(loginResult.optString("message"));
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Android_KidsLove2Activity.this.onActivityResult(0, 1, null);
                                    }
                                });
                                builder.show();
                                Log.e("TAG", loginResult.getString("message"));
                            } catch (Exception e) {
                                e.toString();
                            }
                        }
                    });
                }
            } else {
                // A null response means the request itself failed, so a generic
                // communication-failure alert is shown instead.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialogHelper(Android_KidsLove2Activity.this).showAlert("서버와의 통신을 실패 하였습니다.111");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // VID 서명 후 승인 콜백 호출 (이름으로 조회되어 비동기로 호출됨)
    private void signWithVid() {
        xecureSmart = XecureSmart.getInstance();
        String result = null;
        String serverCert = ServerClient.getInstance().fetchServerCertificate();
        int errorCode = -1;
        String errorMsg = "";

        // errorCode is still -1 at this point, so this log line always shows -1.
        Log.d("devuser", "02. [SetIDNum] aResult ===== " + errorCode);
        xecureSmart.setCertPasswordType(1002);
        result = xecureSmart.SignDataWithVID(xecureAddress, caCertList, signedData, serverCert, vidSignOption, vidSignDescription, 3);

        DebugLog.log("main TestSignData Result::" + result);

        // An empty signature or empty VID info counts as failure. The library's last error code
        // and message are then captured for the alert below.
        if (!result.equals("")) {
            String vidInfoMsg = xecureSmart.GetVidInfo();
            DebugLog.log("main getVidInfo : " + vidInfoMsg);
            if (!vidInfoMsg.equals("")) {
                // The JSON is sent only when the page registered a callback, and the name is
                // cleared right after so a later signing cannot call it again.
                if (!"".equals(approveCallbackMethod)) {
                    JsonObject signResult = new JsonObject();
                    signResult.addProperty("loginType", "JC");
                    signResult.addProperty("signedMsg", result);
                    signResult.addProperty("vidInfoMsg", vidInfoMsg);
                    final String script = "javascript:" + approveCallbackMethod + String.format("('%s')", signResult);
                    DebugLog.log("mApproveCallbackMethod : " + approveCallbackMethod);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainWebView.evaluateJavascript(script, null);
                                }
                            });
                        }
                    });
                    approveCallbackMethod = "";
                }
            } else {
                errorCode = xecureSmart.LastErrCode();
                errorMsg = xecureSmart.LastErrMsg();
                DebugLog.log("main [GetVidInfo Error] 에러코드 = " + errorCode + " / 에러메세제 = " + errorMsg);
            }
        } else {
            errorCode = xecureSmart.LastErrCode();
            errorMsg = xecureSmart.LastErrMsg();
            DebugLog.log("main [SignDataWithVID Error] 에러코드 = " + errorCode + " / 에러메세제 = " + errorMsg);
        }

        // 에러 메세지 출력
        final int finalErrorCode = errorCode;
        final String finalErrorMsg = errorMsg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finalErrorCode != -1 && Android_KidsLove2Activity.this.isFinishing() == false) {
                    new AlertDialogHelper(Android_KidsLove2Activity.this).showAlert("에러가 발생하였습니다. [" + finalErrorCode + "] " + finalErrorMsg);
                }
            }
        });
    }

    /**
     * Called from the version-check thread, hence runOnUiThread. The dialog cannot be cancelled,
     * and its only button opens the store link and then ends the process, so an outdated app
     * cannot continue.
     */
    private void showUpdateDialog(final String message, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Android_KidsLove2Activity.this);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("지금 업데이트", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("onestore://common/product/0000713809"));
                                startActivity(intent);
                                Process.killProcess(Process.myPid());
                                moveTaskToBack(true); //태스크를 백그라운드로 이동
                                finish(); //액티비티 종료
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setTitle(title);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            }
        });
    }

    // signCertLogin 을 이름으로 조회해 비동기로 실행
    public static void startLoginCert() {
        try {
            XCoreWrapperAsyncParam[] params = new XCoreWrapperAsyncParam[1];
            Method method = Android_KidsLove2Activity.class.getDeclaredMethod("signCertLogin");
            params[0] = new XCoreWrapperAsyncParam(method, appContext);

            XCoreWrapperAsyncCaller asyncCaller = new XCoreWrapperAsyncCaller();
            asyncCaller.execute(params);
        } catch (NoSuchMethodException e) {
            Log.d("XecureSmart", "NoSuchMethodException in Asyncronous method");
        }
    }

    // signWithVid 을 이름으로 조회해 비동기로 실행
    public static void startVidSign() {
        try {
            XCoreWrapperAsyncParam[] params = new XCoreWrapperAsyncParam[1];
            Method method = Android_KidsLove2Activity.class.getDeclaredMethod("signWithVid");
            params[0] = new XCoreWrapperAsyncParam(method, appContext);

            XCoreWrapperAsyncCaller asyncCaller = new XCoreWrapperAsyncCaller();
            asyncCaller.execute(params);
        } catch (NoSuchMethodException e) {
            Log.d("XecureSmart", "NoSuchMethodException in Asyncronous method");
        }
    }

    /**
     * Accepts "home", "export", "myroom" or "cert" and ignores any other key. The base URL's
     * trailing slash plus the leading slash gives a double slash, which matches the "//" forms
     * that onPageFinished checks when highlighting tabs. str must not be null.
     */
    public static void loadMenuPage(String str) {
        if (str.equals("home")) {
            mainWebView.loadUrl("https://mcis.childcare.go.kr/" + "/mMain.do");
        } else if (str.equals("export")) {
            mainWebView.loadUrl("https://mcis.childcare.go.kr/" + "/counsel/selectCounselList.do?bbsCd=1005");
        } else if (str.equals("myroom")) {
            mainWebView.loadUrl("https://mcis.childcare.go.kr/" + "/myroom/payment/selectPaymentInfo.do");
        } else if (str.equals("cert")) {
            mainWebView.loadUrl("https://mcis.childcare.go.kr/" + "/cert/crtfcMnAdit.do");
        }
    }

    /**
     * Null WebView means no history. Otherwise it logs every history entry for debugging and
     * returns the WebView's own canGoBack answer.
     */
    private boolean canWebViewGoBack(WebView mainWebView) {
        Log.i("AndroidKidsLove2", "canGoBack(WebView web_view) = " + mainWebView);
        if (mainWebView == null) {
            return false;
        }
        WebBackForwardList copyBackForwardList = mainWebView.copyBackForwardList();
        Log.d("AndroidKidsLove2", "WebBackForwardList list.getSize() = " + copyBackForwardList.getSize());
        Log.d("AndroidKidsLove2", "WebBackForwardList list.getCurrentIndex() = " + copyBackForwardList.getCurrentIndex());
        for (int i = 0; i < copyBackForwardList.getSize(); i++) {
            WebHistoryItem webHistoryItem = copyBackForwardList.getItemAtIndex(i);
            Log.d("AndroidKidsLove2", "[" + i + "] webHistoryItem.getUrl() =" + webHistoryItem.getUrl());
            Log.d("AndroidKidsLove2", "[" + i + "] webHistoryItem.getOriginalUrl() = " + webHistoryItem.getOriginalUrl());
            Log.d("AndroidKidsLove2", "[" + i + "] webHistoryItem.getTitle() = " + webHistoryItem.getTitle());
        }
        if (mainWebView.canGoBack()) {
            return true;
        }
        return false;
    }

    /**
     * Makes sure the favorites table exists by listing sqlite_master table names through hasTable.
     * It is created only when missing, so existing rows survive every launch. It is called from
     * uiHandler message 0.
     */
    private void initZzimDb() {
        LocalDbHelper db = new LocalDbHelper(this);

        db.open();

        String sql = "SELECT name FROM sqlite_master WHERE type='table'";

        Cursor cursor = db.query(sql);

        if (!(hasTable(cursor, "JJIMINFO"))) {
            db.execute("CREATE TABLE JJIMINFO("
                    + "CRADDR TEXT"
                    + ",CRCERT TEXT"
                    + ",CRCERTNM TEXT"
                    + ", CRNAME TEXT"
                    + ", CRPUB TEXT"
                    + ",CRTYPE TEXT"
                    + ",CRTYPENM TEXT"
                    + ",DISTANCE TEXT"
                    + ", LA TEXT"
                    + ", LO TEXT"
                    + ", STCODE TEXT"
                    + ", TELNO TEXT" + ")");
        }

        // The cursor is closed before the database, after the existence check has read it.
        cursor.close();
        db.close();
    }

    /**
     * data URI 를 다운로드 폴더에 파일로 저장
     *
     * @param b64Data
     * @return
     */
    public static String saveBase64File(String b64Data) {
        File path =
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
        String extension = b64Data.substring(b64Data.indexOf("/") + 1, b64Data.indexOf(";"));
        String fileName = System.currentTimeMillis() + "." + extension;

        File file = new File(path, fileName);
        try {
            // mkdir creates only the last directory level. The Downloads folder's parent is
            // assumed to exist.
            if (!path.exists()) {
                path.mkdir();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            String base64EncodedString = b64Data.substring(b64Data.indexOf(",") + 1);
            byte[] decodedBytes = Base64.decode(base64EncodedString, Base64.DEFAULT);
            OutputStream os = new FileOutputStream(file);
            try {
                os.write(decodedBytes);
            } finally {
                os.close();
            }

            // Registers the file with the media scanner so it appears in galleries and file apps.
            // The success toast is posted only after the scan completes, through getInstance,
            // which must not be null by then.
            MediaScannerConnection.scanFile(appContext, new String[]{
                    file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                            getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appContext, "다운로드 성공", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
            getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, "다운로드에 실패하였습니다.", Toast.LENGTH_LONG).show();
                }
            });
        }
        // The path is returned even when writing failed, so callers cannot tell success from this
        // value.
        return file.toString();
    }

    /**
     * Deletes the row whose stcode belongs to the tapped adapter item. On OK the total text is
     * first set from the current adapter count, then showZzimList(true) reloads the rows from the
     * database and rewrites the total.
     */
    final void deleteZzimItem(int position) {
        ZzimItem it = (ZzimItem) zzimAdapter.getItem(position);

        ZzimDao.delete(this, it.getStcode());

        AlertDialog.Builder builder = new AlertDialog.Builder(Android_KidsLove2Activity.this);
        builder.setTitle("알림");
        builder.setMessage("삭제되었습니다.");
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    zzimTotalText.setText(Html.fromHtml(String.format(getString(R.string.zzim_total), zzimAdapter.getCount())));
                    showZzimList(true);
                }
            }
        });
        builder.show();
    }

    /**
     * XecureSmart 속성 설정
     */
    private void setupXecure() {
        xecureSmart.SetAttribute("id", "XecureWeb");
        xecureSmart.SetAttribute("type", "null");
        xecureSmart.SetAttribute("license", "3082072b020101310b300906052b0e03021a05003082010706092a864886f70d010701a081f90481f6313a6d6572637572792e736f6674666f72756d2e636f2e6b723a5665726966795369676e6564446174612c46696c65536967679b1c2b2d1222e4464d0045b597e9bc88e71d53bd69db9d44721a6a3f24206cc11c292e16c145b3c3b02e66a42aa3179fa9774ab48514ab3b9f1e930ba55051f4d29581b063c8407f6bf134edd449b80f46707182e05fbc14a01d829f890bb1007d0611bafeb38179cfc665b9e6cb4f192f787047d5da2cd87ded21cf19a4c842dd620d8a241365d31aec77092a79aceb622e91bb9d9905c14271e3a28d4d828d73d49401e5b8fa60a4b23466dc502b424a5235d6f4a7f4672af87378f698fcd76776c2236ee5f6c46e7b3e44d68f8513fe8209774a2bf7806a863c7a519138711919d3dbe6012b249afe1cd96cd3db6516d77e771db825de439fd8b9682fc7eaed8ae76648664a4894c879d327de15f456854108a535d5e0ceab543df24b87d944149a057e291bc7c534dde0ab78fb59e4074cd6fbd5032394191f71f4948219340756d667bbf0539415f1540226a10c7283168f7032269e13072f5f6bf72245937843663d55651369aecd5d18364d02a90c29ff512394dbebb08ab8c60cfabc841e4dc09ee1e0d01bf4fa575eb257c73360f3b829247397c9692c1fe4e95d0365e8281c632a739f116680ba041468069af19cab958267934e5fda3bdb7603d8ba1d1c6be6b8d5280990a84139c663192a0029a1dcae93b62710fa3a9af0a53093176f4fd3e248def0bbf6183ef71d7be0eab1bdb879b6e7d2fc90d315a26b52d65090ecf0fdd635754d9921da495beef283ace0d09d4a03351a1ae6b10ebd831d72504d8650a7d7741fa050ec894cec5489951d5f35ea641c4f5b29a8e5a73943c5504a217c3ad5b566e31272ad85ccb0869f397b584e8b1c72343dcf84c44d8192b7b637c0ba4fe7edfc80fe1fa37bbc8fb87c7f68381400b5c04979c6e402e63f422af9e48ccd6ef18cd61cd8c9ec336745487971ff82ba3c06669880652012531f284dad7c89204460624a84068de36c8fcfb01e454af44a2546ea6ffa2bce678cb2a89286968b93cd5d7b8ef37b5595ce482920be609047b24dbb521930adfaa3e1ca8e95bd504f513193bb3d17aee028ea615f639c827513a84fbd6912e111998e44deb3e77ef36366cb0b00aa1af68e42dc5acb20e5c655ffcca9ac0913fa309495fa4a46958df2ff5501259700cf22192d40fb3909c4175bef15df8e80eb03f2cff00a8ae9c10f54f62c845cf4521735d9c79dbaee8aa2156fab8baa73e279d8aff5786a03590e28072f069404fcc1947604db210134e4fd54e5bd6d45753391ffb28ed65e3a92067fda7901a5633952cfd984dd84bb64a3dccaef5b08cd72710b0ed2e573bdb12b360cfc3c283a4adfe4c8769027d2cf2c68cb1b25afbe430463e08cfd4d8a366cbd9d4af9f7108e127a8cbe760842d64e19afeb660ed6ae7e0db41d2a1ff9874cee0751ef86d4598e13ec7a633307887d7d09ddf2e69c4d1cbe7bd36b62f3bdbfbf69ec72a139e55d367a2756a97db8be6ae2c03bc5a1a8380e540342b116fd5aab8e421b0e26fb0e1ae8f5825ac39ab8193480ff4f9cb86bbd8e389e7fd5e57a29867ae6b834a37138747b7434e868c86e4f920d86e418403d95b64e9df78dd789b420b888b90b61ac2f76dd8d9d3d22dc25733213eeba79afd98d1ab849c2f33c9e285e54ea5a0cf2c37b58700aad2090eccd2519004850f3bca276c02ab03b56b739efb25b3084c665fa13bab69e91532a633f776bff7d4288bc736a9f2a796fe99e2de04c6f18c265897ac01f83ef2ff3dc7d25cb2ade93a1430d093ed03ddf6c8f869b254c6f093a092c2f3abdd68bdac099f191e2a25447438a4a996ecfd3e0493cc42f5f4afcedee3cef85ee3205b47dd9e285480ca818219429f51371947c09507db2a6175d60d69f844f9d269f9c3f5f75b0365d3d243679f7398e7d3d1c053893e79e3c617898c55989b5b3811850af38b4f0ff9968dd7cfbe952625e1abb7c51542ee81741e76119db05f968fc92bae8566c63107ba3c5e725a507b53932088e1fae44c901260e2821c9117cb36153266e599f423218bc492a6691cb10d4492f3dd7fba462cb1477274af6bff4eb74e17be566e3dcbe37ce690310d699a15f3604687d59c796f81e73079b1bf392067eb1473cc26862c1d920698d3add46c4d4769f4eeb11d777b4a193fa9cd1577d75ff25a0e55a4ebb5bd47b1896cef474764f9b7892397293c148c0ea3c8d572417d03f6ab56b750135e6756d4a34aec0c620359507693a6fb5d43c0a76df83a0813d545f2e64f7c5c1a5d494f22f31fd42e899f5d90efc8653cbd16c7b5501e97657cd97728d6e7375caabaf66735faabf56444b09a4e5a919bfe5eb0643a3e44e187c1d1b2fb5ace5df9957a4594687eb69853ec4660ce49c40c572a0f708aeeca04d0685f460439482d2496a21e0ada7ce67decf106487b50f32f15884f0e96821119b05637ff4bf092b1d517497af18e332");

        xecureSmart.SetAttribute("storage", "hard,removable,pkcs11");
        xecureSmart.SetAttribute("sec_option", "0:hard:iccard");
        xecureSmart.SetAttribute("seckey", "XW_SKS_SFVIRTUAL_DRIVER");
        xecureSmart.SetAttribute("sec_context", "30820647020101310b300906052b0e03021a0500302306092a864886f70d010701a01604147265617665722e736f6674666f72756d2e636f6da0820467308204633082034ba003020102020107300d06092a864886f70d01010505003077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d301e170d3034303431393030303030305a170d3333303131333030303030305a308192310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e311e301c060355040b1315536563757269747920524e44204469766973696f6e311c301a06035504031313536f6674666f72756d205075626c69632043413125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d30820121300d06092a864886f70d01010105000382010e00308201090282010043340b4e1f2f30d6634c818e9fa4b35c199e0628503dbe0d1f5ad2c05890a918408dc330c991083bc7cdfc50021303c04afab4cb522d22fced11d1be6559835f1f000d466120cff97a2a80e4fdf972ac127f9bb8e8ddb84974323e4cb822c5f15b22f82da3de6ef61a0b6798ca49a85af3d8f8298912b4d26411e2e1635c081a3306931716c5e56b279c4d36068a4b645c10aa582693086e14132ba67fb03526312790261f9c641993e2ffc3fd9e8df3efebfddecd722e874d6366ad1252ac0d8bddb5674533cc2717a7342e5cfb18f8a301e7196ca33d6c3bb7e1f1e4bee34f5358af6ae0fd52a9fc3bdd4925f5eab7db6628e24738f6c882bb0aaa0e10afbf0203010001a381de3081db301f0603551d2304183016801409b5e27e7d2ac24a8f56bb67accebb93f5318fd3301d0603551d0e041604142e49ab278ae8c8af977537de8b74bb240e0d275f300e0603551d0f0101ff04040302010630120603551d130101ff040830060101ff02010030750603551d1f046e306c306aa068a06686646c6461703a2f2f6c6461702e736f6674666f72756d2e636f6d3a3338392f434e3d58656375726543524c505542432c4f553d536563757269747920524e44204469766973696f6e2c4f3d536f6674666f72756d20436f72706f726174696f6e2c433d4b52300d06092a864886f70d010105050003820101003ce700a0492b225b1665d9c73d84c34f7a5faad7b397ed49231f030e4e0e91953a607bd9006425373d490ef3ba1cf47810ca8c22fabe0c609f93823efdede64744458e910267f9f857c907318e286da6c131c9dd5fada43fd8cfdf6bd1b1b239338cea83eb6b6893b88fbcfd8e86a677b7270ad96be5a82b40569efc2dda6df4bcd642d067183186d6cace6c8f73b80f30b57acb3bcd5cbbc51307922d5edb38cb0d90c3917a8e37534183ba10f403c1c034287f39442df795050f39d78ddad97da8a43f02d7641549af9b5d68908e49faa8a1597cfed4a43baadd42c8fe4fd44c96d314df56147b8a7fa6ba65ffdee9ed3a5da52ef9ac7f9ca5afb633e1ccdf318201a33082019f020101307c3077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d020107300906052b0e03021a0500300d06092a864886f70d0101010500048201000e1c302b83a002ac95434a1f33b5907f1641d5bb444ff190608a182c89a1668875236bc90713677754c956041c956b79b4218a6ca3c776c0a152236d6d58a70b7ab220d5c56181165052da2201969e4aea705eea07320135086ad66f3224a972e222c289c197769a283d74b1ab2b5ff4871bff2c9590e7259a1def18c47eba3275a8b974774089b6be4b43702c7ea8bc3c4eba77f9ac81018168ceb0366a00038a83254df56e893dd761abe735c1f3ccc75bfb7efc21a19b0e55c0e590b19ce0d013d3db47ea22280ef13f375cbbd4d673cb2d553bf7d390668685abb889940a9e00d28a0b618df8b53f67e628bb303430c527585507ebd79d6605d4e577450b");
    }

    /**
     * 인증서 공유 라이브러리 초기화
     */
    private void initXecureLibrary() {
        XCSInitialize xcs = new XCSInitialize();
        xcs.setPackageName(getPackageName());
        xcs.initializeLibrary();
    }

    /**
     * Opens the picked image and decodes it with inSampleSize 4, which divides each dimension by
     * four (4000×3000 becomes 1000×750). It then overwrites camera_photo.png in the app's external
     * files folder, which PhotoUploadTask uploads next. If the URI cannot be opened, decodeStream
     * receives null.
     */
    private void loadCameraPhoto(Uri imageUri) {

        InputStream imageStream = null;
        try {
            imageStream = getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            Log.e("AndroidKidsLove2", e.toString());
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap photo = BitmapFactory.decodeStream(imageStream, null, options);
        if (imageStream != null) {
            try {
                imageStream.close();
            } catch (IOException e) {
                Log.e("AndroidKidsLove2", e.toString());
            }
        }

        String imagePath = new File(getExternalFilesDir(null), "camera_photo.png").getAbsolutePath();
        saveBitmapAsPng(photo, imagePath);
    }

    /**
     * Entry point for certificate login. It only logs and starts the asynchronous signCertLogin.
     */
    public static void loginCert() {
        Log.d("AndroidKidsLove2", "loginCert()");
        startLoginCert();
    }

    /**
     * Used by uiHandler message 201 when the requested login type is "cert".
     */
    public static void loginCertEntry() {
        loginCert();
    }

    /**
     * Binds the four tab buttons that onPageFinished recolors, then starts the cookie, library and
     * first-load sequence. It must run after setContentView, or findViewById returns null.
     */
    private void initMainView() {
        Log.d("KSO", "openMainPage");

        homeTabButton = (Button) findViewById(R.id.btn_tab_menu_home);
        myTabButton = (Button) findViewById(R.id.btn_tab_menu_my);
        expertTabButton = (Button) findViewById(R.id.btn_tab_menu_expert);
        certTabButton = (Button) findViewById(R.id.btn_tab_menu_cert);

        initCookiesAndServices();
    }

    /**
     * HttpClient 쿠키를 WebView 쿠키로 동기화
     *
     * @param httpClient
     */
    public static void syncCookies(DefaultHttpClient httpClient) {
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (!cookies.isEmpty()) {
            StringBuilder sbCookie = new StringBuilder();
            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath();
                Log.d("TAG", "cookieString:" + cookie.getName() + "; path=" + cookie.getPath());
                CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
                CookieSyncManager.getInstance().sync();

                sbCookie.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
                if (i == cookies.size() - 1) {
                    String domain = cookie.getDomain();
                    sbCookie.append("Domain=").append(domain).append(";Path=").append(cookie.getPath());
                }
            }

            cookieString = sbCookie.toString();
            Log.d("TAG", "COOKIE:" + cookies.size());
        }
    }

    /**
     * Stored for uiHandler message 120, which loads this URL instead of the main page and then
     * clears it.
     */
    public void setPendingUrl(String url) {
        this.pendingUrl = url;
    }

    /**
     * false hides the list and shows the web area. true shows the list and reloads it from the
     * database on a background thread, then binds it in onPostExecute on the UI thread.
     */
    public void showZzimList(boolean show) {
        if (show == false) {
            findViewById(R.id.zzim_layout).setVisibility(View.GONE);
            findViewById(R.id.web).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.zzim_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.web).setVisibility(View.GONE);

            new AsyncTask<Void, String, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // When the database returns no rows, zzimAdapter keeps any earlier instance
                    // here. onPostExecute replaces it because the count text is "0".
                    ArrayList items = ZzimDao.getAll(Android_KidsLove2Activity.this);
                    if (items.size() > 0) {
                        zzimAdapter = new ZzimAdapter(Android_KidsLove2Activity.this, R.layout.item_searchmenu, items);
                        zzimCountText = String.valueOf(items.size());
                    } else {
                        zzimCountText = String.valueOf(0);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    ListView list = (ListView) findViewById(R.id.list_zzim);

                    if (loadingDialogController.isShowing()) {
                        loadingDialogController.dismiss();
                    }

                    if (zzimAdapter != null) {
                        list.setAdapter(zzimAdapter);
                    }

                    zzimTotalText = (TextView) findViewById(R.id.total);
                    zzimTotalText.setText(Html.fromHtml(String.format(getString(R.string.zzim_total), zzimCountText)));

                    // A zero count gets an empty adapter so stale rows disappear. No item click
                    // listener is attached in that case.
                    if ("0".equals(zzimCountText)) {
                        ArrayList items = new ArrayList();
                        zzimAdapter = new ZzimAdapter(Android_KidsLove2Activity.this, R.layout.item_searchmenu, items);

                        list.setAdapter(zzimAdapter);
                    } else {
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @SuppressWarnings("rawtypes")
                            @Override
                            public void onItemClick(AdapterView parent, View v,
                                                    int position, long id) {
                                // Opens the facility summary by stcode in zzimWebView rather than
                                // the main WebView, hides the list, and shows the web area.
                                ZzimItem zzimItem = (ZzimItem) parent.getAdapter().getItem(position);

                                zzimWebView.loadUrl("https://mcis.childcare.go.kr//info/view/mSummaryInfoSl.jsp?flag=YJ&appAuth=appkey&stcode=" + zzimItem.getStcode());

                                findViewById(R.id.zzim_layout).setVisibility(View.GONE);
                                findViewById(R.id.web).setVisibility(View.VISIBLE);
                                zzimWebView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }.execute();
        }
    }

    /**
     * Opens the image picker with request code 118. Its result starts PhotoUploadTask from
     * onActivityResult whatever the result code is.
     */
    public void openGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");

        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra("outputX", 50);
        intent.putExtra("outputY", 50);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 118); ///갤러리 실행
    }

    /**
     * Sets up the main WebView on the UI thread: a new client and chrome client, settings, the
     * JavaScript bridge and the download handling. It then loads either a push destination taken
     * from the launching intent or url. Each call replaces the clients and adds the bridge again.
     */
    public void loadWebView(final String url, boolean z) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("KSO", "webViewExcute start");
                Log.d("KSO", "webViewExcute view gone");

                DebugLog.log("webViewExcute mUrl : " + currentUrl);
                mainWebView = (WebView) findViewById(R.id.main_webview);

                MainWebViewClient webViewClient =
                        new MainWebViewClient(Android_KidsLove2Activity.this, appContext) {

                            // Turns an intent: URL into an Intent. Adding BROWSABLE and clearing
                            // the component and selector leaves resolution to the intent's action,
                            // data and category. If nothing handles it and a package is named, it
                            // opens a market details URI for that package. It returns false only
                            // when parsing fails or no package is given.
                            private boolean handleIntentScheme(String intentUrl) {
                                Intent intent;
                                try {
                                    intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME);
                                } catch (URISyntaxException e) {
                                    return false;
                                }
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);

                                try {
                                    Android_KidsLove2Activity.this.startActivity(intent);
                                    return true;
                                } catch (ActivityNotFoundException e) {
                                    String packageName = intent.getPackage();
                                    if (!TextUtils.isEmpty(packageName)) {
                                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                                        Android_KidsLove2Activity.this.startActivity(marketIntent);
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }

                            @Override
                            public void onLoadResource(WebView view, String url) {
                                super.onLoadResource(view, url);
                            }

                            // After each page load it closes the loading dialog, continues a
                            // pending push link, answers a stored callback with the saved
                            // quick-menu value, and highlights the tab that matches the URL.
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                Log.i("AndroidKidsLove2", "onPageFinished(WebView view, String url)");
                                DebugLog.log("url onPageFinished ===> " + url);
                                super.onPageFinished(view, url);

                                DebugLog.log("loading popup isShowDialog ===> " + loadingDialogController.isShowing());

                                if (loadingDialogController.isShowing()) {
                                    loadingDialogController.dismiss();
                                    // The push link loads only after a main page finishes.
                                    // isPendingPushLoad is cleared first, so the reload cannot
                                    // repeat itself.
                                    if (isPendingPushLoad && url.contains("mMain.do")) {
                                        isPendingPushLoad = false;
                                        mainWebView.loadUrl(getIntent().getStringExtra("linkUrl"));
                                    }
                                }

                                Log.d("KSO", "onPageFinished");
                                Log.d("KSO", "onPageFinished url : " + url);
                                Log.d("KSO", "onPageFinished callBackMethod : " + callbackMethod);

                                // callbackMethod comes from uiHandler message 202. It is answered
                                // with the "quickMenu" preference (or "") on the next finished
                                // page and then cleared, so it fires once.
                                if (!"".equals(callbackMethod)) {
                                    Log.d("KSO", "webViewExcute callBack");
                                    String value = getSharedPreferences("setup", MODE_PRIVATE).getString("quickMenu", "");
                                    mainWebView.loadUrl("javascript:" + callbackMethod + "('" + value + "')");
                                    callbackMethod = "";
                                }

                                // The first matching check wins. The login view highlights the
                                // home tab, and any URL that matches nothing deselects all four
                                // tabs.
                                if (url.contains("https://mcis.childcare.go.kr//mMain.do")) {
                                    homeTabButton.setTextColor(getColor(R.color.color_0175E4));
                                    expertTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    myTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    certTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    homeTabButton.setSelected(true);
                                    expertTabButton.setSelected(false);
                                    myTabButton.setSelected(false);
                                    certTabButton.setSelected(false);
                                } else if(url.contains("/counsel/selectCounsel") || url.contains("/counsel/counsel")) {
                                    homeTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    expertTabButton.setTextColor(getColor(R.color.color_0175E4));
                                    myTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    certTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    homeTabButton.setSelected(false);
                                    expertTabButton.setSelected(true);
                                    myTabButton.setSelected(false);
                                    certTabButton.setSelected(false);
                                } else if(url.contains("/myroom/")) {
                                    homeTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    expertTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    myTabButton.setTextColor(getColor(R.color.color_0175E4));
                                    certTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    homeTabButton.setSelected(false);
                                    expertTabButton.setSelected(false);
                                    myTabButton.setSelected(true);
                                    certTabButton.setSelected(false);
                                } else if(url.contains("https://mcis.childcare.go.kr//cert/crtfcMnAdit.do")) {
                                    homeTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    expertTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    myTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    certTabButton.setTextColor(getColor(R.color.color_0175E4));
                                    homeTabButton.setSelected(false);
                                    expertTabButton.setSelected(false);
                                    myTabButton.setSelected(false);
                                    certTabButton.setSelected(true);
                                } else if(url.contains("https://mcis.childcare.go.kr//usr/mLoginView.do")) {
                                    homeTabButton.setTextColor(getColor(R.color.color_0175E4));
                                    expertTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    myTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    certTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    homeTabButton.setSelected(true);
                                    expertTabButton.setSelected(false);
                                    myTabButton.setSelected(false);
                                    certTabButton.setSelected(false);
                                }  else {
                                    homeTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    expertTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    myTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    certTabButton.setTextColor(getColor(R.color.view_tab_menu_title_off));
                                    homeTabButton.setSelected(false);
                                    expertTabButton.setSelected(false);
                                    myTabButton.setSelected(false);
                                    certTabButton.setSelected(false);
                                }
                            }

                            // Shows the loading dialog at the start of each page unless it is
                            // already visible or the activity is finishing. It records currentUrl,
                            // which login message 201 passes to the login screen, and detects
                            // logout.
                            @Override
                            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                                // loading popup
                                Log.i("AndroidKidsLove2", "onPageStarted(WebView view, String url, Bitmap favicon)");
                                DebugLog.log("url onPageStarted ===> " + url);

                                Log.d("KSO", "webViewExcute started url : " + url);
                                super.onPageStarted(webView, url, bitmap);
                                // 다이얼로그 처리
                                if (loadingDialogController == null || !loadingDialogController.isShowing()) {
                                    if (Android_KidsLove2Activity.this.isFinishing() == false) {
                                        loadingDialogController.show();
                                    }
                                }

                                currentUrl = url;

                                Log.d("KSO", "############### SET URL : " + currentUrl);
                                Log.d("KSO", "############### set getUrl : " + url);

                                Log.d("TAG", "===========<>버튼색깔change");
                                menuUrl = getMenuUrl();

                                // 로그아웃 처리
                                if (url.indexOf("/selectLogout.do") > -1) {
                                    isLoggedIn = false;
                                    isLoginSuccess = false;
                                    loginType = null;
                                    memberId = null;
                                    if (CookieManager.getInstance() != null) {
                                        Log.d("TAG", "CookieManager 지우기");
                                        CookieManager.getInstance().removeAllCookie();
                                    }

                                    SharedPreferences autoLogin = getSharedPreferences("setup", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = autoLogin.edit();
                                    editor.putString("autoLogin", "false");
                                    editor.putString("id", null);
                                    editor.commit();

                                    // 탭로그인 표시
                                    MActivity.setTabLoginIcon();
                                }
                            }

                            // Returning true stops the WebView from loading the URL. Site URLs
                            // return false and load inside the app. Network URLs elsewhere open in
                            // an external app. Other schemes go to handleIntentScheme or to
                            // ACTION_VIEW, with a store fallback.
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                                DebugLog.log("main url ===> " + url);
                                boolean isHandler = false;

                                if (!url.startsWith("https://mcis.childcare.go.kr/")) {
                                    if (!URLUtil.isNetworkUrl(url) && !URLUtil.isJavaScriptUrl(url)) {
                                        Uri uri = Uri.parse(url);
                                        String scheme = uri.getScheme();
                                        Log.d("tttttt", "scheme ===> " + scheme);
                                        if ("intent".equals(uri.getScheme())) {
                                            isHandler = handleIntentScheme(url);
                                        } else {
                                            try {
                                                Android_KidsLove2Activity.this.startActivity(new Intent("android.intent.action.VIEW", uri));
                                            } catch (ActivityNotFoundException e) {
                                                // When no app handles the scheme, a few known
                                                // schemes map to a fixed package id. An unknown
                                                // scheme leaves the id empty, and the store page
                                                // opens only if something can resolve it.
                                                String packageName = "";
                                                if(scheme.equals("tauthlink")) {
                                                    packageName ="com.sktelecom.tauth";
                                                } else if(scheme.equals("smartotplink")) {
                                                    packageName ="com.lguplus.smartotp";
                                                } else if(scheme.equals("ktauthlink")) {
                                                    packageName ="com.kt.ktauth";
                                                } else if(scheme.equals("naversearchapp")) {
                                                    packageName ="com.nhn.android.search";
                                                } else if(scheme.equals("kakaotalk")) {
                                                    packageName ="com.kakao.talk";
                                                } else if(scheme.equals("sbankandnor")) {
                                                    packageName ="com.shinhan.sbanking";
                                                } else if(scheme.equals("payco")) {
                                                    packageName ="com.nhnent.payapp";
                                                }
                                                Intent installIntent = new Intent("android.intent.action.VIEW");
                                                installIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                                // 실행 가능한 앱이 있을 때만 이동
                                                if (installIntent.resolveActivity(getPackageManager()) != null) {
                                                    startActivity(installIntent);
                                                }
                                            }
                                            isHandler = true;
                                        }
                                    }
                                    // Any http or https URL outside the site is handed to the
                                    // system viewer and never loaded in the WebView.
                                    if (URLUtil.isNetworkUrl(url)) {
                                        Android_KidsLove2Activity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                                        isHandler = true;
                                    }
                                }
                                return isHandler;
                            }
                        };

                // The same progress bar is given to both clients, so either one can update it.
                webViewClient.setProgressBar((ProgressBar) findViewById(R.id.main_web_progress));
                mainWebView.setWebViewClient(webViewClient);

                MainWebChromeClient webChromeClient = new MainWebChromeClient(Android_KidsLove2Activity.this);
                chromeClient = webChromeClient;
                webChromeClient.setProgressBar((ProgressBar) findViewById(R.id.main_web_progress));
                mainWebView.setWebChromeClient(webChromeClient);

                mainWebView.getSettings().setJavaScriptEnabled(true);
                mainWebView.getSettings().setGeolocationEnabled(true);

                String orgAgent = mainWebView.getSettings().getUserAgentString();
                // The appended marker lets the server recognize requests that come from this app's
                // WebView.
                mainWebView.getSettings().setUserAgentString(orgAgent + "APP_ISARANG_WEBVIEW_CONNECTED");

                // The cache mode is set twice, and the later LOAD_NO_CACHE is the one that takes
                // effect.
                mainWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                mainWebView.getSettings().setDomStorageEnabled(true); // 로컬스토리지 사용여부
                mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); // 렌더링 우선순위
                mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 캐쉬사용 안함

                mainWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                // cookieManager is a static field set in initCookiesAndServices, which always runs
                // before uiHandler message 0 reaches this point.
                cookieManager.setAcceptThirdPartyCookies(mainWebView, true);// 3자 쿠키 허용

                mainWebView.getSettings().setTextZoom(100);
                // 디버깅 모드
                WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

                Log.d("KSO", "webViewExcute javascriptExtension");
                WebViewInterface mWebViewInterface = new WebViewInterface(appContext, instance, mainWebView);
                // Pages reach WebViewInterface through the JavaScript name "android". That
                // interface receives appContext and instance, so both must already be set.
                mainWebView.addJavascriptInterface(mWebViewInterface, "android");

                mainWebView.setDownloadListener(new DownloadListener() {

                    @Override
                    public void onDownloadStart(String url, String userAgent,
                                                String contentDisposition, String mimetype,
                                                long contentLength) {

                        Log.d("TAG", url);
                        Log.d("TAG", contentDisposition);
                        Log.d("TAG", mimetype);

                        // data: URIs never reach the network downloader. They are decoded and
                        // written directly by saveBase64File.
                        if (url.startsWith("data:")) {
                            saveBase64File(url);
                            return;
                        }

                        // Without a Content-Disposition header the name is the URL text from the
                        // last "/", slash included: ".../a/file.zip" gives "/file.zip".
                        String fname = "";
                        Log.d("TAG", "contentDisposition is null ========>>>>>>>> " + contentDisposition.isEmpty());
                        if (contentDisposition.isEmpty()) {
                            fname = url.substring(url.lastIndexOf("/"));
                        } else {
                            String decodeContentDisposition = "";
                            try {
                                decodeContentDisposition = URLDecoder.decode(contentDisposition, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The decoded header is split at "filename=", and quotes, semicolons,
                            // "?" and "/" are stripped. For example, attachment;
                            // filename="report.pdf"; gives report.pdf.
                            String[] dispositionParts = decodeContentDisposition.split("filename=");
                            fname = (dispositionParts.length > 1 ? dispositionParts[1] : url.substring(url.lastIndexOf("/"))).replace("\"", "").replace(";", "").trim().replaceAll("[?]", "").replaceAll("[/]", "");
                            Log.d("TAG", "url:" + url + ", mimeType:" + mimetype + ",fName:" + fname);
                        }
                        // The download runs as FileDownloadTask into the app's external files
                        // folder, using the URL, MIME type and file name derived above.
                        FileDownloadTask fileDownloadTask = new FileDownloadTask(Android_KidsLove2Activity.this, getApplicationContext());
                        fileDownloadTask.execute(url, mimetype, fname, getExternalFilesDir(null).getAbsolutePath());
                    }
                });

                // A push extra above 1 marks a launch from a notification, and it is rewritten to
                // 1. A link on the site loads in the WebView and sets isPendingPushLoad. An
                // outside link opens externally and the push list loads. With no link, the count
                // just rewritten to 1 is read back, so the push list loads.
                if (getIntent().getIntExtra("push", 0) > 1) {
                    getIntent().putExtra("push", 1);
                    Intent intent = getIntent();
                    String push_url = intent.getStringExtra("linkUrl");
                    if (push_url != null && !push_url.isEmpty()) {
                        PrefsHelper.saveString(appContext, "linkUrl", "");
                        if (push_url.startsWith("https://mcis.childcare.go.kr/")) {
                            mainWebView.loadUrl(push_url);
                            isPendingPushLoad = true;
                        } else {
                            Intent intentw = new Intent(Intent.ACTION_VIEW, Uri.parse(push_url));
                            startActivity(intentw);
                            mainWebView.loadUrl("https://mcis.childcare.go.kr//push/list.do");
                        }
                    } else {
                        pushCount = intent.getIntExtra("push", 0);
                        if (pushCount > 0) {
                            // push 값을 초기화하여 중복 처리를 막음
                            intent.putExtra("push", 0);

                            mainWebView.loadUrl("https://mcis.childcare.go.kr//push/list.do");
                        }
                    }
                } else {
                    Log.d("KSO", "===== url ===== : " + url);
                    mainWebView.loadUrl(url);
                }

                // 탭로그인 표시
                MActivity.setTabLoginIcon();
            }
        });
    }

    /**
     * The stored "menuType" picks the main page: "0" gives mMain.do, "1" gives mMain1.do, and
     * anything else, including an unset "", gives mMain2.do.
     */
    public String getMenuUrl() {
        menuType = getSharedPreferences("setup", MODE_PRIVATE).getString("menuType", "");
        if (menuType.equals("0")) {
            return "/mMain.do?agentFlag=A&appAuth=appkey";
        } else if (menuType.equals("1")) {
            return "/mMain1.do?agentFlag=A&appAuth=appkey";
        }
        return "/mMain2.do?agentFlag=A&appAuth=appkey";
    }

    /**
     * Returns "" when no WebView exists yet. Otherwise it returns whatever the WebView reports,
     * which can be null before any page has loaded.
     */
    public String getCurrentUrl() {
        String getUrl = "";
        if(mainWebView != null) {
            getUrl = mainWebView.getUrl();
        }
        Log.d("AndroidKidsLove2", "getUrl:::" + getUrl);
        return getUrl;
    }

    /**
     * Dispatches on request code. signCertLogin also calls it directly from a background thread,
     * which is why the branches that touch the WebView go through runOnUiThread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("KSO", "============== onAtivityResult ==============");
        Log.d("KSO", "requestCode : " + requestCode);
        Log.d("KSO", "resultCode : " + resultCode);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // This branch reads the "data" int extra, so data must be non-null for request 0
                // with RESULT_OK.
                int codeNo = Integer.parseInt(AndroidUtil.defaultIfEmpty(Integer.toString(data.getExtras().getInt("data")), "0"));
                System.out.println("codeNo = " + codeNo);
            } else if (resultCode == 1) {
                loadMainPage();
            } else if (resultCode == 6) {
                setTabLoginIcon();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.reload();
                    }
                });
            }
        } else if (requestCode == 300) {
            if (resultCode == 14) {
                menuType = getSharedPreferences("setup", MODE_PRIVATE).getString("menuType", "");
                Log.d("KSO", "mMenuType : " + menuType);

                menuUrl = getMenuUrl();

                initMainView();
            }
        } else if (requestCode == 118) {
            // The photo upload starts for every result code. A cancelled picker passes null data,
            // and the upload then runs with no photo file.
            new PhotoUploadTask().execute("", "0", data);
        } else if (requestCode == 104) {
            if (resultCode == 6) {
                Log.d("KSO", "tab login success");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.reload();
                    }
                });
            }
        } else if (requestCode == 1) {
            if (resultCode == 6) {
                final String nextUrl = data != null ? data.getStringExtra("url") : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(nextUrl)) {
                            mainWebView.loadUrl(nextUrl);
                        } else {
                            mainWebView.reload();
                        }
                    }
                });
            } else if (resultCode == RESULT_CANCELED) {
                loadMainPage();
            }
        } else if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                fileChooserCallback = chromeClient.getFileCallback();
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileChooserCallback = null;
            } else {
                fileChooserCallback = chromeClient.getFileCallback();
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = null;
            }
        } else if (requestCode == 500) { // 위치 설정 결과
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            String provider = LocationManager.GPS_PROVIDER;
            if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
            DebugLog.log("main location22 resultCode ===> " + resultCode);
            DebugLog.log("main location22 callFunc ===> " + locationCallbackMethod);
            if (resultCode != RESULT_CANCELED) {
                if ((loadingDialogController == null || !loadingDialogController.isShowing()) && !isFinishing()) {
                    if (loadingDialogController.isShowing()) {
                        loadingDialogController.dismiss();
                    }
                    loadingDialogController.show();
                }
            }
            DebugLog.log("main location22 ===> " + lastKnownLocation);
            DebugLog.log("main location22 isLocation ===> " + isLocationKnown);
            if (lastKnownLocation != null) {
                isLocationKnown = true;
                lastKnownLocation.getProvider();
                double lastLongitude = lastKnownLocation.getLongitude();
                double lastLatitude = lastKnownLocation.getLatitude();
                lastKnownLocation.getAltitude();

                DebugLog.log("main mLongitude22 : " + longitude);
                DebugLog.log("main mLatitude22 : " + latitude);

                JsonObject json = new JsonObject();

                // A latitude of 0.0 means the listener has not stored a fix yet, so the last-known
                // values are sent. Once a fix exists, the listener's newer coordinates are sent
                // instead.
                if (latitude == 0.0) {
                    json.addProperty("latitude", lastLatitude);
                    json.addProperty("longitude", lastLongitude);
                } else {
                    json.addProperty("latitude", latitude);
                    json.addProperty("longitude", longitude);
                }

                final String script = "javascript:" + locationCallbackMethod + String.format("('%s')", json);
                DebugLog.log("main json22 ==> " + json);
                DebugLog.log("main callbackMethod22 ==> " + arsCallbackMethod);
                DebugLog.log("main call22 ==> " + script);
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.evaluateJavascript(script, null);
                    }
                });
            } else {
                isLocationKnown = false;
            }

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0F, locationListener);
        } else if (resultCode == RESULT_OK) { // QR 스캔 결과
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult == null) return;
            DebugLog.log("Code ===> " + scanResult.getContents());
            if (scanResult.getContents() != null) {
                final String script = "javascript:callQrCodeCallback(" + JSONObject.quote(scanResult.getContents()) + ")";
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    /**
     * Same two-press exit logic as backPressedCallback, except that the second press falls through
     * to the default back handling instead of killing the process.
     */
    @Override
    public void onBackPressed() {
        DebugLog.log("onBackPressed canGoBack(mMainWebView) ===> " + canWebViewGoBack(mainWebView));
        if (!canWebViewGoBack(mainWebView)) {
            if (!backPressedOnce) {
                Toast.makeText(this, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
                backPressedOnce = true;
                backHandler.sendEmptyMessageDelayed(0, 2000L);
                return;
            }

            super.onBackPressed();
        } else {
            mainWebView.goBack();
        }
    }

    /**
     * Views tagged with an ApplicationInfo are left entirely to the superclass. Each tab id loads
     * its fixed page, and two different ids lead to the same payment page.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getTag() instanceof ApplicationInfo) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_tab_menu_web_home) {
            loadMainPage();
        } else if (id == R.id.btn_tab_menu_home) {
            menuUrl = getMenuUrl();
            mainWebView.loadUrl("https://mcis.childcare.go.kr//mMain.do");
        } else if (id == R.id.btn_tab_menu_web_my) {
            mainWebView.loadUrl("https://mcis.childcare.go.kr//myroom/payment/selectPaymentInfo.do");
        } else if (id == R.id.btn_tab_menu_expert) {
            mainWebView.loadUrl("https://mcis.childcare.go.kr//counsel/selectCounselList.do?bbsCd=1005");
        } else if (id == R.id.btn_tab_menu_my) {
            mainWebView.loadUrl("https://mcis.childcare.go.kr//myroom/payment/selectPaymentInfo.do");
        } else if (id == R.id.btn_tab_menu_cert) {
            mainWebView.loadUrl("https://mcis.childcare.go.kr//cert/crtfcMnAdit.do");
        }
    }

    /**
     * appContext and instance are set first because the loading dialog controller and later steps
     * read them. A rooted device only gets the blocking dialog. Otherwise, if permissions are
     * already granted the main UI starts at once; if not, the same start-up sequence runs after
     * permission result 300.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;
        instance = this;

        // 프래그먼트 매니저 참조
        fragmentManager = getSupportFragmentManager();

        loadingDialogController = new LoadingDialogController(instance, appContext);

        // 루팅폰 체크
        if(RootDetector.isDeviceRooted()) {
            new RootDeviceDialog(appContext, "루팅(탈옥)한 기기에서는 사용 불가합니다.", null, "확인", new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only message 1 from the rooted-device dialog is acted on: the task is
                    // removed and the process ends.
                    if(msg.what == 1) {
                        moveTaskToBack(true); //태스크를 백그라운드로 이동
                        finishAndRemoveTask();
                        Process.killProcess(Process.myPid());
                    }
                }
            });
        } else {
            // 미디어, 카메라, 저장 권한
            boolean permissionsCheck = PermissionChecker.hasStorageAndCameraPermissions(appContext);
            if (!permissionsCheck) {
                // Android 13 and later ask for the media permissions set, while older versions ask
                // for the legacy storage set, both with request code 300.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermissions(AppConfig.mediaPermissions, 300);
                } else {
                    requestPermissions(AppConfig.legacyPermissions, 300);
                }
            }
            // The back callback is registered whether or not the permissions were granted.
            instance.getOnBackPressedDispatcher().addCallback(instance, backPressedCallback);

            if (permissionsCheck) {
                sendBroadcast(new Intent("com.mw.Android_KidsLove2.receiver.ACTION_BADGE_ALARM").setPackage(getPackageName()));
                setContentView(R.layout.android_kidslove2activity_new);
                menuType = getSharedPreferences("setup", MODE_PRIVATE).getString("menuType", "");
                AppConfig.isSetMenuType = "N";
                DebugLog.log("mMenuType : " + menuType);
                menuUrl = getMenuUrl();
                initMainView();
                menuManager = new CertificateHelper();
                // ARS 사용권한
                ArsPermissionHelper.getInstance().checkArsPermissions(instance);
            }

            // The second CertificateHelper and the install UUID are created on every non-rooted
            // start, even while permissions are still pending.
            certManager = new CertificateHelper();
            // uuid 생성
            generateUuidIfAbsent();
        }

    }

    /**
     * Dialog id 0 is a non-cancellable horizontal download progress dialog, and any other id
     * returns no dialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 0:
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setMessage("Downloading file..");
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                return downloadDialog;
            default:
                return null;
        }
    }

    /**
     * Stops location updates so the listener is not called after destruction. It clears instance
     * and the activity stack, wipes all WebView cookies, and releases the shared key listener.
     */
    @Override
    protected void onDestroy() {
        Log.d("KSO", "onDestroy");
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        instance = null;
        ActivityStack.getInstance().clear();

        super.onDestroy();
        if(CookieManager.getInstance() != null) {
            CookieManager.getInstance().removeAllCookie();
        }
        TextKeyListener.getInstance().release();
    }

    /**
     * Handles a notification tap while the activity already exists. The link comes from the new
     * intent or, failing that, from the saved "linkUrl" preference, which is cleared once used.
     * Site links load in place, outside links open externally while the push list loads, and with
     * no link a positive push count opens the push list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        pushCount = 0;
        // PUSH 진입점 처리: 누른 알림의 링크, 없으면 저장된 링크
        String push_url = intent != null ? intent.getStringExtra("linkUrl") : null;
        if (push_url == null || push_url.isEmpty()) push_url = PrefsHelper.getString(appContext, "linkUrl");
        DebugLog.log("push linkUrl ===> " + push_url);
        if (push_url != null && !push_url.isEmpty()) {
            PrefsHelper.saveString(appContext, "linkUrl", "");
            if(push_url.startsWith("https://mcis.childcare.go.kr/")) {
                mainWebView.loadUrl(push_url);
            }else {
                Intent intentw = new Intent(Intent.ACTION_VIEW, Uri.parse(push_url));
                startActivity(intentw);
                mainWebView.loadUrl("https://mcis.childcare.go.kr//push/list.do");
            }
        } else {
            if (intent != null) {
                pushCount = intent.getIntExtra("push", 0);
            }
            if (pushCount > 0) {
                // push 값을 초기화하여 중복 처리를 막음
                intent.putExtra("push", 0);
                mainWebView.loadUrl("https://mcis.childcare.go.kr//push/list.do");
            }
        }
    }

    /**
     * Hides the loading dialog when the screen is left, but only when progressDialog is non-null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null) {
            if (loadingDialogController.isShowing()) {
                loadingDialogController.dismiss();
            }
        }
    }

    /**
     * Request 300 covers media, camera and storage. Request 301 is the ARS permissions, 3000 the
     * camera for QR, and 400 location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode == 300 미디어, 카메라 권한
        if(requestCode == 300) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        instance.finish();
                    }
                }
            };
            DebugLog.log("permission permissions ===> " + Arrays.toString(permissions));
            // The first denied permission decides the outcome. If the system would not show a
            // rationale for any of these permissions, they were denied permanently and the message
            // points to settings; otherwise it asks for a restart. Either way OK finishes the
            // activity.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    DebugLog.log("permission not ===> " + grantResult);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        boolean bAT = shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO);
                        boolean bVT = shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO);
                        boolean bIM = shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES);
                        boolean bCA = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                        if (!(bAT || bVT || bIM || bCA)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("알림");
                            builder.setMessage("아이사랑 모바일 실행을 위해 권한이 필요합니다. 설정(앱 정보)에서 권한을 허용해야 합니다.");
                            builder.setPositiveButton("확인", listener);
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("알림");
                            builder.setMessage("아이사랑 모바일 실행을 위해 권한이 필요합니다. 앱을 다시 실행하여 권한을 허용해주세요.");
                            builder.setPositiveButton("확인", listener);
                            builder.show();
                        }
                        return;
                    } else {
                        boolean bWE = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        boolean bRE = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                        boolean bCA = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                        if (!(bWE || bRE || bCA)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("알림");
                            builder.setMessage("아이사랑 모바일 실행을 위해 권한이 필요합니다. 설정(앱 정보)에서 권한을 허용해야 합니다.");
                            builder.setPositiveButton("확인", listener);
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("알림");
                            builder.setMessage("아이사랑 모바일 실행을 위해 권한이 필요합니다. 앱을 다시 실행하여 권한을 허용해주세요.");
                            builder.setPositiveButton("확인", listener);
                            builder.show();
                        }
                        return;
                    }
                }
            }
            // 모든 권한이 허용된 경우 흐름
            sendBroadcast(new Intent("com.mw.Android_KidsLove2.receiver.ACTION_BADGE_ALARM").setPackage(getPackageName()));
            setContentView(R.layout.android_kidslove2activity_new);
            menuType = getSharedPreferences("setup", MODE_PRIVATE).getString("menuType", "");
            AppConfig.isSetMenuType = "N";
            DebugLog.log("mMenuType : " + menuType);
            menuUrl = getMenuUrl();
            initMainView();
            menuManager = new CertificateHelper();
            // ARS 사용권한
            ArsPermissionHelper.getInstance().checkArsPermissions(this);
        } else if(requestCode == ArsPermissionHelper.REQUEST_CODE) {  // requestCode == 301 ARS
            if(ArsPermissionHelper.getInstance().wasPermissionDenied(instance)) {
                if(!ArsPermissionHelper.getInstance().hasArsPermissions(instance)){
                    ArsPermissionHelper.getInstance().requestArsPermissions(instance);
                }
            } else {
                ArsPermissionHelper.getInstance().sendArsFlag(appContext, isARSFlag);
                ArsPermissionHelper.getInstance().clearArsInfo(appContext);
                DebugLog.log("main callSettingSetARS isARSFlag ===> " + isARSFlag);
                final String script = "javascript:" + arsCallbackMethod + String.format("('%s')", isARSFlag);
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.evaluateJavascript(script, null);
                    }
                });
                arsCallbackMethod = "";
            }
        } else if(requestCode ==  3000) { // QR
            for(int idx = 0; idx < permissions.length; idx++) {
                if (grantResults[idx] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            IntentIntegrator qrScanLauncher = new IntentIntegrator(instance);
            qrScanLauncher.setBeepEnabled(false);
            qrScanLauncher.setCaptureActivity(QRCodeReaderActivity.class);
            qrScanLauncher.initiateScan();
        } else if(requestCode ==  400) {
            // location
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            DebugLog.log("callGpsInfo mLongitude111 : " + longitude);
            DebugLog.log("callGpsInfo mLatitude111 : " + latitude);
            locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            bestProvider = locationManager.getBestProvider(criteria, true);
            DebugLog.log("location provider111 ===> " + bestProvider);
            if(bestProvider != null) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.requestLocationUpdates(bestProvider, 1000L, 0.0F, locationListener);
            }

            requestLocationAndCallback(locationCallbackMethod);
        }
    }

    /**
     * Clears the launcher badge count every time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BadgeUtil.setBadge(this, 0);
        loginCheckFlag = "N";
    }

    /** 버전명 리턴 함수 */
    String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 위치 설정을 확인하고 현재 위치를 콜백으로 전달합니다.
     */
    public void requestLocationAndCallback(final String callbackFunction) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(500L);
        locationRequest.setFastestInterval(500L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder settingsBuilder = (new LocationSettingsRequest.Builder()).addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> settingsTask = LocationServices.getSettingsClient(Android_KidsLove2Activity.getInstance()).checkLocationSettings(settingsBuilder.build());
        settingsTask.addOnSuccessListener(Android_KidsLove2Activity.getInstance(), new OnSuccessListener<LocationSettingsResponse>() {
            public void handleSettingsResponse(LocationSettingsResponse response) {
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                String provider = LocationManager.GPS_PROVIDER;
                if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
                    provider = LocationManager.NETWORK_PROVIDER;
                }
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                DebugLog.log("main location111 ===> " + lastKnownLocation);
                if (lastKnownLocation != null) {
                    isLocationKnown = true;
                    lastKnownLocation.getProvider();
                    double lastLongitude = lastKnownLocation.getLongitude();
                    double lastLatitude = lastKnownLocation.getLatitude();
                    lastKnownLocation.getAltitude();
                    DebugLog.log("main mLongitude111 : " + lastLongitude);
                    DebugLog.log("main mLatitude111 : " + lastLatitude);
                    JsonObject json = new JsonObject();
                    if (latitude == 0.0) {
                        json.addProperty("latitude", lastLatitude);
                        json.addProperty("longitude", lastLongitude);
                    } else {
                        json.addProperty("latitude", latitude);
                        json.addProperty("longitude", longitude);
                    }
                    // The function name is stored only when a last location exists. With no last
                    // location, locationCallbackMethod keeps whatever value it had, which the
                    // listener then uses on its first fix.
                    locationCallbackMethod = callbackFunction;
                    final String script = "javascript:" + callbackFunction + String.format("('%s')", json);
                    DebugLog.log("main json ==> " + json);
                    DebugLog.log("main callbackMethod ==> " + callbackFunction);
                    DebugLog.log("main call ==> " + script);
                    mainWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mainWebView.evaluateJavascript(script, null);
                        }
                    });
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0F, locationListener);
            }

            @Override
            public void onSuccess(LocationSettingsResponse result) {
                this.handleSettingsResponse(result);
            }
        });
        settingsTask.addOnFailureListener(Android_KidsLove2Activity.getInstance(), new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (exception instanceof ResolvableApiException) {
                    try {
                        DebugLog.log("main 권한 없음");
                        ((ResolvableApiException) exception).startResolutionForResult(Android_KidsLove2Activity.getInstance(), 500);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Compares the first column of each row with tableName, exactly and case-sensitively. An empty
     * cursor returns false. The cursor is left on the matching row or past the end.
     */
    public boolean hasTable(Cursor mCursor, String tableName) {
        if (mCursor.moveToFirst()) {
            do {
                String table = mCursor.getString(0);
                if (table.equals(tableName)) {
                    return true;
                }
            } while (mCursor.moveToNext());
        }
        return false;
    }
    /**
     * cookie manager 초기화
     */
    public void initCookiesAndServices() {
        CookieSyncManager.createInstance(appContext);
        cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        isLoggedIn = false;
        loginType = null;
        isLoginSuccess = false;
        memberId = null;

        // 잠시 대기 후 마지막 위치를 읽고 메인 화면 로딩 메시지 전송
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    System.out.println("sleep");
                } catch (InterruptedException e) {
                    Log.e("AndroidKidsLove2", e.toString());
                }
                // bestProvider starts as "" rather than null, and locationManager stays null until
                // a location request has run, so on a first launch this lookup is usually skipped.
                if (bestProvider != null && locationManager != null) {
                    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (locationManager.getLastKnownLocation(bestProvider) != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } else {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // Posted even when no location was read. Message 0 is what actually loads the
                // first page.
                uiHandler.sendEmptyMessage(0); // main ui calling init
            }
        };

        (new Thread(r)).start();

        xecureSmart = XecureSmart.getInstance();
        XUtil.checkResourcesUpdate(this.getApplicationContext());

        // 인증 라이브러리 초기화
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                XUtil.initializeXecureCoreConfig(getApplicationContext());
                Log.d("KSO", "############### set nativeLibraryDir : " + getApplicationInfo().nativeLibraryDir);
                XKCoreWrapperToJni.initializeLibrary(Android_KidsLove2Activity.this);
                initXecureLibrary();
                setupXecure();
            }
        }, initDelayMillis);

        LogoutHelper.registerPushToken(this);

        // Message codes: 0 is the first load, 120 a pending push URL or else the main page, 201 a
        // login request with JSON in obj, 202 a callback name in obj, and 301 the main page.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String sGb = "";
                switch (msg.what) {
                    case 0:
                        ///////////////// load main page
                        findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.drag_layer).setBackground(null);

                        Log.d("TAG", "loadUrl");
                        Log.d("KSO", "menu type : " + menuType);

                        menuUrl = getMenuUrl();
                        // The first load opens the site root rather than menuUrl. The
                        // menu-specific page comes later through loadMainPage.
                        loadWebView("https://mcis.childcare.go.kr/", true);


                        // The version check runs on its own thread. "update" equal to "Y" shows
                        // the blocking update dialog, and a null response shows a communication
                        // alert unless the activity is finishing.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject version = ServerClient.getInstance().requestVersionCheck(getVersionName());
                                    if(version != null) {
                                        if ("Y".equals(version.getString("update"))) {
                                            showUpdateDialog(version.getString("message"), version.getString("title"));
                                            return;
                                        }
                                        "N".equals(version.getString("update"));
                                    } else {
                                        if(isFinishing() == false) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialogHelper(Android_KidsLove2Activity.this).showAlert("서버와의 통신을 실패 하였습니다.");
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        // Runs on the main thread, after the first load has been queued.
                        initZzimDb();

                        getIntent().getExtras();
                        break;
                    case 120:
                        if (pendingUrl != null) { // 푸시 다이얼로그가 넘긴 URL
                            loadWebView(pendingUrl, true);
                            pendingUrl = null;
                            break;
                        }
                        loadMainPage();
                        break;
                    case 201: // login call
                        Log.d("TAG","callAppLogin><");
                        String loginTypeJson = (String) msg.obj;
                        Log.d("KSO","logintype handler : " + loginTypeJson);
                        String authType = "";
                        try {
                            // For example {"type":"cert","sGb":"G"} sets certPasswordType to 1003
                            // and starts certificate signing, which then logs in as "GCSl". Any
                            // other type opens Page_login with currentUrl, and its result comes
                            // back as request 1. A parse failure leaves the type "" and also opens
                            // Page_login.
                            JSONObject jObject = new JSONObject(loginTypeJson);
                            authType = jObject.getString("type");
                            sGb = jObject.getString("sGb");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if("G".equals(sGb)) {
                            certPasswordType = 1003;
                        } else if("N".equals(sGb)) {
                            certPasswordType = 1004;
                        } else {
                            certPasswordType = 1000;
                        }
                        String url = currentUrl;
                        Log.d("KSO", "call_app_login url : " + url);
                        if ("cert".equals(authType)) {
                            loginCertEntry();
                        } else {
                            Intent i = new Intent(getApplicationContext(), Page_login.class);
                            i.putExtra("url", url);
                            i.putExtra("type", authType);
                            startActivityForResult(i, 1);
                        }
                        break;

                    case 202: // 콜백 설정값
                        // Stores the page function that onPageFinished will call once with the
                        // quick-menu value.
                        callbackMethod = (String) msg.obj;
                        break;
                    case 301:
                        loadMainPage();
                        break;
                }
            }
        };
    }

    /**
     * Drops the favorites WebView reference and makes the main layout visible through a
     * short-lived thread and runOnUiThread. If the main WebView exists, it loads the base URL plus
     * the menu page and flags. With menuType "1" after onCreate, that is
     * "/mMain1.do?agentFlag=A&appAuth=appkey&menuType=1&isSetMenuType=N", and later calls send
     * "NO".
     */
    public void loadMainPage() {

        try {

            if (zzimWebView != null) {
                zzimWebView = null;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();

            Log.d("KSO", "mMainWebView1======> ok");
            if (mainWebView != null) {

                menuUrl = getMenuUrl();

                loadWebView("https://mcis.childcare.go.kr/" + menuUrl + "&menuType=" + menuType + "&isSetMenuType=" + AppConfig.isSetMenuType, true);
                AppConfig.isSetMenuType = "NO";
            }

        } catch (Throwable t) {
            Log.e("AndroidKidsLove2", t.getMessage(), t);
        }
    }

    /**
     * Runs on the background thread: it decodes and saves the picked photo, then uploads it with
     * certFilePath. The server reply is mapped to a message: null or unknown gives a generic
     * error, "0" the 5 MB limit, "1" an ID-number error, and a URL is loaded in the main WebView
     * with no message.
     */
    class PhotoUploadTask extends AsyncTask {

        private ProgressDialog progressDialog = new ProgressDialog(Android_KidsLove2Activity.this);
        // Cancel 시 처리
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        @Override
        protected String doInBackground(Object... params) {
            try {

                Intent data = (Intent) params[2];
                File photoFile = null;
                // 이미지 정보
                if (data != null) {
                    loadCameraPhoto(data.getData());
                    Log.d("TAG", "이미지 파라미터 있음");
                    photoFile = new File(getExternalFilesDir(null), "camera_photo.png");
                } else {
                    Log.d("TAG", "이미지 파라미터 없음");
                }

                // photoFile stays null when no intent came back, and the upload is still attempted
                // with it.
                uploadResult = MultipartUploader.upload(certFilePath, photoFile);

                if (uploadResult == null) {
                    return "오류가 발생하였습니다.\n다시 시도하여 주십시오.";
                }
                uploadResult = uploadResult.trim();
                if ("0".equals(uploadResult)) {
                    return "파일첨부는 5M까지 가능합니다.";
                }
                if ("1".equals(uploadResult)) {
                    return "본인 주민번호가 잘못 입력되었습니다. 다시 신고해 주시기 바랍니다.";
                }
                // A URL reply means success. The WebView is looked up again on the UI thread, and
                // an empty return string suppresses the result dialog.
                if (uploadResult.startsWith("http")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebView mWebView = (WebView) Android_KidsLove2Activity.this.findViewById(R.id.main_webview);
                            mWebView.loadUrl(uploadResult);
                        }
                    });
                    return "";
                }
                return "오류가 발생하였습니다.\n다시 시도하여 주십시오.";

            } catch (Exception e) {
                e.printStackTrace();
                return "오류가 발생하였습니다.\n다시 시도하여 주십시오.";
            }

        }


        // 업로드 결과 반환
        protected void showUploadResult(String result) {

            progressDialog.dismiss();
            if (result != null && result.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Android_KidsLove2Activity.this);
                builder.setTitle("알림");
                builder.setMessage(result);
                builder.setPositiveButton(
                        "확인",
                        null
                );

                builder.show();
            }
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {

            showUploadResult((String) result);
        }

        /**
         * The progress dialog cannot be cancelled, so it stays until onPostExecute closes it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.setMessage("업로드중입니다.");
            progressDialog.show();
        }
    }


    /**
     * Binds favorites rows to item_searchmenu, reusing convertView when one is offered.
     * Certificate and type icons come from fixed code lists, and a value that matches none hides
     * its icon. Each row's delete button gets a DeleteClickListener built with this adapter and
     * the row position.
     */
    class ZzimAdapter extends ArrayAdapter {
        final Android_KidsLove2Activity activity = Android_KidsLove2Activity.this;
        private ArrayList items;

        public ZzimAdapter(Context context, int textViewResourceId, ArrayList objects) {
            super(context, textViewResourceId, objects);

            this.items = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_searchmenu, null);
            }

            ZzimItem item = (ZzimItem) items.get(position);
            if (item != null) {
                TextView name = (TextView) v.findViewById(R.id.Name);
                TextView phone = (TextView) v.findViewById(R.id.Phone);
                TextView addr = (TextView) v.findViewById(R.id.Address);

                // Only the three certificate labels listed here select an icon. Any other label,
                // including null, hides the icon.
                if ("신규인증".equals(item.getCertType())) {
                    v.findViewById(R.id.img_cert).setBackgroundResource(R.drawable.category03_01);
                } else if ("재인증".equals(item.getCertType())) {
                    v.findViewById(R.id.img_cert).setBackgroundResource(R.drawable.category03_02);
                } else if ("미인증".equals(item.getCertType())) {
                    v.findViewById(R.id.img_cert).setBackgroundResource(R.drawable.category03_03);
                } else {
                    v.findViewById(R.id.img_cert).setVisibility(View.GONE);
                }

                if ("Y".equals(item.isPublic())) {
                    v.findViewById(R.id.img_pub).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.img_pub).setVisibility(View.GONE);
                }

                // The type code is trimmed before the comparisons, so padded values such as "0101
                // " still match.
                if ("0101".equals(item.getTypeCode().trim())) {
                    v.findViewById(R.id.img_type).setBackgroundResource(R.drawable.category01_01);
                } else if ("0201".equals(item.getTypeCode().trim())) {
                    v.findViewById(R.id.img_type).setBackgroundResource(R.drawable.category01_02);
                } else if ("0301".equals(item.getTypeCode().trim())) {
                    v.findViewById(R.id.img_type).setBackgroundResource(R.drawable.category01_03);
                } else if ("0302".equals(item.getTypeCode().trim())) {
                    v.findViewById(R.id.img_type).setBackgroundResource(R.drawable.category01_04);
                } else if ("0401".equals(item.getTypeCode().trim())) {
                    v.findViewById(R.id.img_type).setBackgroundResource(R.drawable.category01_05);
                } else if ("0603".equals(item.getTypeCode().trim())) {
                    v.findViewById(R.id.img_type).setBackgroundResource(R.drawable.category01_06);
                } else if ("0501".equals(item.getTypeCode().trim())) {
                    v.findViewById(R.id.img_type).setBackgroundResource(R.drawable.category01_07);
                } else {
                    v.findViewById(R.id.img_type).setVisibility(View.GONE);
                }

                if (name != null) {
                    name.setText(item.getName());
                }
                if (phone != null) {
                    phone.setText(item.getPhone());
                }
                if (addr != null) {
                    addr.setText(item.getAddress());
                }

                Log.d("AndroidKidsLove2", "$$$ name : " + item.getName() + "/" + item.getCertNumber() + "/" + item.isPublic() + "/" + item.getTypeCode());

                // A new listener is attached on every bind, so a recycled row always deletes the
                // item at its current position.
                v.findViewById(R.id.btn_delete_zzim).setOnClickListener(new DeleteClickListener(this, position));
            }

            return v;
        }

    }

}
