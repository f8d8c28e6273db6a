/*
 * Account screen that shows the current id, an auto-login checkbox, logout, and certificate login.
 * Certificate login runs as a chain: loginWithCert checks for stored certificates, executeSignTask
 * invokes signAndLogin by reflection through an async caller, and signAndLogin signs data and
 * sends it to the server. If the response reports several ids, LoginPopActivity opens, and its
 * result comes back to onActivityResult, which sends a multi-login request. Logout is static and
 * depends on the static rootActivity, appContext, progressDialog and logoutHandler, so onCreate
 * must have run first. Login state lives in static fields of Android_KidsLove2Activity and in the
 * "setup" preferences.
 */
package com.mw.Android_KidsLove2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import app.security.CertificateHelper;
import app.security.ServerClient;

import com.ms.android.AlertDialogHelper;
import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.LoginPopActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.XCoreWrapperAsyncCaller;
import com.nortevia.xecure.util.XCoreWrapperAsyncParam;

import java.lang.reflect.Method;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Page_account extends MActivity implements View.OnClickListener {

	/**
	 * These statics hold the most recently created instance and its dialog and handler, so the
	 * static logout path can reach them without an instance.
	 */
	public static ProgressDialog progressDialog;
	static Activity rootActivity;
	static Context appContext;
	public static Handler logoutHandler;
	
	private DefaultHttpClient httpClient = null;
	private CertificateHelper certManager;
	
	/**
	 * Comma-separated entries, each a name optionally followed by colon-separated identifiers.
	 * Entries without a colon carry a name only. The whole string is passed unchanged as the
	 * second argument of SignDataCMS.
	 */
	private String caPolicyList = 
		"yessignCA:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,"
		+ "yessignCA Class 1:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,"
		+ "yessignCA Class 2:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,"
		+ "yessignCA Class 3:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5,"
		+ "signGATE CA:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,"
		+ "signGATE CA2:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,"
		+ "signGATE CA4:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,"
		+ "signGATE FTCA04:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,"
		+ "signGATE CA5:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,"
		+ "signGATE CA6:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2,"
		+ "SignKorea CA:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,"
		+ "SignKorea CA2:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,"
		+ "SignKorea CA3:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,"
		+ "SignKorea CA4:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9,"
		+ "CrossCertCA:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,"
		+ "CrossCert Certificate Authority:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,"
		+ "CrossCertCA2:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,"
		+ "CrossCertCA3:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,"
		+ "CrossCertCA4:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101,"
		+ "TradeSignCA:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,"
		+ "TradeSignCA2:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,"
		+ "TradeSignCA3:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,"
		+ "TradeSignCA4:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103,"
		+ "NCASign CA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2,"
		+ "NCASignCA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2:1.2.410.200004.5.3.1.1,"
		+ "INIPASS CA:1.2.410.200004.5.5.1.1:1.2.410.200004.5.5.1.2,"
		+ "CA131000002,"
		+ "CA131000001,"
		+ "CA131100002,"
		+ "CA131100001,"
		+ "yessignCA-Test Class 0,"
		+ "yessignCA-Test Class 1,"
		+ "CrossCertCA3,"
		+ "INIPASS CA";

private String serverUrl = "http://203.0.113.10:8888/xecuresmart";


	 /**
	  * Colon-separated host and two ports, passed as the first argument of SignDataCMS.
	  */
	 private String serverAddress = "203.0.113.10:3028:3029";
	 private String responsePath = "/testuser/cstest/android_response_xml1.jsp";
		

	/**
	 * Passed as-is to SignDataCMS. signPassword stays empty here.
	 */
	private int signOption = 0;
	private String signPassword ="";
	private final int retryCount = 3;
	private String lastSignResult = "";

	
	/**
	 * signAndLogin is looked up by its name string, so renaming it breaks certificate login at
	 * runtime. The NoSuchMethodException is only logged and the user sees nothing.
	 */
	private void executeSignTask() {
		try {
			XCoreWrapperAsyncParam loadParam[] = new XCoreWrapperAsyncParam[1];
			// Runs signAndLogin() through the XecureSmart async wrapper, looked up by name
			Method method = Page_account.class.getDeclaredMethod("signAndLogin", new Class[] {});
			loadParam[0] = new XCoreWrapperAsyncParam(method, this);
			XCoreWrapperAsyncCaller asyncCaller = new XCoreWrapperAsyncCaller();
			asyncCaller.execute(loadParam);
		} catch (NoSuchMethodException e) {
			Log.d("XecureSmart", "NoSuchMethodException in Asyncronous method");
		}
	}
	
	/**
	 * Called on the background thread that logout starts. Status "000" means success: it clears
	 * the static login fields, sets result 7 on rootActivity, removes all cookies, and stores
	 * autoLogin "false" with a null id. Any other status shows the server's message in a dialog on
	 * the UI thread. JSON errors are only logged.
	 */
	public static void requestLogout() {
		Log.d("Page_account", "connectLogout() 들어옴");
		JSONObject re = ServerClient.getInstance().requestLogout();
		try {
			if ("000".equals(re.getString("status"))) {
				Log.d("Page_account", "로그아웃 성공");

				Android_KidsLove2Activity.isLoggedIn = false;
				Android_KidsLove2Activity.isLoginSuccess = false;
				Android_KidsLove2Activity.loginType = null;
				Android_KidsLove2Activity.memberId = null;
				rootActivity.setResult(7);
				
				if (CookieManager.getInstance() != null) {
					Log.d("Page_account", "CookieManager 지우기");
					CookieManager.getInstance().removeAllCookie();
				}
				
				SharedPreferences pref = appContext.getSharedPreferences("setup", Activity.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = pref.edit();
				prefEditor.putString("autoLogin", "false");
				// A null id makes onCreate's getString("id", null) return null on the next visit.
				prefEditor.putString("id", null);
				prefEditor.commit();
				
			} else {
				Log.d("Page_account", "로그아웃 실패");
				final String message = re.getString("message");
				rootActivity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setTitle("알림");
						builder.setMessage(message);
						builder.setPositiveButton("확인", null);
						builder.show();
					}
				});
				Log.e("Page_account", re.getString("message"));

			}
		} catch (JSONException e) {
			Log.e("Page_account", e.toString());
		}
	}

	/**
	 * If hasCertificate("") reports a certificate, signing starts right away. Otherwise a dialog
	 * offers to close, or to open PageCert while finishing this screen.
	 */
	private void loginWithCert() {
		Log.d("Page_account", "loginCert()");
		Log.d("Page_account", "loginCert()");
		
		
		if( certManager.hasCertificate( "" ) ) {
			executeSignTask();
			return;
		}
		Log.d("Page_account", "인증서 리스트가 0이다.");
		
		new AlertDialog.Builder( this )
		.setTitle("알림")
		.setMessage("등록된 인증서가 없습니다.공동인증서가 안보이는 경우 아이사랑보육포탈에서 인증서 내보내기를 다시 해보시길 바랍니다.")
		.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setPositiveButton("인증서관리", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Page_account.this, PageCert.class);
				startActivity(intent);
				finish();
			}
		}).show();
	}

	/**
	 * The checkbox state is written first. Checking it while the stored id or pwd is empty is
	 * refused: the box is unchecked and "false" overwrites the value, all before the single commit
	 * at the end.
	 */
	private void saveAutoLoginSetting() {
		Log.d("Page_account", "setAutoLogin()");
		CheckBox checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkAutoLogin);
		Log.d("Page_account", "check auto login :" + checkBoxAutoLogin.isChecked());
		
		SharedPreferences pref = getSharedPreferences("setup",MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("autoLogin", String.valueOf(checkBoxAutoLogin.isChecked()));

		if (!checkBoxAutoLogin.isChecked()) {
			Log.d("Page_account", "checkbox 체크안함");
		} else if (checkBoxAutoLogin.isChecked()) {
			String id = pref.getString("id", "");
			String pwd = pref.getString("pwd", "");

			if (id.equals("") || pwd.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("알림");
				builder.setMessage("인증서 로그인 회원은 자동로그인을 설정할 수 없습니다.");
				builder.setPositiveButton("확인", null);
				checkBoxAutoLogin.setChecked(false);
				prefEditor.putString("autoLogin", "false");
				builder.show();
			}
		}
		prefEditor.commit();
	}


	
	// Signs with the chosen certificate and logs in; invoked reflectively by executeSignTask()
	private void signAndLogin() {
		try {
			XecureSmart xecureSmart = XecureSmart.getInstance();
			lastSignResult = "";

				
			String signData = xecureSmart.SignDataCMS(serverAddress,
										caPolicyList, "", signOption, signPassword, 3);
			
			Log.d("XecureSmart", "TestSignData Result::" + signData);

			// A null or empty signature ends the attempt quietly, before any progress dialog is
			// shown.
			if(TextUtils.isEmpty(signData)) {
				Log.d("TAG", "종료");
				return;
			}
			runOnUiThread( new Runnable( ) {
				public void run( ) {
					progressDialog = ProgressDialog.show(Page_account.this, "", "로그인 중입니다.", true);
				}
			});
			
			String signCls;
			// A loginCheckFlag of "G" selects "GCSl"; any other value, including null, selects
			// "PCSl".
			signCls = "G".equals(Android_KidsLove2Activity.loginCheckFlag)?"GCSl":"PCSl";
			JSONObject re = ServerClient.getInstance().requestCertLogin(signData, signCls);
			
			// The dialog is dismissed before the response is inspected, so alerts never appear
			// behind it. The catch block dismisses it too.
			dismissProgressOnUi();
			if(re != null) {
				Log.d("cert", "############## status :" + re.getString("status"));
				if ("000".equals(re.getString("status"))) {
					// idCnt is compared with the text "null". Any other value means several ids
					// exist, so the signed data goes to LoginPopActivity with request code 549 for
					// the user to pick one.
					if(!re.getString("idCnt").equals("null")){
						Intent intent = new Intent(Page_account.this, LoginPopActivity.class);
						intent.putExtra("mbrid", re.getString("mbrid"));
						intent.putExtra("idCnt", re.getString("idCnt"));
						intent.putExtra("arname", re.getString("arname"));
						intent.putExtra("aResult", signData);
						startActivityForResult(intent, 549);
		             }else{
	    				Log.d("cert", "로긴 성공");
        					Android_KidsLove2Activity.memberId = re.getString("mbrid");			
							Android_KidsLove2Activity.isLoginSuccess = true;
							// Passing requestCode 0 skips the 549 branch, and resultCode 6 matches
							// no case there, so this call only logs.
							onActivityResult(0, 6, null);
		             }
					
				}else {
					runOnUiThread(new Runnable( ) {
						public void run() {
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(Page_account.this);
								builder.setTitle("알림");
								builder.setMessage(re.optString("message"));
								builder.setPositiveButton("확인", null);
								builder.show();
								Log.e("TAG", re.getString("message"));
							} catch(Exception e) {
								e.toString();
							}
						}
					});
				}

			
		} else {
			runOnUiThread( new Runnable( ) {
				public void run( ) {
					new AlertDialogHelper(Page_account.this).showAlert("서버와의 통신을 실패 하였습니다.");
				}
			});
		}
		} catch (Exception e) {
			e.printStackTrace();
			dismissProgressOnUi();
			runOnUiThread( new Runnable( ) {
				public void run( ) {
					new AlertDialogHelper(Page_account.this).showAlert("서버와의 통신을 실패 하였습니다.");
				}
			});
		}
	}
	
	/**
	 * The null check covers failures before the first dialog was ever shown.
	 */
	private void dismissProgressOnUi() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}
	
	
	/**
	 * Shows the dialog on appContext, then on a new thread waits 1000 ms and calls requestLogout.
	 * Message 0 is sent whether or not logout succeeded, so logoutHandler always dismisses the
	 * dialog and finishes rootActivity.
	 */
	public static void logout() {
		Log.d("Page_account", "################ logout");
		progressDialog = ProgressDialog.show(appContext, "", "로그아웃 중입니다.", true);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e("Page_account", e.toString());
				}
				
				requestLogout();
				
				Log.d("Page_account", "connectLogout() 나옴");

				logoutHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("Page_account", "onActivityResult");
		// aResult is the signed data handed to LoginPopActivity and returned with the chosen
		// selectId. The request type is "MRGCSl" or "MRPCSl", following the same "G" flag rule as
		// signAndLogin.
		if (requestCode == 549 && resultCode == RESULT_OK) {
			// 여러 아이디 중 고른 아이디로 로그인 (Page_login 과 같이)
			final String selectId = data.getStringExtra("selectId"), aResult = data.getStringExtra("aResult");
			new Thread(new Runnable() {
				public void run() {
					final JSONObject re = ServerClient.getInstance().requestMultiLogin(aResult,
							"G".equals(Android_KidsLove2Activity.loginCheckFlag) ? "MRGCSl" : "MRPCSl", selectId);
					try {
						if (re != null && "000".equals(re.getString("status"))) {
							Android_KidsLove2Activity.memberId = re.getString("mbrid");
							Android_KidsLove2Activity.isLoginSuccess = true;
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									// A null response shows the communication-failure text;
									// otherwise the server's message is shown.
									new AlertDialogHelper(Page_account.this).showAlert(re == null ? "서버와의 통신을 실패 하였습니다." : re.optString("message"));
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		// Result 2 from a child is passed on to this screen's caller and closes the screen; other
		// codes leave it open.
		switch (resultCode) {
		case 2:
			this.setResult(2);
			finish();
			break;
		}
	}
	
	  @Override
	  public void onClick(View v) {
	    super.onClick(v);
	    switch (v.getId()) {
	    case R.id.btn_left:
	      finish();
	      break;
	    case R.id.checkAutoLogin:
	      saveAutoLoginSetting();
	      break;
	    case R.id.img_logout:
	    	Page_account.logout();
	    	break;
	    case R.id.btn_login_cert:
	    	loginWithCert();
	    	break;
	    }
	  }

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.page_account);
	    
	    // Stored in statics so the static logout and requestLogout can use this instance.
	    Page_account.rootActivity = this;
	    Page_account.appContext = this;

	    TextView title = (TextView) findViewById(R.id.text_title);
	    title.setText(R.string.account);
	    Log.d("Page_account", "create들어옴");
	    SharedPreferences pref = getSharedPreferences("setup", Activity.MODE_PRIVATE);
	    // The id saved in preferences is shown unless a login has succeeded, in which case
	    // memberId replaces it.
	    String id = pref.getString("id", null);
	    if(Android_KidsLove2Activity.isLoginSuccess) {
	    	id = Android_KidsLove2Activity.memberId;
	    }
	    TextView textID = (TextView) findViewById(R.id.txtview_id);
	    textID.setText(id);

	    findViewById(R.id.img_logout).setOnClickListener(this);



	    CheckBox checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkAutoLogin);

	    // The certificate login section is hidden once a login has succeeded and shown otherwise.
	    if (Android_KidsLove2Activity.isLoginSuccess) {
	    	findViewById(R.id.loginCertText).setVisibility(View.GONE);
		    findViewById(R.id.loginCert).setVisibility(View.GONE);
		    findViewById(R.id.loginCertDescription1).setVisibility(View.GONE);
		    findViewById(R.id.loginCertDescription2).setVisibility(View.GONE);
	    } else {
	    	findViewById(R.id.loginCertText).setVisibility(View.VISIBLE);
		    findViewById(R.id.loginCert).setVisibility(View.VISIBLE);
		    findViewById(R.id.loginCertDescription1).setVisibility(View.VISIBLE);
		    findViewById(R.id.loginCertDescription2).setVisibility(View.VISIBLE);
	    }
		
	    pref = getSharedPreferences("setup", Activity.MODE_PRIVATE);
	    // autoLogin is stored as the text "true" or "false". When it is missing, the "false"
	    // default keeps the box unchecked.
	    checkBoxAutoLogin.setChecked(Boolean.parseBoolean(pref.getString("autoLogin", "false")));
	    
    	certManager = new CertificateHelper();

	    // Bound to the main looper so dismiss and finish run on the UI thread even though logout's
	    // thread sends the message. What 0 also finishes rootActivity, while 1 only dismisses the
	    // dialog. Each onCreate replaces the handler.
	    logoutHandler = new Handler( Looper.getMainLooper( ) ) {
	    	@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case 0:
					Page_account.progressDialog.dismiss();
					Page_account.rootActivity.finish();
					break;

				case 1:
					Page_account.progressDialog.dismiss();
					break;
				}		
			}
	    };	    
	  }
}
