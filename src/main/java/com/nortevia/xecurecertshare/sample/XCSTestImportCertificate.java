/*
 * Gets a device authentication code from a certificate-sharing server, shows it as three groups of
 * four characters beside a page loaded from the same server, and on a button press downloads a
 * certificate and its keys, then returns a result code to the caller. onCreate picks the server
 * URL and loads the web view. It then starts the code-fetch thread, which starts a separate
 * connect thread to build the download client and polls a volatile flag that thread sets. The
 * certificate thread reuses that client. Worker threads and the UI share the volatile
 * alertDialogSet flag so that only the first outcome opens a dialog. The dialog's button calls
 * moveBackScreenIntent, which interrupts the workers, releases the client, drops key material and
 * finishes with a result code.
 */
package com.nortevia.xecurecertshare.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

public class XCSTestImportCertificate extends Activity {

	Handler mViewControlHandler;
	/**
	 * Server URL passed in the "edit_xcsurl" intent extra; it replaces mURL only when it is
	 * non-null and non-empty.
	 */
	String edit_xcsurl = "";
	EditText edit_obj_xcsurl;
	String webURL = "";
	/**
	 * Default base URL, used both for the download client and for the web page address.
	 */
	private String mURL = "http://192.168.70.154:8888/xcs";
	
	private String mAuthenticationcode = null;
	/**
	 * settingAuthcode splits a code of exactly this length into three groups of four characters.
	 */
	private final int mAuthenticationcodeLength = 12;
	private String mAuthenticationcode1, mAuthenticationcode2,
			mAuthenticationcode3; // 단말 인증번호
	EditText mAuthenticationcodeView;

	/**
	 * The connect thread sets this to 1 once the XCSMobileDownload constructor returns. The fetch
	 * thread polls it, and moveBackScreenIntent checks it before releaseObject.
	 */
	private volatile int mConnectServerResultFlag = 0;
	private int mResultFlag;
	/**
	 * Stays 0 while no outcome has been reported. Each reporting path sets it to 1 before showing
	 * a dialog, so later results open no second one. A successful code fetch resets it to 0 so the
	 * certificate import can still report.
	 */
	private volatile int alertDialogSet = 0;
	private int mObjectRemoveFlag = 0;
	
	/**
	 * Outcome codes passed to ShowAlertDialog; moveBackScreenIntent maps them, and 0 for cancel,
	 * to activity results.
	 */
	private final int mGetEnticateCodeFail = 1;
	private final int mImportCertificateSuccess = 3;
	private final int mImportCertificateFail = 2;

	XCSError mError;
	
	private String alertMessage = "";
	private String progressDialogMessage = "";
	private String errorMessage = "";

	private Thread mImportAuthenticationCodeThread;
	private Thread mImportCertificateThread;
	private Thread mConnectServerThread;
	private ProgressDialog mProgressDialog;

	private byte[] mCertificateDER = null; // 인증서 정보
	private byte[] mKeyDER = null; // 개인키 정보
	private byte[] mKMCertificateDER = null; // 암호화 인증서 정보
	private byte[] mKMKeyDER = null; // 암호화 개인키 정보

	/**
	 * Volatile because the connect thread writes it and the fetch and certificate threads read it.
	 */
	private volatile XCSMobileDownload mXCSMobileDownload = null;
	private XCSCertificate mXCSCertificate = null;

	final Context mImportCertificateActivity = this;
	
	/**
	 * Keeps link navigation inside this WebView: it loads each requested URL itself and returns
	 * true, so no other app is asked to handle it.
	 */
	private class WebViewClientClass extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {

			webview.loadUrl(url);

			return true;
		}
	}

	
	/**
	 * Called from worker threads. The alert is posted to the UI handler and cannot be cancelled,
	 * so its button is the way out, and that button finishes the activity with resultFlag.
	 */
	private void ShowAlertDialog(final String alertMessage, final int resultFlag) {

		if (mProgressDialog != null) 
		{
			mProgressDialog.dismiss();
		}
		// Stored in the field because the posted Runnable reads the field, not the parameter.
		this.alertMessage = alertMessage;

		// Every outcome except success gets the last XCSError code appended, e.g. the message, a
		// newline, then "Result : " and the code.
		if (resultFlag != mImportCertificateSuccess) 
		{
			this.alertMessage += "\n";
			this.alertMessage += "" + "Result : " + mError.getLastErrorCode();
		}

		// mViewControlHandler must already exist; ShowProgressDialog creates it during
		// getAuthenticationCode, before any worker can report.
		mViewControlHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					new AlertDialog.Builder(
							mImportCertificateActivity).setCancelable(false)
							.setMessage(XCSTestImportCertificate.this.alertMessage)
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									moveBackScreenIntent(resultFlag);
								}
							}).show();
				} catch (Exception e) {
					Log.d("XecureCertShare", "Exception in alert dialog progress.");
				}
			}
		});

		return;
	}

	/**
	 * Creates the Handler on the calling thread, the UI thread when called from onCreate, so later
	 * posts from workers run there. A new spinner that cannot be cancelled is shown only if none
	 * exists yet.
	 */
	private void ShowProgressDialog(final String progressDialogMessage) {

		mViewControlHandler = new Handler();

		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting",
					progressDialogMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);

		}

		return;
	}

	@Override
	public void onBackPressed() {

		moveBackScreenIntent(0);
	}

	/**
	 * The single exit path for a back press and for the alert button. Setting alertDialogSet first
	 * stops running workers from reporting once they are interrupted. The flags map as follows: 1
	 * gives 100000, 2 gives 12000, 3 gives RESULT_OK with the starting intent, and 0 gives
	 * RESULT_CANCELED.
	 */
	private void moveBackScreenIntent(int resultFlag) {

		alertDialogSet = 1;

		if (mImportAuthenticationCodeThread != null
				&& mImportAuthenticationCodeThread.isAlive()) {
			mImportAuthenticationCodeThread.interrupt();

		}

		if (mImportCertificateThread != null && mImportCertificateThread.isAlive()) {
			mImportCertificateThread.interrupt();

		}

		if (mConnectServerThread != null && mConnectServerThread.isAlive()) {
			mConnectServerThread.interrupt();
		}

		// The client is released only when the connect thread finished building it.
		if (this.mConnectServerResultFlag == 1 && mXCSMobileDownload != null) {
			mXCSMobileDownload.releaseObject();
		}

	
		mXCSMobileDownload = null;
		mXCSCertificate = null;

		// Certificate and private key bytes are dropped before finishing so the activity holds no
		// key material.
		this.mCertificateDER = null;
		this.mKeyDER = null;
		this.mKMCertificateDER = null;
		this.mKMKeyDER = null;

		System.gc();

		Intent resultIntent = getIntent();

		if (resultFlag == mGetEnticateCodeFail)
		{
			setResult(100000);
		} 
		else if (resultFlag == mImportCertificateFail)
		{
			setResult(12000);
		}
		else if (resultFlag == mImportCertificateSuccess) 
		{
			setResult(RESULT_OK, resultIntent);

		} 
		else if (resultFlag == 0) 
		{
			setResult(RESULT_CANCELED, resultIntent);
		}

		finish();

		return;
	}

	/**
	 * Posted to the UI thread because the fetch worker calls it. It fills the three read-only
	 * fields with the groups from settingAuthcode; any exception is only logged.
	 */
	private void printScreenAuthCode() {

		mViewControlHandler.post(new Runnable() {

			@Override
			public void run() {

				try 
				{
					XCSTestImportCertificate.this.mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import1);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setFocusable(false);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setClickable(false);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setTextSize(24);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setText(mAuthenticationcode1);

					XCSTestImportCertificate.this.mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import2);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setFocusable(false);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setClickable(false);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setTextSize(24);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setText(mAuthenticationcode2);

					XCSTestImportCertificate.this.mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import3);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setFocusable(false);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setClickable(false);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setTextSize(24);
					XCSTestImportCertificate.this.mAuthenticationcodeView.setText(mAuthenticationcode3);

				} 
				catch (Exception e) 
				{
					Log.d("XecureCertShare", "Fail to print screen authentication code.");
				}
			}
		});

		return;
	}
	
	/**
	 * Loads mURL plus "/XCSImportCertificate.html" with JavaScript enabled; the custom client
	 * keeps link clicks in this view.
	 */
	private void printScreenWebView() {

		WebView browser = (WebView) findViewById(R.id.ImportCertificate_WebView);
		final WebSettings webSettings = browser.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		webURL = mURL+"/XCSImportCertificate.html"; // 서버주소를 IP로 적었을때 ip주소만 바꿔서 받게 하려면 이곳을 수정해야 한다. 현재는 호스트이름이 ip 주소라는 가정을 가지고 있음.
		browser.loadUrl(webURL);
		browser.setWebViewClient(new WebViewClientClass()); // 핸들러를 새로 만들지 않고 현재 웹뷰를 사용하도록

		return;
	}

	/**
	 * Each group is closed off every fourth character. For "ABCDEFGHIJKL", counts 4, 8 and 12
	 * store "ABCD", "EFGH" and "IJKL". Leftover characters in an unfinished group, and any group
	 * after the third, are dropped, so callers pass only 12-character codes.
	 */
	private void settingAuthcode(String authenticationCode) {

		int groupNumber = 0;
		String password = "";
		
		for (int count = 1; count <= authenticationCode.length(); count++) 
		{
			password = password + authenticationCode.charAt(count - 1);
			
			if (count % 4 == 0 && count != 0) 
			{

				if (groupNumber == 0)
				{
					mAuthenticationcode1 = password;
				}
				if (groupNumber == 1)
				{
					mAuthenticationcode2 = password;
				}
				if (groupNumber == 2)
				{
					mAuthenticationcode3 = password;
				}
				
				groupNumber++;
				password = "";
			}
		}

		return;
	}

	/**
	 * Builds the client on its own thread. On success the flag becomes 1; on an exception it stays
	 * 0, and the polling loop then reports a failure.
	 */
	protected void connectServerThread() {

		mConnectServerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				try 
				{
					mXCSMobileDownload = new XCSMobileDownload(mURL);
					mConnectServerResultFlag = 1;

				} 
				
				catch (Exception e)
				{
					Log.d("XecureCertShare", "Fail to connect thread.");
				}
			}
		});

		mConnectServerThread.start();

		return;

	}

	/**
	 * Shows the spinner on the UI thread, then does all network work on a worker thread.
	 */
	protected void getAuthenticationCode() { // 액티비티생성시 인증번호 받아오기

		progressDialogMessage = "인증번호를 가져오는 중 입니다.";
		ShowProgressDialog(progressDialogMessage);
	
		mImportAuthenticationCodeThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try 
				{
					int alertCount = 0;
					connectServerThread();
					// The first check comes 500 ms after the connect thread starts; if the client
					// is ready, the code is read at once in the else branch.
					Thread.sleep(500);

					if (mConnectServerResultFlag != 1) 
					{
						// Four rounds of check, sleep 1000 ms and check again. alertCount counts 0
						// to 3, so a client still missing after about 4.5 s gets a failure alert
						// in the last round. The block after the loop then skips, because the flag
						// is already 1.
						for (int connectTimeCount = 0; connectTimeCount <= 3; connectTimeCount++) 
						{
							if (mConnectServerResultFlag == 1) 
							{
								mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
								break;
							}
						
							if (alertCount <= 3) 
							{
								Thread.sleep(1000);
							}
							if (mConnectServerResultFlag == 1) {
								mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
								break;
							}
							
							if (alertCount == 3 && alertDialogSet == 0) 
							{
								alertDialogSet = 1;
								errorMessage = "인증번호 가져오기에 실패하였습니다.";
								mResultFlag = mGetEnticateCodeFail;
								ShowAlertDialog(errorMessage, mResultFlag);
								alertCount = 0;

							} 
							alertCount++;
						}
					} 

					else 
					{
						XCSTestImportCertificate.this.mAuthenticationcode = XCSTestImportCertificate.this.mXCSMobileDownload.getAuthenticateCode();
					}

				} 
				catch (Exception e) 
				{
					if (alertDialogSet == 0) 
					{
						alertDialogSet = 1;
						errorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(errorMessage, mResultFlag);

					}
				}
				// Runs only if no outcome was reported. A null code or one not 12 characters long
				// is a failure. A valid code is split, shown, and the flag is reset to 0 for the
				// certificate import.
				if (alertDialogSet == 0) 
				{
					alertDialogSet = 1;

					if (mProgressDialog != null) 
					{
						mProgressDialog.dismiss();
					}

					if (XCSTestImportCertificate.this.mAuthenticationcode == null) 
					{
						errorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					} 
					
					else if (XCSTestImportCertificate.this.mAuthenticationcode.length() == mAuthenticationcodeLength) 
					{
						XCSTestImportCertificate.this.settingAuthcode(mAuthenticationcode);
						printScreenAuthCode();
						alertDialogSet = 0;
					} 
					
					else
					{
						errorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					}
				}
			}
		});

		mImportAuthenticationCodeThread.start();

		return;
	}

	/**
	 * This spinner can be cancelled with back (last argument true) and is shown on each button
	 * press. The worker reads the certificate through the client built during the code fetch. If
	 * that client is null, the call throws and the catch reports a failure.
	 */
	protected void getCertificate() {

		progressDialogMessage = "인증서를 가져오는 중입니다.";
		mProgressDialog = ProgressDialog.show(XCSTestImportCertificate.this, "Waiting", progressDialogMessage, true, true);

		mImportCertificateThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try 
				{
					XCSTestImportCertificate.this.mXCSCertificate = new XCSCertificate();
					XCSTestImportCertificate.this.mXCSCertificate = XCSTestImportCertificate.this.mXCSMobileDownload.getCertificate();

					String serial = XCSTestImportCertificate.this.mXCSCertificate.getSerialAsString();
					String issuerRDN = XCSTestImportCertificate.this.mXCSCertificate.getIssuerRDN();

					Log.d("XecureCertShare", "[Import Certificate] Serial : " + serial);
					Log.d("XecureCertShare", "[Import Certificate] IssuerRDN : " + issuerRDN);

					XCSTestImportCertificate.this.mCertificateDER = XCSTestImportCertificate.this.mXCSCertificate.getCertificateDER();
					XCSTestImportCertificate.this.mKeyDER = XCSTestImportCertificate.this.mXCSCertificate.getKeyDER();
					XCSTestImportCertificate.this.mKMCertificateDER = XCSTestImportCertificate.this.mXCSCertificate.getKMCertificateDER();
					XCSTestImportCertificate.this.mKMKeyDER = XCSTestImportCertificate.this.mXCSCertificate.getKMKeyDER();
					
					// && binds tighter than ||, so success needs either a complete signing pair or
					// a complete KM pair. For example, certificate and key present with both KM
					// parts null still counts as success.
					if (mCertificateDER != null && mKeyDER != null 
							|| mKMCertificateDER != null	&& mKMKeyDER != null) 
					{
						mObjectRemoveFlag = 1;
						
						if (alertDialogSet == 0) 
						{
							alertDialogSet = 1;
							String subjectDN = XCSTestImportCertificate.this.mXCSCertificate.getSubjectRDN();

							// On success the subject RDN is shown above the success message.
							errorMessage = subjectDN + "\n 인증서 가져오기에 성공하였습니다.";

							mResultFlag = mImportCertificateSuccess;
							ShowAlertDialog(errorMessage, mResultFlag);
						}
					}
					else if (alertDialogSet == 0)
					{
						alertDialogSet = 1;
						errorMessage = "인증서 가져오기에 실패하였습니다.";
						mResultFlag = mImportCertificateFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					}

				} 
				catch (Exception e) 
				{
					if (alertDialogSet == 0) 
					{
						alertDialogSet = 1;
						errorMessage = "인증서 가져오기에 실패하였습니다.";

						mResultFlag = mImportCertificateFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					}
				}
			}
		});
		mImportCertificateThread.start();

		return;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		return;

	}

	/**
	 * Order matters here. XCSError must exist before any failure dialog, and the URL override must
	 * happen before both the web view and the code fetch read mURL.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testimportcertificate);
		Button importCertificateButton = (Button) findViewById(R.id.ImportCertificatebutton);
		mError = new XCSError();

		/*
		 * 서버 IP 값을 받아올수 있도록 하는 테스트 코드.
		 * */
		edit_obj_xcsurl = (EditText)findViewById(R.id.edit_obj_xcsurl);
		edit_xcsurl = getIntent().getStringExtra("edit_xcsurl");
		
		// The override is echoed in the edit field only when the extra is present and non-empty.
		if(edit_xcsurl != null && !edit_xcsurl.equals("")){
			mURL = edit_xcsurl;
			edit_obj_xcsurl.setText(mURL);
		}
		
		printScreenWebView();
		getAuthenticationCode();
		// Each click starts a new certificate thread. A click before the client exists ends in a
		// failure report from the catch block.
		importCertificateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getCertificate();

			}
		});

	}
	
}
