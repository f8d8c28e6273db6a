/*
 * Drives the member login screen. An ID/password submit runs a server login on a worker thread,
 * and a certificate login arrives as a result with request code 549. startLogin shows a progress
 * dialog on the UI thread and hands connectServer to a new thread. On status "000", connectServer
 * stores push preferences, queues registerPushToken on the UI thread, may redirect url to an
 * agreement page, and calls completeLogin. completeLogin saves the ID, password hash and
 * auto-login flag, sets static login flags on Android_KidsLove2Activity, returns url under result
 * code 6 and finishes the top of the activity stack.
 */
package com.mw.Android_KidsLove2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.security.ServerClient;
import app.security.CertificateHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.HoduPush.HoduFirebaseMessagingService;
import com.mw.Android_KidsLove2.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Page_login extends MActivity implements View.OnClickListener {
    /**
     * Page handed back to the caller on success. It is filled from the optional "url" extra in
     * onCreate and replaced by the agreement page when the server reports STPLATMTCHYN as "N".
     */
    public String url;

    /**
     * Shown on the UI thread by startLogin or loginWithCertificate, and dismissed once the server
     * call has returned.
     */
    private ProgressDialog progressDialog;

    //////공동인증
    private CertificateHelper loginHelper;
    /**
     * Last JSON reply from requestLogin; null is reported to the user as a communication failure.
     */
    private JSONObject loginResult = null;
    private CookieManager cookieManager;
    private String certCaList = "yessignCA:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 1:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 2:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,yessignCA Class 3:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,signGATE CA:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA2:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA4:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE FTCA04:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,signGATE CA5:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,signGATE CA6:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,SignKorea CA:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA2:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA3:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,SignKorea CA4:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,CrossCertCA:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCert Certificate Authority:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA2:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA3:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,CrossCertCA4:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,TradeSignCA:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA2:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA3:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,TradeSignCA4:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,NCASign CA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2,NCASignCA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2:1.2.410.200004.5.3.1.1,INIPASS CA:1.2.410.200004.5.5.1.1:1.2.410.200004.5.5.1.2,CA131000002,CA131000001,CA131100002,CA131100001,yessignCA-Test Class 0,yessignCA-Test Class 1,CrossCertCA3,INIPASS CA";
    private String serverUrl = "http://203.0.113.10:8888/xecuresmart";
    private String serverAddress = "203.0.113.10:3028:3029";
    private String responsePath = "/devuser/cstest/android_response_xml1.jsp";

    private int loginState = 0;
    private String pendingId = "";
    final private int retryLimit = 3;
    private String pendingPwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_login);
        ((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_login);

        // Paired with setLoginButtonBlock(false) in onDestroy, so the value set here holds for
        // this screen's lifetime.
        setLoginButtonBlock(true);

        // Without extras, url stays null, and null is what completeLogin passes back.
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            url = mBundle.getString("url");
            Log.d("LoginTrace", "page_login onCreate mUrl + " + url);
        }
        // CookieManager is a process-wide singleton, so enabling cookies here affects every web
        // view in the app.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        loginHelper = new CertificateHelper();
        Log.d(TAG,"create들어옴");
    }

    @Override
    protected void onDestroy() {
        setLoginButtonBlock(false);
        super.onDestroy();
    }


    /////////////////////////////////////////////////////////


    private void connectServer(){
        Log.d(TAG,"connect()");

        // Runs on the thread started by startLogin, so each UI change below is posted through
        // runOnUiThread.
        final String id = ((EditText)findViewById(R.id.txt_id)).getText().toString();
        final String pwd = ((EditText)findViewById(R.id.txt_pwd)).getText().toString();

        ServerClient client = ServerClient.getInstance();

        // Blocking call with the fixed type code "PISl"; a reply status of "000" means success.
        loginResult = client.requestLogin(id, pwd, "PISl");
        // status  = 000 이면 성공.
    Log.d("LoginTrace","login obj : " + loginResult );

            try {


                if( loginResult != null ) {

                    if ("000".equals(loginResult.getString("status"))) {
                        // Any JSONException in this block is only printed, and completeLogin still
                        // runs. For example, a reply without STPLATMTCHYN leaves url as it came
                        // from the intent.
                        try {
                            SharedPreferences prePush = this.getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
                            SharedPreferences.Editor prePush_edit = prePush.edit();
                            // USER_ID and GROUP_ID come from mbrid and usgb, which optString turns
                            // into "" when absent. PUSH_ENABLE is forced to true on every
                            // successful login.
                            prePush_edit.putString("USER_ID", loginResult.optString("mbrid"));
                            prePush_edit.putBoolean("PUSH_ENABLE", true);
                            prePush_edit.putString("GROUP_ID", loginResult.optString("usgb"));
                            prePush_edit.commit();
                            // Play services 확인 창은 UI 스레드에서만 띄울 수 있다
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    registerPushToken();
                                }
                            });

                            /* 약관 동의 페이지로 이동 */
                            if ( loginResult.getString("STPLATMTCHYN") != null && "N".equals( loginResult.getString("STPLATMTCHYN") )){
                                url = "https://mcis.childcare.go.kr//usr/mSbscrptnStipulation.jsp?flag=stpSlL";
                            }
                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }
                        // Called on this worker thread, not on the UI thread.
                        completeLogin();
                    } else {
                        // Server-supplied failure text; it becomes "" when the reply has no
                        // message.
                        final String message = loginResult.optString("message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new com.ms.android.AlertDialogHelper(Page_login.this).showAlert(message);
                            }
                        });
                    }
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new com.ms.android.AlertDialogHelper(Page_login.this).showAlert("서버와의 통신을 실패 하였습니다.");
                        }
                    });
                }
            } catch (Exception e) {
                // A reply without a status field ends up here; it is only logged and no alert is
                // shown.
                Log.e(TAG, e.toString());
            }

        // Reached on every path once the server call has returned, including after completeLogin.
        progressDialog.dismiss();
    }

    private void saveLoginState() {
        // Records the login in static fields of Android_KidsLove2Activity and in the "setup"
        // preferences; loginType receives the typed ID.
        Log.d(TAG,"processAfterLogin()들어옴");
        Android_KidsLove2Activity.isLoggedIn = true;

        Android_KidsLove2Activity.loginType = ((EditText)findViewById(R.id.txt_id)).getText().toString();

        CheckBox autoLoginCheckBox = (CheckBox)findViewById(R.id.checkAutoLogin1);

        SharedPreferences loadPref = getSharedPreferences("setup", 0);
        SharedPreferences.Editor edit = loadPref.edit();
        edit.putString("id", ((EditText)findViewById(R.id.txt_id)).getText().toString());
        // only a hash is kept: the password itself is never read back, only whether there was one
        edit.putString("pwd", com.nortevia.xecure.util.XUtil.makeHash(((EditText)findViewById(R.id.txt_pwd)).getText().toString()));
        edit.commit();
        // Re-reading right after the commit means autoLogin is written only when both stored
        // values are non-empty.
        String id = loadPref.getString("id", "");
        String pwd = loadPref.getString("pwd", "");
        if (!id.equals("") && !pwd.equals("")) {
            // Stored as the text "true" or "false", the same string form that Page_setup reads
            // with Boolean.parseBoolean.
            edit.putString("autoLogin", String.valueOf(autoLoginCheckBox.isChecked()));
            edit.commit();
        }
        Log.d(TAG,"editor");
    }


    /**
     * Called by the login button. The progress dialog is posted to the UI thread while the network
     * call runs on a new thread. A failure to show the dialog is only printed.
     */
    public void startLogin() {
        Log.d(TAG,"login()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog = ProgressDialog.show(Page_login.this, "", "로그인 중입니다.", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"login 쓰레드 들어옴");
                connectServer();
            }
        });

        thread.start();

    }

    /**
     * Shared end of both login paths. connectServer calls it directly, and loginWithCertificate
     * reaches it through onActivityResult with result code 6. Page_setup treats result code 6 as a
     * fresh login and reads the login flags set in saveLoginState.
     */
    public void completeLogin() {

        saveLoginState();
        Log.d(TAG,"processAfterLogin()하고나옴");

        Log.d("LoginTrace", "page_login openMenu key_url : " + url);
        Intent i = new Intent(this, Android_KidsLove2Activity.class);
        i.putExtra("url", url);
        Log.d("LoginTrace", "menuTitle putExtra" + url);
        // The returned Intent carries url under the "url" extra.
        setResult(6,i);
        com.ms.android.ActivityStack.getInstance().finishTop();

    }

    /**
     * Needs Google Play services. When they are not ready it asks the user to make them available
     * and returns without a token. Otherwise it fetches the instance ID token asynchronously,
     * stores it as PUSH_TOKEN in the app_name preferences and registers the device. Every
     * registration outcome is only logged.
     */
    public void registerPushToken() {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS) {
            googleApiAvailability.makeGooglePlayServicesAvailable(this);
            return;
        }
        FirebaseMessaging.getInstance().isAutoInitEnabled();

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if(!task.isSuccessful()) {
                    Log.w("", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                Context context = Page_login.this;
                String deviceToken = task.getResult().getToken();
                Log.d("log_tag", "onComplete: token received");
                // apply writes asynchronously, unlike the commit calls elsewhere in this class.
                context.getSharedPreferences(context.getResources().getString(R.string.app_name), MODE_PRIVATE).edit().putString("PUSH_TOKEN", deviceToken).apply();

                try {
                    HoduFirebaseMessagingService.registerDevice(
                            Page_login.this,
                            new com.mw.Android_KidsLove2.HoduPush.HoduPushClient.ResponseCallback() {

                                @Override
                                public void onResult(Response response, Throwable t) {
                                    Log.d("log_tag", "onHoduPushResult: t  : " + t);
                                    Log.d("log_tag", "onHoduPushResult: response  : " + response);
                                    // A non-null Throwable means the request failed without a
                                    // usable response; otherwise any HTTP code other than 200
                                    // counts as a failure.
                                    if (t != null) {
                                        Log.w("log_tag", "토큰 등록 실패");
                                        t.printStackTrace();
                                    } else if ( response.code() !=  200){
                                        Log.w("log_tag", "토큰 등록 실패");
                                    } else {
                                        Log.w("log_tag", "토큰 등록 성공 Pl");
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Finishes a certificate login from the values returned under request code 549. The server
     * type code depends on loginCheckFlag: "G" selects "MRGCSl", and anything else, null included,
     * selects "MRPCSl". On status "000" it sets memberId and isLoginSuccess, then calls
     * onActivityResult with result code 6, which leads to completeLogin. Any other status shows
     * the server message in a dialog.
     */
    public void loginWithCertificate(final String selectId, final String aResult) {

        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              progressDialog = ProgressDialog.show(Page_login.this, "", "로그인 중입니다.", true);
                          }
                      });



           try {
               String strType = "";
                if ( "G".equals( Android_KidsLove2Activity.loginCheckFlag )){
                    strType = "MRGCSl";
                } else {
                    strType = "MRPCSl";
                }
                // Runs on the caller's thread and returns the reply directly.
                final JSONObject result = ServerClient.getInstance().requestMultiLogin(aResult, strType, selectId);
                progressDialog.dismiss();
                // getString throws for a missing status, which jumps to the catch below after the
                // dialog has already been dismissed.
                Log.d(TAG,"############## status :"+ result.getString("status"));

                if ("000".equals(result.getString("status"))) {
                Log.d(TAG,"로긴 성공--------------if");
                Android_KidsLove2Activity.memberId = result.getString("mbrid");
                Android_KidsLove2Activity.isLoginSuccess = true;
                    onActivityResult(0,6,null);
                }else{
                    Log.d(TAG,"로긴 성공--------------if");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder dialog=new AlertDialog.Builder(Page_login.this);
                                dialog.setTitle("알림");
                                dialog.setMessage(result.getString("message"));
                                dialog.setPositiveButton("확인",null);
                                dialog.show();
                                Log.e(TAG, result.getString("message"));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
        }catch( Exception e){
            // A null reply or a missing status lands here and is only printed; no alert is shown.
            e.printStackTrace();
        }

    }

    /**
     * Request code 549 carries the certificate selection: on RESULT_OK, its selectId and aResult
     * extras go to loginWithCertificate. For any other request code, result code 6 completes the
     * login. That second path is also the one loginWithCertificate takes when it calls this method
     * itself with request code 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG,requestCode +", "+ resultCode + ". " + data );



        if (requestCode == 549) {
            if(resultCode == RESULT_OK) {

                Log.i(TAG, "selectId : " + data.getStringExtra("selectId"));

                loginWithCertificate(data.getStringExtra("selectId"), data.getStringExtra("aResult"));
            }
        }
        else if (resultCode == 6){
        completeLogin();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Most branches finish the top of the activity stack, then start another screen or call into
     * the Android_KidsLove2Activity instance before finishing this one. The sign-up and recovery
     * branches set result 500 rather than 6.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_left) {
            Log.d(TAG,"btn_close 클릭");
            finish();
        } else if (id == R.id.btn_cert_login) {
            Log.d(TAG,"공동인증 로그인 버튼 클릭");
            com.ms.android.ActivityStack.getInstance().finishTop();

            // certPasswordType is set to 1000 before loginCertEntry, the same sequence
            // Page_nonMember_login uses.
            Android_KidsLove2Activity.getInstance().certPasswordType = 1000;
            Android_KidsLove2Activity.getInstance().loginCertEntry();
            this.finish();
        } else if (id == R.id.btn_login) {
            Log.d(TAG, "btn_login 클릭");
            startLogin();
        } else if (id == R.id.btn_nonmember_login) {
            Log.d(TAG,"btn_nonmember_login 클릭");
            com.ms.android.ActivityStack.getInstance().finishTop();
            startActivity(new Intent(this, Page_nonMember_login.class));
            finish();
        } else if (id == R.id.btn_regist) {
            setResult(500);
            com.ms.android.ActivityStack.getInstance().finishTop();

            Android_KidsLove2Activity.getInstance().loadWebView("https://mcis.childcare.go.kr//member/memberJoin.do", true); //회원가입
            finish();
        } else if (id == R.id.btn_find_id) {
            setResult(500);
            com.ms.android.ActivityStack.getInstance().finishTop();

            Android_KidsLove2Activity.getInstance().loadWebView("https://mcis.childcare.go.kr//member/memberIdSearchView.do?agentFlag=A&appAuth=appkey", true); //아이디찾기
            finish();
        } else if (id == R.id.btn_find_pass) {
            setResult(500);
            com.ms.android.ActivityStack.getInstance().finishTop();

            Android_KidsLove2Activity.getInstance().loadWebView("https://mcis.childcare.go.kr//member/memberPwSearch.do?agentFlag=A&appAuth=appkey", true); //비밀번호찾기
            finish();
        } else if (id == R.id.btn_cert_center) {
            // Unlike the other navigation branches, this one does not call finish().
            com.ms.android.ActivityStack.getInstance().finishTop();
            startActivity(new Intent(this, PageCert.class));
        }
    }
}
