/*
 * Receives up to four Base64 DER blobs (certificate, key, KM certificate, KM key) in the launching
 * intent, decodes them, shows a server web page and at once fetches a 12-character authentication
 * code in the background. The fetch thread starts a second thread that builds the upload client
 * and polls a volatile flag until it exists, then splits the code into three 4-character groups
 * and posts them to the UI through a Handler. The export button wraps the decoded blobs in a
 * certificate object and uploads them on a third thread. Failures and a successful export end in
 * an alert whose button calls moveBackScreenIntent, which releases objects, interrupts threads and
 * finishes with a result code, while aSetAlertDialog is shared across threads to keep alerts from
 * stacking.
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
import com.nortevia.xecurecertshare.client.XCSMobileUpload;
import com.nortevia.xecurecertshare.util.XCSBase64;
import com.nortevia.xecurecertshare.util.XCSError;

public class XCSTestExportCertificate extends Activity {
	
	EditText edit_obj_xcsurl;
	String edit_xcsurl ="";
	
	String webURL = "";

	/**
	 * Default server base URL, replaced in onCreate by a non-empty "edit_xcsurl" extra; both the
	 * web page and the upload client read it.
	 */
	private String mURL = "http://192.168.70.154:8888/xcs"; 
	private XCSCertificate mXCSCertificate = null;
	/**
	 * Volatile because the connect thread writes it and the authentication-code thread reads it.
	 */
	private volatile XCSMobileUpload mXCSMobileUpload = null;
	private String mPassword = "CHANGE_ME";
	private String mAuthenticationcode = null;
	private String mAuthenticationcode1;
	private String mAuthenticationcode2;
	private String mAuthenticationcode3;
	/**
	 * Only a code of exactly this length is split and shown; any other length is treated as a
	 * failure.
	 */
	private final int mAuthenticationcodeLength = 12; // 12 digit
	
	EditText mAuthenticationcodeView;
	private int mResultFlag; 
	/**
	 * Set to 1 only after the client constructor returns; polled while waiting for the client and
	 * checked before releasing it.
	 */
	private volatile int mConnectServerResultFlag = 0;
	
	private String aCertificateDERString = null;
	private String aKeyDERString = null;
	private String aKMCertificateDERString = null;
	private String aKMKeyDERString = null;
	private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	private byte[] mKMCertificateDER = null;
	private byte[] mKMKeyDER = null;

	private ProgressDialog mProgressDialog;
	/**
	 * 0 means no alert is pending; set to 1 before an alert is shown and reset to 0 once the code
	 * is displayed, so the export result can still raise one.
	 */
	private int aSetAlertDialog = 0; // for the sake of alert dialog overlapping..
	/**
	 * Set to 1 once the certificate object exists, telling moveBackScreenIntent to release it.
	 */
	private int mObjectRemoveFlag = 0; // for the sake of remove object..
	
	XCSError mError;
	
	Handler mViewControlHandler;

	private Thread mConnectServerThread;
	private Thread mExportAuthenticationCodeThread;
	private Thread mExportCertificateThread;

	/**
	 * Result flags map to activity results in moveBackScreenIntent: 1 gives 100000, 2 gives 11000,
	 * 3 gives RESULT_OK and 0 (back press) gives RESULT_CANCELED.
	 */
	private final int mGetEnticateCodeFail = 1;
	private final int mExportCertificateFail = 2;
	private final int mExportCertificateSuccess = 3;
	
	final Context mExportCertificateActivity = this;
	private String aAlerMessage = "";
	private String aErrorMessage = "";
	private String aProgressDialogMessage = "";
	
	private class WebViewClientClass extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Loading the URL here and returning true keeps link navigation inside the WebView.
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Called from worker threads, so the dialog is built in a Runnable posted to
	 * mViewControlHandler, which must already have been created by ShowProgressDialog.
	 */
	private void ShowAlertDialog(final String aAlerMessage, final int pResultFlag) {

		if(mProgressDialog != null)
			mProgressDialog.dismiss();

		this.aAlerMessage = aAlerMessage;
		
		// Failure messages get an extra line with the last error code from mError; the success
		// message is shown as is.
		if (pResultFlag != mExportCertificateSuccess) {
			this.aAlerMessage += "\n";
			this.aAlerMessage += "Result : " + mError.getLastErrorCode();
		}
		
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The dialog cannot be cancelled, so its button is the only way out and always
					// leads to moveBackScreenIntent.
					new AlertDialog.Builder(mExportCertificateActivity).setCancelable(false).setMessage(XCSTestExportCertificate.this.aAlerMessage).setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							moveBackScreenIntent(pResultFlag);
						}
					}).show();
				} catch (Exception e) {
					Log.d("XecureCertShare", "Exception in alert dialog progress.");
				}
			}
		});
	}

	private void ShowProgressDialog(String aProgressDialogMessage) {
		// Created on the calling thread, the UI thread when reached from onCreate, so posted
		// runnables run on the main looper.
		mViewControlHandler = new Handler();
		
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting", aProgressDialogMessage,
					true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	private void moveBackScreenIntent(int pResultFlag) {

		// Objects are released before their references are dropped below; the flags prevent
		// releasing ones never created.
		if( (mConnectServerResultFlag == 1) )
			mXCSMobileUpload.releaseObject();
		
		if( (mObjectRemoveFlag == 1) )
			mXCSCertificate.releaseObject();
		
		if ( (mExportAuthenticationCodeThread != null) && (mExportAuthenticationCodeThread.isAlive()) ) {
			mExportAuthenticationCodeThread.interrupt();
		}
		if ( (mConnectServerThread != null) && (mConnectServerThread.isAlive()) ) {
			mConnectServerThread.interrupt();
		}
		if ( (mExportCertificateThread != null) && (mExportCertificateThread.isAlive()) ) {
			mExportCertificateThread.interrupt();
		}
		mXCSMobileUpload = null;
		mXCSCertificate = null;
		mCertificateDER = null;
		mKeyDER = null;
		mKMCertificateDER = null;
		mKMKeyDER = null;		
		System.gc();
		
		Intent intent = getIntent();
		// A flag outside 0 to 3 sets no result before finish.
		if (pResultFlag == mGetEnticateCodeFail)
			this.setResult(100000);
		else if (pResultFlag == mExportCertificateFail) 
			this.setResult(11000);
		else if (pResultFlag == mExportCertificateSuccess)
			this.setResult(RESULT_OK, intent);
		else if (pResultFlag == 0)
			this.setResult(RESULT_CANCELED, intent);
		this.finish();
	}
	
	private void printScreenAuthCode() {
		 // Views may only be touched on the UI thread, hence the post; each of the three fields is
		 // made read-only at size 24 with one group.
		 mViewControlHandler.post(new Runnable() {
			 @Override
			 public void run() {
				 try {
					 mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Export1);
					 mAuthenticationcodeView.setFocusable(false);
					 mAuthenticationcodeView.setClickable(false);
					 mAuthenticationcodeView.setTextSize(24);
					 mAuthenticationcodeView.setText(mAuthenticationcode1);
					 
					 mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Export2);
					 mAuthenticationcodeView.setFocusable(false);
					 mAuthenticationcodeView.setClickable(false);
					 mAuthenticationcodeView.setTextSize(24);
					 mAuthenticationcodeView.setText(mAuthenticationcode2);
					 
					 mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Export3);
					 mAuthenticationcodeView.setFocusable(false);
					 mAuthenticationcodeView.setClickable(false);
					 mAuthenticationcodeView.setTextSize(24);
					 mAuthenticationcodeView.setText(mAuthenticationcode3);
				 } catch (Exception e) {
					 Log.d("XecureCertShare", "Fail to print screen authentication code.");
				 }
			 }
		 });
	}
	
	private void printScreenWebView() {
		WebView wv = (WebView) this.findViewById(R.id.ExportCertificate_WebView);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page path is appended to the base URL, so a base ending in "/xcs" loads
        // ".../xcs/XCSExportCertificate.html".
        webURL = mURL + "/XCSExportCertificate.html"; 
        wv.loadUrl(webURL);
        wv.setWebViewClient(new WebViewClientClass());
	}
	
	/**
	 * 
	 * @param pAuthenticationcode
	 * 
	 *            정보 획득 후 화면에 보여주기 위해 4자리씩 3개로 나눈다.
	 */
	private void settingAuthcode(String pAuthenticationcode) {

		String tempAuthcode = "";
		int tempCnt = 0;

		// Each fourth character closes a group: for "ABCDEFGHIJKL", i=4 stores "ABCD", i=8 "EFGH"
		// and i=12 "IJKL"; characters after the last multiple of 4 are dropped and groups beyond
		// three are not stored.
		for (int i = 1; i <= pAuthenticationcode.length(); i++) {
			tempAuthcode += pAuthenticationcode.charAt(i - 1);
			if (i % 4 == 0 && i != 0) { // 4의 배수만 따로 뺀다. (4자리씩 3묶음)
				if (tempCnt == 0)
					mAuthenticationcode1 = tempAuthcode; // 인증번호 앞 4자리
				if (tempCnt == 1)
					mAuthenticationcode2 = tempAuthcode; // 인증번호 중간 4자리
				if (tempCnt == 2)
					mAuthenticationcode3 = tempAuthcode; // 인증번호 뒤 4자리
				tempAuthcode = ""; // 변수 초기화
				tempCnt++; // 입력된 각 자리마다 작동하므로 변수를 통해 확인한다.
			}
		}
	}

	protected void connectServerThread() {
		
		mConnectServerThread = new Thread(new Runnable() {
			 @Override
			 public void run() {
				 try {
					 // If the constructor throws, the flag stays 0 and the waiting thread
					 // eventually reports failure.
					 mXCSMobileUpload = new XCSMobileUpload(mURL); 
					 mConnectServerResultFlag = 1;
				 } catch (Exception e) {
					 Log.d("XecureCertShare", "Fail to connect thread.");
				 }
			} }); 
		mConnectServerThread.start();
	}
	
	protected void exportCertificate() {
		aProgressDialogMessage = "인증서를 내보내는 중입니다.";
		// Unlike the code-fetch dialog this one is cancelable, and it replaces the mProgressDialog
		// reference.
		mProgressDialog = ProgressDialog.show(this, "Waiting",
				"인증서를 내보내는 중입니다.", true, true);
		
		mExportCertificateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mXCSCertificate = new XCSCertificate();
					mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);
					
					if (mXCSCertificate != null)
						mObjectRemoveFlag = 1;
					
					// A non-zero return means the upload failed; zero means success.
					int auxResultErrorCode = mXCSMobileUpload.exportCertificate(mPassword, mXCSCertificate);
					
					if (auxResultErrorCode != 0) {
						aSetAlertDialog = 1;
						aErrorMessage = "인증서 내보내기에 실패하였습니다.";
						mResultFlag = mExportCertificateFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					} else {
						// The success alert is shown only when no other alert is already up.
						if (aSetAlertDialog == 0) {
							aSetAlertDialog = 1;
							aErrorMessage = ""
									+ mXCSCertificate.getSubjectRDN()
									+ "\n내보내기에 성공하였습니다.\n이제 PC에서 인증서 가져오기 동작을 수행해 주세요.";
							mResultFlag = mExportCertificateSuccess;
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
					}
				} catch (Throwable e) {

					aSetAlertDialog = 1;
					aErrorMessage = "인증서 내보내기에 실패하였습니다.";
					mResultFlag = mExportCertificateFail;
					ShowAlertDialog(aErrorMessage, mResultFlag);
				}
			}
		});
		mExportCertificateThread.start();
	}
	
	protected void getAuthenticationCode() {
		aProgressDialogMessage = "인증번호를 가져오는 중 입니다.";
		ShowProgressDialog("인증번호를 가져오는 중 입니다.");
		
		mExportAuthenticationCodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connectServerThread();
					// Gives the connect thread a head start before the flag is first checked.
					Thread.sleep(500);

					// delay while obejct is being created.
					if (mConnectServerResultFlag != 1) {
						int waitCnt = 0;
						// Polls up to four rounds, checking the flag before and after a 1 s sleep;
						// if the fourth round still finds no client, the failure alert is shown,
						// about 4.5 s after the thread started, and aSetAlertDialog then skips the
						// final block.
						for (int i = 0; i <= 3; i++) {

							if (mConnectServerResultFlag == 1) {
								mAuthenticationcode = mXCSMobileUpload.getAuthenticateCode();
								break;
							}

							if (waitCnt <= 3)
								Thread.sleep(1000);
							if (mConnectServerResultFlag == 1) {
								mAuthenticationcode = mXCSMobileUpload.getAuthenticateCode();
								break;
							}

							if (waitCnt == 3 && aSetAlertDialog == 0) {
								aSetAlertDialog = 1;
								aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
								mResultFlag = mGetEnticateCodeFail;
								ShowAlertDialog(aErrorMessage, mResultFlag);

								waitCnt = 0;
							}
							waitCnt++;
						}
					} else 
						mAuthenticationcode = mXCSMobileUpload.getAuthenticateCode();
					
				} catch (Exception e) {
					if (aSetAlertDialog == 0) {
						aSetAlertDialog = 1;
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}

				// Runs only when no alert has been shown: a null or wrong-length code raises the
				// failure alert, a 12-character code is split and displayed and the flag is reset
				// to 0.
				if (aSetAlertDialog == 0) {
					aSetAlertDialog = 1;

					if(mProgressDialog != null)
						mProgressDialog.dismiss();

					if (mAuthenticationcode == null) {
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
						
					} else if (mAuthenticationcode.length() == mAuthenticationcodeLength) {
						settingAuthcode(mAuthenticationcode);
						printScreenAuthCode();

						aSetAlertDialog = 0;
					} else {
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}
			} });

		mExportAuthenticationCodeThread.start();

	}
	
	@Override
	public void onBackPressed() {
		
		// Flag 0 finishes the activity with RESULT_CANCELED after cleanup.
		moveBackScreenIntent(0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testexportcertificate);
		
		Button btn_ExportCertificate = (Button) findViewById(R.id.ExportCertificatebutton);
		
		mError = new XCSError();
		
		edit_obj_xcsurl = (EditText)findViewById( R.id.edit_obj_xcsurl );
		
		Intent intent_value = getIntent();
		
		// Only a non-null, non-empty extra overrides the default URL and is echoed into the field.
		edit_xcsurl = intent_value.getStringExtra("edit_xcsurl");
		if(edit_xcsurl != null && !edit_xcsurl.equals("")){
			mURL = edit_xcsurl;
			edit_obj_xcsurl.setText(mURL);
		}
		
		printScreenWebView();
		
		Intent intent = getIntent();
		
		aCertificateDERString = intent.getStringExtra("CertString");
		aKeyDERString = intent.getStringExtra("KeyString");
		aKMCertificateDERString = intent.getStringExtra("KMCertString");
		aKMKeyDERString = intent.getStringExtra("KMKeyString");
		
		// A missing extra leaves its array null, and that null is later passed to the certificate
		// object unchanged.
		if (aCertificateDERString != null)
			mCertificateDER = XCSBase64.decode(aCertificateDERString);
		
		if (aKeyDERString != null)
			mKeyDER = XCSBase64.decode(aKeyDERString);
		
		if (aKMCertificateDERString != null)
			mKMCertificateDER = XCSBase64.decode(aKMCertificateDERString);
		
		if (aKMKeyDERString != null)
			mKMKeyDER = XCSBase64.decode(aKMKeyDERString);
		
		// Must run after mURL is resolved, because the connect thread reads it.
		getAuthenticationCode();
		
		btn_ExportCertificate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exportCertificate();
			}
		});
	}
}
