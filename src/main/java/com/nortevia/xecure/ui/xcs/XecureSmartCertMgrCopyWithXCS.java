/*
 * Runs a screen that gets a twelve-character authentication code from a certificate-sharing
 * server, shows it in three four-character boxes, and on a button press downloads the matching
 * certificate and key and imports them through CertMgr. onCreate builds the server URL, loads the
 * server's page in a WebView and starts the code request. The code request starts a separate
 * connection thread and polls the volatile mConnectServerResultFlag until the XCSMobileDownload
 * object exists; getCertificate later reuses that object. Each alert's button calls
 * moveBackScreenIntent, which stops the worker threads, drops the certificate bytes and finishes
 * with a result code.
 */
package com.nortevia.xecure.ui.xcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

import java.io.File;
import java.io.FileOutputStream;

public class XecureSmartCertMgrCopyWithXCS extends Activity {
	private String mURL; // XCS Server url (onCreate 에서 설정)
    /**
     * Holds the last URL loaded by printScreenWebView.
     */
    String webURL = "";
    
	
	public static final int mXecureSmartCertMgrCopySimpleID = 72700;
	private String mAuthenticationcode1;
	private String mAuthenticationcode2;
	private String mAuthenticationcode3;
	private String mAuthenticationcode = null;

	/**
	 * Only a code of exactly this length is split and displayed; any other length is treated as a
	 * failure.
	 */
	private final int mAuthenticationcodeLength = 12;
	XCSError mError;
	EditText mAuthenticationcodeView;
    
	/**
	 * Set to 1 by the connection thread once mXCSMobileDownload is built; volatile so the polling
	 * worker sees the write. moveBackScreenIntent releases the download object only when it is 1.
	 */
	private volatile int mConnectServerResultFlag = 0;
	private int mResultFlag;
	/**
	 * Keeps more than one failure alert from showing: set to 1 before an alert, and reset to 0
	 * after the code is displayed so the certificate step can still report.
	 */
	private int alertDialogShown = 0;
	private int mObjectRemoveFlag = 0;
	/**
	 * Result kinds passed to ShowAlertDialog and moveBackScreenIntent; 0 is used when the user
	 * backs out.
	 */
	private final int mGetEnticateCodeFail = 1;
	private final int mImportCertificateFail = 2;
	private final int mImportCertificateSuccess = 3;	
	/**
	 * Created in ShowProgressDialog on the thread that calls it, which is the UI thread from
	 * onCreate; workers post all view work through it, so ShowProgressDialog must run before any
	 * alert or code display.
	 */
	Handler mViewControlHandler;
	private String alertMessage = "";
	private String progressDialogMessage = "";
	private String errorMessage = "";
	/**
	 * Raw DER bytes from the server; cleared in moveBackScreenIntent.
	 */
	private byte[]  mCertificateDER = null;
	private byte[]  mKeyDER         = null;
	private byte[]  mKMCertificateDER = null;
	private byte[]  mKMKeyDER         = null;
	
    private volatile XCSMobileDownload mXCSMobileDownload = null;
    private XCSCertificate    mXCSCertificate = null;
	private ProgressDialog    mProgressDialog;
	final Context             mImportCertificateActivity = this;
	
	private Thread mImportAuthenticationCodeThread;
	private Thread mImportCertificateThread;
	private Thread mConnectServerThread;
	

	/**
	 * Any result other than success gets the last XCSError code appended, so a fetch failure shows
	 * the message, a newline, then "Result : " and the code. The dialog is built on the handler's
	 * thread and can't be cancelled, so its button is its only exit, and that ends the activity
	 * with resultFlag.
	 */
	private void ShowAlertDialog(final String alertMessage, final int resultFlag) {
		if(mProgressDialog != null)
			mProgressDialog.dismiss();

		this.alertMessage = alertMessage;

		if(resultFlag != mImportCertificateSuccess) {
			this.alertMessage = this.alertMessage + "\n";
			this.alertMessage = this.alertMessage + "Result : " + mError.getLastErrorCode();
		}
		
		mViewControlHandler.post(new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder(mImportCertificateActivity).setCancelable(false).setMessage(XecureSmartCertMgrCopyWithXCS.this.alertMessage).setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { moveBackScreenIntent(resultFlag); }
					}).show();
				} catch(Exception e) {
					Log.d("XecureCertShare", "Exception in alert dialog progress." );
				}
			}
		});
	}

	/**
	 * The dialog is created only if none exists yet, and can be dismissed neither by back nor by
	 * an outside touch.
	 */
	private void ShowProgressDialog(String message) {
		mViewControlHandler = new Handler();
		if(mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting", message, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
    }

	/**
	 * Interrupts any worker still alive, releases the download object only if the connection
	 * finished, and clears certificate and key bytes. It then maps resultFlag to a result: 1 gives
	 * 100000, 2 gives 12000, 3 gives RESULT_OK and 0 RESULT_CANCELED, the last two with the
	 * launching intent.
	 */
	private void moveBackScreenIntent(int resultFlag) {
		// Stop running threads
		if(mImportAuthenticationCodeThread != null && mImportAuthenticationCodeThread.isAlive()) {
			mImportAuthenticationCodeThread.interrupt();
		}
		
		if(mImportCertificateThread != null && mImportCertificateThread.isAlive())
			mImportCertificateThread.interrupt();
		
		if(mConnectServerThread != null && mConnectServerThread.isAlive())
			mConnectServerThread.interrupt();
		
		if(mConnectServerResultFlag == 1)
			mXCSMobileDownload.releaseObject();

		mXCSMobileDownload = null;
		mXCSCertificate = null;
		
		mCertificateDER = null;
		mKeyDER         = null;
		mKMCertificateDER = null;
		mKMKeyDER         = null;
		System.gc();
		Intent intent = getIntent();

		if (resultFlag == mGetEnticateCodeFail) {
			setResult(100000);
		} else if (resultFlag == mImportCertificateFail) {
			setResult(12000);
		} else if (resultFlag == mImportCertificateSuccess) {
			setResult(RESULT_OK , intent);
		} else if (resultFlag == 0) {
			setResult(RESULT_CANCELED , intent);
		}

		finish();
	}	

	/**
	 * Posted to the handler because views may be touched only from the UI thread; fills the three
	 * read-only boxes with the parts set by settingAuthcode.
	 */
	private void printScreenAuthCode() {
		mViewControlHandler.post(new Runnable() {
			public void run() {
				try {
					mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import1);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode1);
			
					mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import2);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode2);

					mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import3);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode3);
				}catch(Exception e) {
					Log.d("XecureCertShare", "Fail to print screen authentication code." );
				}
			}
		});
	}
	
	
	// XCS server WebView
	private void printScreenWebView()
    {    	
    	// Loads the server's import page with JavaScript on; the client set below keeps link
    	// navigation inside this view.
    	WebView view = (WebView) findViewById(R.id.ImportCertificate_WebView);
    	
    	view.getSettings().setJavaScriptEnabled(true);
    	view.loadUrl(webURL = mURL + "/XCSImportCertificate.html");
    	view.setWebViewClient(new WebViewClientClass());    
    }    
    
    // WebViewClient
    private class WebViewClientClass extends WebViewClient {    	
        /**
         * Loading the URL here and returning true stops the platform from handing the link to
         * another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

	/**
	 * Builds groups of four characters; at each index divisible by 4 the group goes to part 1, 2
	 * or 3 in turn. For "ABCD1234WXYZ" the parts are "ABCD", "1234" and "WXYZ"; groups past the
	 * third and a trailing group shorter than four are dropped.
	 */
	private void settingAuthcode(String authcode) {
		String code = "";
		int countAuth = 0;
		
		for(int i = 1; i <= authcode.length(); i++) {
			code = code + authcode.charAt(i-1);
			if(i % 4 == 0 && i != 0) {
				if(countAuth == 0)
					mAuthenticationcode1 = code;
				if(countAuth == 1)
					mAuthenticationcode2 = code;
				if(countAuth == 2)
					mAuthenticationcode3 = code;
				countAuth++;
				code = "";
			}
		}
	}
	
	/**
	 * Publishes the object before setting the flag to 1, so a reader that sees 1 finds it set; on
	 * an exception the flag stays 0.
	 */
	protected void connectServerThread() {
		mConnectServerThread = new Thread(new Runnable() 
		{
			public void run() {
				try {
					// Make XCSMobileDownload instance
					mXCSMobileDownload = new XCSMobileDownload(mURL);
					mConnectServerResultFlag = 1;
				}catch(Exception e) {
					Log.d("XecureCertShare", "Fail to connect thread.");
				}
			}
		});
		mConnectServerThread.start();
	}
	
	
	
	
	/**
	 * Shows the progress dialog first, which also creates the handler, then on a worker starts the
	 * connection thread, waits 500 ms and checks the flag.
	 */
	protected void getAuthenticationCode()
	{
		progressDialogMessage = "인증번호를 가져오는 중 입니다.";
		ShowProgressDialog("인증번호를 가져오는 중 입니다.");
		
		mImportAuthenticationCodeThread = new Thread(new Runnable() 
		{
			public void run() {
				try {
					connectServerThread();
					Thread.sleep(500);
					
					// Not connected yet: wait for the server connection
					if(mConnectServerResultFlag != 1) {
						int wait_sec = 0;
						// Up to four passes, each checking the flag, sleeping one second and
						// checking again. With no connection, wait_sec reaches 3 on the fourth
						// pass, so the single failure alert appears after about 4.5 seconds in
						// all.
						for(int loop_count = 0; loop_count <= 3; loop_count++) {
							if(mConnectServerResultFlag == 1) {
								mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
								break;
							}
							if(wait_sec <= 3)
								Thread.sleep(1000);
							if(mConnectServerResultFlag == 1) {
								mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
								break;
							}
							if(wait_sec == 3 && alertDialogShown == 0) {
								alertDialogShown = 1;
								errorMessage = "인증번호 가져오기에 실패하였습니다.";
								mResultFlag = mGetEnticateCodeFail;
								ShowAlertDialog(errorMessage, mResultFlag);
								wait_sec = 0;
							}
							wait_sec++;
						}
					} else {
						mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
					}

				} catch(Exception e) {
					if(alertDialogShown == 0) {
						alertDialogShown = 1;
						errorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					}
				}

				// Reached with no alert yet shown: a null code or one not exactly twelve
				// characters fails, while a valid one is split and displayed.
				if(alertDialogShown == 0) {
					alertDialogShown = 1;
					if(mProgressDialog != null)
						mProgressDialog.dismiss();
					if(mAuthenticationcode == null) {
						errorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					} else if(mAuthenticationcode.length() == mAuthenticationcodeLength) {
						settingAuthcode(mAuthenticationcode);
						printScreenAuthCode();
						alertDialogShown = 0;
					} else {
						errorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					}
				}
			}
		});

		mImportAuthenticationCodeThread.start();
	}


	
	/**
	 * Relies on mXCSMobileDownload from a successful code request; if it is null the call throws
	 * and the catch shows the failure alert. Unlike the code dialog, this one can be cancelled
	 * with back.
	 */
	protected void getCertificate()
	{
		progressDialogMessage = "인증서를 가져오는 중입니다.";
		mProgressDialog = ProgressDialog.show(this, "Waiting", "인증서를 가져오는 중입니다.", true, true);
		mImportCertificateThread = new Thread(new Runnable() 
		{
			public void run() {
				try {
					mXCSCertificate = new XCSCertificate();  
					mXCSCertificate    = mXCSMobileDownload.getCertificate();

					mXCSCertificate.getSerialAsString();
					mXCSCertificate.getIssuerRDN();

					// Get certificate binary (SignCert + SignPri or KMCert + KMPri)
					mCertificateDER = mXCSCertificate.getCertificateDER();
					mKeyDER       = mXCSCertificate.getKeyDER();
					mKMCertificateDER = mXCSCertificate.getKMCertificateDER();
					mKMKeyDER       = mXCSCertificate.getKMKeyDER();
					
					// Import goes ahead when at least one certificate-and-key pair is complete;
					// the files written below take the signing pair.
					if((mCertificateDER != null && mKeyDER != null) || (mKMCertificateDER != null && mKMKeyDER != null)) {
						mObjectRemoveFlag = 1;
						// Save and import xecure certificate 
						File ph1 = getFilesDir();
						File ph2 = getFilesDir();
						if(ph1.canWrite()) {
							File newSubdir = new File(ph1, "nortevia");
							if(!newSubdir.exists()) {
								boolean b = newSubdir.mkdir();
								Log.d("XecureSmart", "Make directory result : "+b);
							}
							
							File SignCertFil = new File(ph1, "nortevia/SignCert.der");
							File SignPriFil = new File(ph2, "nortevia/SignPri.key");
							FileOutputStream SignCertos = null;
							FileOutputStream SignPriikos = null;
							try {
								SignCertos = new FileOutputStream(SignCertFil);
								SignPriikos = new FileOutputStream(SignPriFil);
								SignCertos.write(mCertificateDER);
								SignPriikos.write(mKeyDER);
								SignCertos.close();
								SignPriikos.close();
								
								
								// importCert reads the two files by path; -1 counts as failure and
								// any other value as success.
								int result = CertMgr.getInstance().importCert(1401, null, null, null, SignCertFil.getAbsolutePath(), SignPriFil.getAbsolutePath(), null, null);
								Log.d("XecureSmart", "importCert result : "+result);	

								if(result == -1) {
									errorMessage = " 인증서 가져오기 시 파일저장에 실패하였습니다.";
									mResultFlag = mImportCertificateFail;
								} else {
									errorMessage = " 인증서 가져오기 시 파일저장에 성공하였습니다.";
									mResultFlag = mImportCertificateSuccess;
								}
							} finally {
								try { if(SignCertos != null) SignCertos.close(); } catch(Exception e) { }
								try { if(SignPriikos != null) SignPriikos.close(); } catch(Exception e) { }
								// Remove the temporary files
								SignCertFil.delete();
								SignPriFil.delete();
								newSubdir.delete();
							}
						} else {
							errorMessage = " 인증서 저장위치 오류가 발생하였습니다.";
							mResultFlag = mImportCertificateFail;
						}
						// Both success and failure messages from the import path are shown here,
						// unless an alert is already up.
						if(alertDialogShown == 0)
							ShowAlertDialog(errorMessage, mResultFlag);
					} else if(alertDialogShown == 0) {
						alertDialogShown = 1;
						errorMessage = "인증서 가져오기에 실패하였습니다.";
						mResultFlag = mImportCertificateFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					}
				} catch(Exception e) {
					if(alertDialogShown == 0)  {
						alertDialogShown = 1;
						errorMessage = "인증서 가져오기에 실패하였습니다.";
						mResultFlag = mImportCertificateFail;
						ShowAlertDialog(errorMessage, mResultFlag);
					}
				}
			}
		});
		mImportCertificateThread.start();
	}

	public void onBackPressed () 
	{
		// Flag 0 makes the caller receive RESULT_CANCELED after the same teardown as the alert
		// button.
		moveBackScreenIntent(0);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host comes from a string resource; port 8888 and path /xcs are fixed and reused by
		// the WebView and the connection thread.
		mURL = "http://" + getString(R.string.xecure_server_address) + ":8888/xcs";

		setContentView(R.layout.crypto_xecure_smart_cert_import_xcs);

		Button ImportCertificatebutton = (Button) findViewById(R.id.ImportCertificatebutton);

		// Must exist before any failure alert reads its last error code, and the code request
		// starts before the button can fetch the certificate.
		mError = new XCSError();
		printScreenWebView();
		getAuthenticationCode();
    	ImportCertificatebutton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		getCertificate();
	    	}
    	});		
	}
}
