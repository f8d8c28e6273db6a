/*
 * Runs a screen that gets a 12-character authentication code from a certificate-sharing server,
 * shows it in three fields, and, when the user presses the import button, downloads a certificate
 * and private key and hands them to CertMgr. A connect thread creates mXCSMobileDownload and
 * raises mConnectServerResultFlag; the authentication-code thread polls that flag, and the
 * certificate thread later reuses the same downloader. Worker threads post UI work through
 * mViewControlHandler, which only exists after getAuthenticationCode has called ShowProgressDialog
 * on the main thread. aSetAlertDialog lets one alert appear per phase. The alert's button leads to
 * moveBackScreenIntent, which stops workers, frees the downloader, sets the activity result and
 * finishes.
 */
package com.nortevia.xecure.ui.webcall;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

import java.io.File;
import java.io.FileOutputStream;

public class XecureSmartImportCertWithXCS extends Activity {

    public static final int mXecureSmartCertMgrCopySimpleID = 72700;
    /**
     * Read from the launching intent at the end of onCreate; set to 0 after a successful import or
     * to the back-press code, and passed to BlockerActivityUtil in finish().
     */
    private BlockerActivityResult mBlockerParam; 
    
    private String mURL; // XCS Server url (onCreate 에서 설정)
    
    
    
    String webURL = "";
    private String mAuthenticationcode = null;
    /**
     * A code of this length splits into exactly three groups of four in settingAuthcode; any other
     * length is treated as a failure.
     */
    private final int mAuthenticationcodeLength = 12;
    private String mAuthenticationcode1, mAuthenticationcode2,
            mAuthenticationcode3;
    EditText mAuthenticationcodeView;
    // 0: not connected, 1: connected
    private volatile int mConnectServerResultFlag = 0;
    private int aSetAlertDialog = 0;            // 1 once an alert dialog has been shown
    private int mObjectRemoveFlag = 0;
    private final int mGetEnticateCodeFail = 1; // values of mResultFlag

    private final int mImportCertificateFail = 2;
    private final int mImportCertificateSuccess = 3;

    private ProgressDialog mProgressDialog;

    private String aAlerMessage = "";
    private String aProgressDialogMessage = "";
    private String aErrorMessage = "";

    private Thread mImportAuthenticationCodeThread;
    private Thread mImportCertificateThread;
    private Thread mConnectServerThread;

    /**
     * Holds one of the three result constants above and is passed to ShowAlertDialog, whose button
     * forwards it to moveBackScreenIntent.
     */
    private int mResultFlag;

    private byte[] mCertificateDER = null;
    private byte[] mKeyDER = null;

    private byte[] mKMCertificateDER = null;
    private byte[] mKMKeyDER = null;

    /**
     * Volatile because it is assigned on the connect thread before the flag is raised, so a thread
     * that sees the flag at 1 also sees this object.
     */
    private volatile XCSMobileDownload mXCSMobileDownload = null;
    private XCSCertificate mXCSCertificate = null;
	/**
	 * Created in onCreate; its last error code is appended to every alert that is not a success.
	 */
	XCSError mError;

    /**
     * Refers to this activity so anonymous listeners and runnables can use it as the dialog
     * context.
     */
    final Context mImportCertificateActivity = this;

    /**
     * Called from worker threads: it dismisses any progress dialog, builds the message, and posts
     * dialog creation to the UI handler. For a failure result such as mImportCertificateFail the
     * text becomes the message, a newline, then "Result : " and mError's last error code; a
     * success message is shown as is. The OK button passes the same result to
     * moveBackScreenIntent, which ends the activity.
     */
    private void ShowAlertDialog(String msg, final int result) {

       
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        aAlerMessage = msg;
        
        if(result != mImportCertificateSuccess){
        	aAlerMessage = aAlerMessage + "\n";
        	aAlerMessage = aAlerMessage + "Result : "+mError.getLastErrorCode();
        }
        // Dialogs must be built on the UI thread, so the builder runs through the handler rather
        // than on the calling worker.
        mViewControlHandler.post(new Runnable() {
            public void run() {

                try {
                    new AlertDialog.Builder(mImportCertificateActivity).setCancelable(false).
                        setMessage(aAlerMessage).setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            moveBackScreenIntent(result);
                                        }
                                    }).show();
                } 
                catch (Exception e) {
                    Log.d("XecureCertShare","Exception in alert dialog progress.");
                }
            }
        });

    }

    /**
     * Creates the handler on the calling thread; since getAuthenticationCode calls this from
     * onCreate, every later post runs on the main thread. A dialog is only created when none
     * exists, and it cannot be cancelled by the user.
     */
    private void ShowProgressDialog(String message) {
        mViewControlHandler = new Handler();
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "Waiting", message,true, false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Shared exit path for the alert button and the back key. It interrupts any live worker so a
     * sleeping poll loop ends, frees the downloader, drops the certificate and key bytes, and maps
     * the result to an activity result. A result value outside the four handled ones leaves the
     * result unset.
     */
    private void moveBackScreenIntent(int result) {

       
        if (mImportAuthenticationCodeThread != null && mImportAuthenticationCodeThread.isAlive())
            mImportAuthenticationCodeThread.interrupt();

        if (mImportCertificateThread != null && mImportCertificateThread.isAlive())
            mImportCertificateThread.interrupt();

        if (mConnectServerThread != null && mConnectServerThread.isAlive())
            mConnectServerThread.interrupt();

        // The downloader is released only once the connect thread has succeeded, since before that
        // the field may still be null.
        if (mConnectServerResultFlag == 1)
            mXCSMobileDownload.releaseObject();

        mXCSMobileDownload = null;
        mXCSCertificate = null;

        mCertificateDER = null;
        mKeyDER = null;

        mKMCertificateDER = null;
        mKMKeyDER = null;

        System.gc();
        
        
        // Success and cancel return the launching intent as data; the two failure results carry
        // only a result code.
        Intent backScreen = getIntent();
        if(result == mGetEnticateCodeFail){
        	setResult(100000);
        	
        }else if(result == mImportCertificateFail){
        	setResult(12000);
        	
        }else if(result == mImportCertificateSuccess){
        	setResult(RESULT_OK,backScreen);
        	
        }else if(result == 0){
        	setResult(RESULT_CANCELED,backScreen);
        }
        
        // Goes through the overridden finish() so the blocker activity is also closed.
        finish();
    }

    /**
     * Posted to the UI thread because the caller is the authentication-code worker; each field is
     * made read-only and gets one four-character group.
     */
    private void printScreenAuthCode() {
        mViewControlHandler.post(new Runnable() {

            public void run() {
                try {
                    mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import1);
                    mAuthenticationcodeView.setFocusable(false);
                    mAuthenticationcodeView.setClickable(false);
                    mAuthenticationcodeView.setTextSize(24);
                    mAuthenticationcodeView.setText(mAuthenticationcode1);

                    mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import2);
                    mAuthenticationcodeView.setFocusable(false);
                    mAuthenticationcodeView.setClickable(false);
                    mAuthenticationcodeView.setTextSize(24);
                    mAuthenticationcodeView.setText(mAuthenticationcode2);

                    mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import3);
                    mAuthenticationcodeView.setFocusable(false);
                    mAuthenticationcodeView.setClickable(false);
                    mAuthenticationcodeView.setTextSize(24);
                    mAuthenticationcodeView.setText(mAuthenticationcode3);

                } catch (Exception e) {
                    Log.d("XecureCertShare","Fail to print screen authentication code.");
                }
            }
        });
    }

    private void printScreenWebView() {

        WebView myWebView = (WebView) findViewById(R.id.ImportCertificate_WebView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        
        webURL = mURL+"/XCSImportCertificate.html";
        myWebView.loadUrl(webURL);
        myWebView.setWebViewClient(new WebViewClientClass());
    }

    // Splits the code into three groups of four characters.
    private void settingAuthcode(String Message) {
        // Traced with "ABCD1234EFGH": at i=4 the first group is "ABCD", at i=8 the second is
        // "1234", at i=12 the third is "EFGH". A trailing partial group is dropped, and a fourth
        // full group would be built but never stored; the caller passes only 12-character codes.
        int mCount = 0;
        String mTempAuthcode = "";

        for (int i = 1; i <= Message.length(); i++) {
            mTempAuthcode = mTempAuthcode + Message.charAt(i - 1);
            if (i % 4 == 0 && i != 0) {
                if (mCount == 0)
                    mAuthenticationcode1 = mTempAuthcode;
                if (mCount == 1)
                    mAuthenticationcode2 = mTempAuthcode;
                if (mCount == 2)
                    mAuthenticationcode3 = mTempAuthcode;

                mTempAuthcode = "";
                mCount = mCount + 1;
            }
        }
    }

    private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * The downloader's constructor is given the server URL and runs on its own thread so the
     * caller can wait for it with a timeout; the flag is raised only after the constructor returns
     * without throwing.
     */
    protected void connectServerThread() {
        mConnectServerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    mXCSMobileDownload = new XCSMobileDownload(mURL);
                    mConnectServerResultFlag = 1;
                } catch (Exception e) {
                    Log.d("XecureCertShare","Fail to connect thread.");
                }
            }
        });
        mConnectServerThread.start();
    }
    
    /**
     * Closes the blocker activity through BlockerActivityUtil before this activity finishes.
     */
    @Override
	public void finish() {

		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);		
		super.finish();
	}
    
    /**
     * Shows the progress dialog, which also creates the handler, then starts a worker that
     * connects, waits, fetches the code and checks it. The worker gives the connect thread 500 ms,
     * then up to four more one-second waits; if it still has not connected, the failure alert
     * appears after about 4.5 seconds in total.
     */
    protected void getAuthenticationCode() {

        aProgressDialogMessage = "인증번호를 가져오는 중 입니다.";
        ShowProgressDialog("인증번호를 가져오는 중 입니다.");

        mImportAuthenticationCodeThread = new Thread(new Runnable() {
            public void run() {

                try {

                    // The connection runs on a separate thread so this one can give up on a slow
                    // server instead of blocking on the constructor.
                    connectServerThread();
                    Thread.sleep(500);

                    if (mConnectServerResultFlag != 1) {
                        // Waits for the connect thread, showing the failure alert after the fourth try
                        int mRetryCount = 0;
                        // Iterations 0 to 3 each sleep one second and check the flag again; on the
                        // fourth, where mRetryCount is 3, the failure alert is shown and the gate
                        // closed, so the final check below is skipped.
                        for (int Telapsed = 0; Telapsed <= 3; Telapsed = Telapsed + 1) {
                            if (mConnectServerResultFlag == 1) {
                                mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
                                break;
                            } else {
                                if (mRetryCount <= 3)
                                    Thread.sleep(1000);
                                if (mConnectServerResultFlag == 1) {
                                    mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
                                    break;
                                }
                                if (mRetryCount == 3 && aSetAlertDialog == 0) {
                                    aSetAlertDialog = 1;
                                    aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
                                    mResultFlag = mGetEnticateCodeFail;
                                    ShowAlertDialog(aErrorMessage,mResultFlag);
                                    mRetryCount = 0;
                                }
                                mRetryCount = mRetryCount + 1;
                            }
                        }
                    } else {
                        // Connected within the first 500 ms, so the code is requested at once.
                        mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
                        
                    }
                } catch (Exception e) {

                    // Reached when getAuthenticateCode throws or a sleep is interrupted by
                    // moveBackScreenIntent; the gate keeps a second alert from being shown.
                    if (aSetAlertDialog == 0) {
                        aSetAlertDialog = 1;
                        aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
                        mResultFlag = mGetEnticateCodeFail;
                        ShowAlertDialog(aErrorMessage,mResultFlag);
                    }
                }

                // Only runs if no alert has been shown yet; only a code of exactly the expected
                // length is shown, and a null or wrong-length code ends in the failure alert.
                if (aSetAlertDialog == 0) {
                    aSetAlertDialog = 1;
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    if (mAuthenticationcode == null) {
                        aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
                        mResultFlag = mGetEnticateCodeFail;
                        ShowAlertDialog(aErrorMessage,mResultFlag);
                    } else if (mAuthenticationcode.length() == mAuthenticationcodeLength) {
                        settingAuthcode(mAuthenticationcode);
                        printScreenAuthCode();
                        // Reopens the gate so the later certificate-import outcome can still show
                        // its alert.
                        aSetAlertDialog = 0;
                    } else {
                        aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
                        mResultFlag = mGetEnticateCodeFail;
                        ShowAlertDialog(aErrorMessage,mResultFlag);
                    }
                }

            }
        });
        mImportAuthenticationCodeThread.start();
    } // getAuthenticationCode()

    /**
     * Shows a progress dialog directly, one the user may cancel, and keeps it in mProgressDialog
     * so ShowAlertDialog dismisses it. The worker relies on mXCSMobileDownload from the
     * authentication phase; if it is still null, the resulting exception ends in the failure
     * alert.
     */
    protected void getCertificate() {

        aProgressDialogMessage = "인증서를 가져오는 중입니다.";
        mProgressDialog = ProgressDialog.show(this, "Waiting", "인증서를 가져오는 중입니다.", true, true);

        mImportCertificateThread = new Thread(new Runnable() {
            public void run() {

                try {

                    mXCSCertificate = new XCSCertificate();
                    mXCSCertificate = mXCSMobileDownload.getCertificate();

                    mXCSCertificate.getSerialAsString();
                    mXCSCertificate.getIssuerRDN();

                    mCertificateDER = mXCSCertificate.getCertificateDER();
                    mKeyDER = mXCSCertificate.getKeyDER();
                    mKMCertificateDER = mXCSCertificate.getKMCertificateDER();
                    mKMKeyDER = mXCSCertificate.getKMKeyDER();

                    // Continues if either the signing pair or the KM pair was returned in full;
                    // otherwise the failure alert is shown.
                    if ((mCertificateDER != null && mKeyDER != null)
                            || (mKMCertificateDER != null && mKMKeyDER != null)) {
                        mObjectRemoveFlag = 1; 
                                               
                                               
                                               
                        // Uses the app's private files directory; if it is not writable, a
                        // storage-location error is reported instead.
                        File baseDir = getFilesDir();
                        if (baseDir.canWrite()) {
                            // Writes the certificate and key to temporary files for CertMgr to import
                            File directory = new File(baseDir, "nortevia");
                            if (!directory.exists()) {
                                boolean mkResult = directory.mkdir();
                                Log.d("XecureSmart", "Make directory result : "+mkResult);
                            }

                            // Fixed file names under a "nortevia" subdirectory, so each import
                            // overwrites the files of the previous one.
                            File sdFileSDirCert = new File(directory,"SignCert.der");
                            File sdFileKey = new File(directory,"SignPri.key");

                            FileOutputStream fos_sdFileSDirCert = null;
                            FileOutputStream put_sFileSDirKey = null;
                            int r;
                            try {
                                fos_sdFileSDirCert = new FileOutputStream(sdFileSDirCert);
                                put_sFileSDirKey = new FileOutputStream(sdFileKey);

                                byte[] certbyte = mCertificateDER;
                                byte[] keybyte = mKeyDER;

                                fos_sdFileSDirCert.write(certbyte);
                                put_sFileSDirKey.write(keybyte);

                                // Closed before importCert so all bytes are on disk when CertMgr
                                // reads the files by path.
                                fos_sdFileSDirCert.close();
                                put_sFileSDirKey.close();

                                CertMgr certmgr = CertMgr.getInstance();
                                r = certmgr.importCert(1401, null, null, null
                                                                      ,sdFileSDirCert.getAbsolutePath()
                                                                      ,sdFileKey.getAbsolutePath()
                                                                      , null, null);
                            } finally {
                                if (fos_sdFileSDirCert != null) {
                                    try { fos_sdFileSDirCert.close(); } catch (Exception ignored) { }
                                }
                                if (put_sFileSDirKey != null) {
                                    try { put_sFileSDirKey.close(); } catch (Exception ignored) { }
                                }
                                sdFileSDirCert.delete();
                                sdFileKey.delete();
                                directory.delete();
                            }
                          
                            Log.d("XecureSmart", "importCert result : "+r);

                            // importCert returning -1 is reported as a file-save failure; any
                            // other value counts as success and marks the blocker result as 0.
                            if (r == -1) {
                                aErrorMessage = " 인증서 가져오기 수행 중 파일저장에 실패하였습니다.";
                                mResultFlag = mImportCertificateFail;
                            } else {
                                aErrorMessage = " 인증서 가져오기에 성공하였습니다.";
                                mResultFlag = mImportCertificateSuccess;
                                mBlockerParam.setBlockerResult(0);	//success
                            }

                        } else {

                            aErrorMessage = " 인증서 저장위치 오류가 발생하였습니다.";
                            mResultFlag = mImportCertificateFail;
                        }

                        if (aSetAlertDialog == 0)
                        	ShowAlertDialog(aErrorMessage,mResultFlag);
               
                    } else if (aSetAlertDialog == 0) {
                        aSetAlertDialog = 1;
                        aErrorMessage = "인증서 가져오기에 실패하였습니다.";
                        mResultFlag = mImportCertificateFail;
                        ShowAlertDialog(aErrorMessage,mResultFlag);
                    }

                }
                catch (Exception e) {

                    // Any exception in the download, write or import path, including an interrupt
                    // from moveBackScreenIntent, ends here with the generic failure alert if none
                    // was shown yet.
                    if (aSetAlertDialog == 0) {
                        aSetAlertDialog = 1;
                        aErrorMessage = "인증서 가져오기에 실패하였습니다.";
                        mResultFlag = mImportCertificateFail;
                        ShowAlertDialog(aErrorMessage,mResultFlag);
                    }
                }
            }

        });
        mImportCertificateThread.start();

    } // getCertificate()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mURL = "http://" + getString(R.string.xecure_server_address) + ":8888/xcs";

        setContentView(R.layout.crypto_xecure_smart_cert_import_xcs2);
        
        Button ImportCertificate = (Button) findViewById(R.id.ImportCertificatebutton);
        
        // Created before any failure alert can read its last error code.
        mError = new XCSError();
        
        // Starts the authentication-code phase, which also creates mViewControlHandler, so it must
        // run before the certificate button can post UI work.
        getAuthenticationCode();

        ImportCertificate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press starts a new import thread.
                getCertificate();
            
            }
        });
        
     	mBlockerParam = BlockerActivityUtil.getParam(this,getIntent());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }

    /**
     * Stores the back-press code in the blocker result, then leaves through the cancel path, which
     * sets RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
    	mBlockerParam.setBlockerResult(123001);
    	moveBackScreenIntent(0);
    }

    /**
     * Null until ShowProgressDialog assigns it; the alert and code-display methods post through it
     * and depend on getAuthenticationCode having run first.
     */
    Handler mViewControlHandler;

	

}
