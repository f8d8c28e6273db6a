/*
 * Certificate menu screen that opens export, import and management views through
 * CertificateHelper, and runs certificate registration. Registration calls signForRegistration on
 * a background task. That method signs with XecureSmart, packs the signed data and VID info into
 * JSON, and hands it to the main activity's WebView through callCertRegistCallback. Any signing
 * error is shown in an alert on the UI thread. The tab buttons ask the main activity to load a
 * menu page and then close this screen.
 */
package com.mw.Android_KidsLove2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.security.CertificateHelper;
import app.security.DebugLog;
import app.security.ServerClient;

import com.google.gson.JsonObject;
import com.ms.android.AlertDialogHelper;
import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.ui.crypto.SignCertSelectWindow;
import com.nortevia.xecure.util.XCoreWrapperAsyncCaller;
import com.nortevia.xecure.util.XCoreWrapperAsyncParam;
import com.nortevia.xecurecertshare.util.XCSError;

public class PageCert extends MActivity implements View.OnClickListener {
    /**
     * Set in onCreate to the most recently created PageCert; the static startSignAsync and the
     * error alert both rely on it, so a PageCert must have been created first.
     */
    public static Context appContext;
    /**
     * When false, onCreate hides the registration row, so only onResume can still start
     * registration.
     */
    public static boolean registerEnabled = true;
    private CertificateHelper certMenu;
    public Handler handler = new Handler();
    private XCSError lastError = null;
    /**
     * Comma-separated entry list passed unchanged to SignDataWithVID as the policy argument.
     */
    private String caPolicyList = "yessignCA:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 1:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 2:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 3:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,signGATE CA:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA2:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA4:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE FTCA04:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,signGATE CA5:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA6:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,SignKorea CA:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA2:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA3:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA4:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,CrossCertCA:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCert Certificate Authority:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA2:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA3:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA4:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,TradeSignCA:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA2:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA3:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA4:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,NCASign CA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2,NCASignCA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2:1.2.410.200004.5.3.1.1,INIPASS CA:1.2.410.200004.5.5.1.1:1.2.410.200004.5.5.1.2,CA131000002,CA131000001,CA131100002,CA131100001,yessignCA-Test Class 0,yessignCA-Test Class 1,CrossCertCA3,INIPASS CA";
    private String password = "";
    private String responsePath = "/testuser/cstest/android_response_xml1.jsp";
    private final int retryCount = 3;
    /**
     * Passed as the first argument of SignDataWithVID together with caPolicyList, userData,
     * signOption and password.
     */
    private String serverAddress = "203.0.113.10:3028:3029";
    private String serverUrl = "http://203.0.113.10:8888/xecuresmart";
    private int signOption = 20;
    private String userData = "";

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The four tab buttons each pass a menu key to the main activity and then finish, so returning
     * to the main screen shows the chosen page.
     */
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.txt_cert_export) { // 인증서 내보내기
            this.certMenu.openExportCertList(this);
        } else if (id == R.id.txt_cert_import) { // 인증서 가져오기
            this.certMenu.openImportCertificate(this);
        } else if (id == R.id.txt_cert_list) { // 인증서 관리
            this.certMenu.runCertTreeAsync(this);
        } else if (id == R.id.txt_cert_register) { // 인증서 등록
            startRegistration();
        } else if (id == R.id.btn_left) {
            finish();
        } else if (id == R.id.btn_tab_menu_home) {
            Android_KidsLove2Activity.loadMenuPage("home");
            finish();
        } else if (id == R.id.btn_tab_menu_expert) {
            Android_KidsLove2Activity.loadMenuPage("export");
            finish();
        } else if (id == R.id.btn_tab_menu_my) {
            Android_KidsLove2Activity.loadMenuPage("myroom");
            finish();
        } else if (id == R.id.btn_tab_menu_cert) {
            Android_KidsLove2Activity.loadMenuPage("cert");
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_cert);
        // Must run before startSignAsync, which passes appContext rather than a particular
        // instance.
        appContext = this;

        ((TextView) findViewById(R.id.text_title)).setText(R.string.talkback_certmanage);

        Button tabMenuCert = (Button) findViewById(R.id.btn_tab_menu_cert);
        tabMenuCert.setSelected(true);
        tabMenuCert.setTextColor(getColor(R.color.color_0175E4));

        View certRegLayout = findViewById(R.id.txt_cert_register);
        // Hiding the row removes the only click path to startRegistration from this screen.
        if (!registerEnabled) {
            certRegLayout.setVisibility(View.GONE);
        }
        this.certMenu = new CertificateHelper();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // The flag is not reset here, so each resume while it stays true starts another signing
        // pass.
        if (SignCertSelectWindow.isSingCert) {
            startRegistration();
        }
    }

    /**
     * Runs signForRegistration off the UI thread, found by name; renaming it breaks this, and the lookup failure is
     * only logged.
     */
    public static void startSignAsync() {
        try {
            // Being static, this has no instance of its own and hands the reflected method to the
            // task along with appContext.
            new XCoreWrapperAsyncCaller().execute(new XCoreWrapperAsyncParam[]{new XCoreWrapperAsyncParam(PageCert.class.getDeclaredMethod("signForRegistration", new Class[0]), appContext)});
        } catch (NoSuchMethodException e) {
            Log.d("XecureSmart", "NoSuchMethodException in Asyncronous method");
        }
    }

    private void startRegistration() {
        startSignAsync();
    }

    // Looked up by name through reflection in startSignAsync.
    private void signForRegistration() {
        String errorMsg;
        XecureSmart xSmart = XecureSmart.getInstance();
        String serverCert = ServerClient.getInstance().fetchServerCertificate();
        // errorMsg starts empty and is also the comparison value: an empty result from
        // SignDataWithVID or GetVidInfo counts as a failure.
        errorMsg = "";
        // -1 means no error; the alert at the end appears only when a failure branch replaced it
        // with LastErrCode, so a library error code of -1 would show nothing.
        int errorCode = -1;
        DebugLog.log("02. [SetIDNum] errorCode ===== " + -1);
        xSmart.setCertPasswordType(1002);

        String resDataWithVID = xSmart.SignDataWithVID(serverAddress, caPolicyList, userData, serverCert, signOption, password, 3);
        DebugLog.log("main TestSignData Result::" + resDataWithVID);
        // On failure the library's last code and message are read right away, before another
        // XecureSmart call can overwrite them.
        if (resDataWithVID.equals(errorMsg)) {
            errorCode = xSmart.LastErrCode();
            errorMsg = xSmart.LastErrMsg();
            DebugLog.log("main [SignDataWithVID Error] 에러코드 = " + errorCode + " / 에러메세지 = " + errorMsg);
        } else {
            String vidInfo = xSmart.GetVidInfo();
            DebugLog.log("main getVidInfo : " + vidInfo);
            if (!vidInfo.equals(errorMsg)) {
                // For example, signed data S and VID info V become
                // callCertRegistCallback('{"loginType":"JC","signedMsg":"S","vidInfoMsg":"V"}'),
                // with the JSON inside single quotes as the script's string argument.
                JsonObject resJson = new JsonObject();
                resJson.addProperty("loginType", "JC");
                resJson.addProperty("signedMsg", resDataWithVID);
                resJson.addProperty("vidInfoMsg", vidInfo);
                final String callbackScript = "javascript:callCertRegistCallback('" + resJson + "')";
                DebugLog.log("mApproveCallbackMethod : " + Android_KidsLove2Activity.approveCallbackMethod);

                // This method runs off the UI thread, so the script is first moved onto it and
                // then queued on the main WebView; finish comes after evaluateJavascript, so this
                // screen closes only once the callback has been sent.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Android_KidsLove2Activity.mainWebView.post(new Runnable() {
                            public void run() {
                                Android_KidsLove2Activity.mainWebView.evaluateJavascript(callbackScript, null);
                                finish();
                            }
                        });
                    }
                });
                // Cleared on the worker thread right after the script is scheduled, possibly
                // before it runs; this method only logs the value.
                Android_KidsLove2Activity.approveCallbackMethod = "";

            } else {
                errorCode = xSmart.LastErrCode();
                errorMsg = xSmart.LastErrMsg();
                DebugLog.log("main [GetVidInfo Error] 에러코드 = " + errorCode + " / 에러메세지 = " + errorMsg);
            }
        }

        // Final copies are needed because the Runnable below captures them; errorCode and errorMsg
        // are reassigned on the failure paths.
        final int finalErrorCode = errorCode;
        final String finalErrorMsg = errorMsg;
        runOnUiThread(new Runnable() {
            public void run() {
                if (finalErrorCode != -1) {
                    // Skipped when the activity is already finishing, so no dialog is attached to
                    // a closing screen; the dialog uses appContext, not this.
                    if (!isFinishing()) {
                        new AlertDialogHelper(appContext).showAlert("에러가 발생하였습니다. ["+finalErrorCode+"] "+ finalErrorMsg);
                    }
                }
            }
        });
    }
}
