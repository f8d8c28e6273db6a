/*
 * Moves certificate and private key data between this app's certificate store and an external
 * certificate app, choosing export or import from the "ChoiceAction" extra read in onCreate. On
 * export, a worker thread reads the sign and KM certificate/key DER bytes for the selected media,
 * packs them into a certpush VIEW intent and launches it once a trusted-application lookup
 * resolves it to an explicit intent. On import, a certget intent is launched, and the returned
 * bytes are written to temporary files and passed to CertMgr.importCert. The static DER arrays and
 * mIntent are shared by the worker threads, activity callbacks and ErrorMessage. Every path ends
 * by setting a result and finishing.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;

import java.io.File;
import java.io.FileOutputStream;

public class ConnectToYessignApp extends Activity {
	/**
	 * Runnables posted here run on the looper of the thread that created the Handler.
	 * ShowProgressDialog recreates it on the UI thread before each worker thread starts, so later
	 * posts from those threads reach the UI.
	 */
	Handler mViewControlHandler = null;
	/**
	 * 0 selects export and 1 selects import; -1 when the extra is absent, in which case onCreate
	 * starts neither.
	 */
	private int mChoiceActionFlag;
	/**
	 * Starts as the launching intent and is replaced by any non-null result intent; ErrorMessage
	 * writes "result"="11" into whichever is current.
	 */
	private static Intent mIntent;
	private String aProgressDialogMessage = "";
	private ProgressDialog mProgressDialog;
	
	public static final String mMediaIDKey = "export_cert_media_id_key";
	public static final String mSelectedCertDataKey = "export_cert_selected_cert_data_key";
	/**
	 * Set from the launching intent for export; during import it is overwritten with 101 or 1401,
	 * depending on EnvironmentConfig.mSDCardOnlyUse.
	 */
	private int mMediaID; 
	/**
	 * Value index 7 of this data is used as the password for the CoreWrapper export calls.
	 */
	private static XDetailData mSelectedData;
	/**
	 * Filled either by the export thread from CoreWrapper or by onActivityResult from the import
	 * response; importCertificate reads whatever is set last.
	 */
	private static byte[] mCertificateDER;
	private static byte[] mKeyDER;
	private static byte[] mKMCertificateDER;
	private static byte[] mKMKeyDER;
	private String mResult;
	/**
	 * Passed straight to the trusted-application list query.
	 */
	public static boolean testConfiguration = false;
	
	/**
	 * Used only to check whether the external app is installed when no explicit intent can be
	 * resolved.
	 */
	private static final String  YESSIGN_PACKAGE_NAME = "com.yessign.cert.android";
	
	private Thread mExportCertificateThread;
	private Thread mImportCertificateThread;

	/**
	 * Serves both as the ChoiceAction value and as the request code, so onActivityResult can match
	 * responses to the action.
	 */
	private static final int mExportCertificateToYessign = 0;
	public static final int mExportCertificateID = 72900;
	
	private static final int mImportCertificateToYessign = 1;
	public static final int mImportCertificateID = 73100;
	
	/* Result activity code */
	public static final int RESULT_EXPORT_CERT_FAIL = 2;
	public static final int RESULT_EXPORT_CERTIFICATE_OK = 4;
	public static final int RESULT_EXPORT_CERTIFICATE_FAIL = 6;
	public static final int RESULT_IMPORT_CERTIFICATE_FAIL = 7;
	
	/**
	 * Posts a step to the UI handler that dismisses the progress dialog, sets the result and
	 * finishes. A pFlag of 0 returns RESULT_OK with xecure_smart_result_key 3 on the launching
	 * intent; any other value returns RESULT_EXPORT_CERTIFICATE_FAIL. Export paths pass 1 and
	 * import paths pass 0.
	 */
	private void ErrorMessage(final String pMessage, final int pFlag)
	{
		if(mViewControlHandler == null) {
			mViewControlHandler = new Handler();
		}
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try{
					{
						StringBuilder sb;
						sb = new StringBuilder();
						sb.append(pMessage);
						mIntent.putExtra("result", "11");
						YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
						if(mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						Intent pIntentt = getIntent();
						if(pFlag == 0) {
							pIntentt.putExtra("xecure_smart_result_key", 3);
							setResult(Activity.RESULT_OK, pIntentt);
						}
						else {
							setResult(RESULT_EXPORT_CERTIFICATE_FAIL);
						}
						// Only messages longer than one character are shown, so the empty messages
						// most callers pass finish at once without a toast or the one-second wait.
						if(sb.length() > 1) {
							Toast.makeText(ConnectToYessignApp.this, sb.toString(), Toast.LENGTH_LONG).show();
							Thread.sleep(1000);
						}
						finish();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The dialog is indeterminate and not cancelable, and it is created only once; a later call
	 * keeps the first message.
	 */
	private void ShowProgressDialog(final String pMessage)
	{
		mViewControlHandler = new Handler();
		if(mProgressDialog == null) { 
			mProgressDialog = ProgressDialog.show(ConnectToYessignApp.this, "Waiting", pMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	/**
	 * Queries the trusted application list and resolves fIntent against the response into an
	 * explicit intent, launched for a result under fRequestCode. A query exception is reported
	 * with flag 1 for export and 0 otherwise.
	 */
	private void startYessignApplication(final Intent fIntent, final int fRequestCode) {
		YessignApplicationUtil.queryTrustedApplicationList(getApplicationContext(),
				testConfiguration,
				new YessignApplicationUtil.OnCompleteListener<byte[]>() {
			@Override
			public void onComplete(byte[] response, Exception exception) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (exception != null) {
					if(mChoiceActionFlag == mExportCertificateToYessign)
					{
						ErrorMessage(exception.getMessage(), 1);
					}
					else
					{
						ErrorMessage(exception.getMessage(), 0);
					}
					return;
				}
				Intent intent = YessignApplicationUtil.getExplicitIntent(
						getApplicationContext(), response, fIntent, null);
				if (intent != null) {
					startActivityForResult(intent, fRequestCode);
				}
				// When no explicit intent resolves, the package lookup tells the two cases apart:
				// if the package is installed, the app is reported as not registered; if it is
				// missing, the store page opens before the error is posted.
				if (intent == null) {
					try {
						getPackageManager().getPackageInfo(YESSIGN_PACKAGE_NAME, 0);
						if(mChoiceActionFlag == mExportCertificateToYessign)
						{
							ErrorMessage(ConnectToYessignApp.this.getString(R.string.message_not_registered_callee), 1);
						}
						else
						{
							ErrorMessage(ConnectToYessignApp.this.getString(R.string.message_not_registered_callee), 0);
						}
					} catch (PackageManager.NameNotFoundException e) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.yessign.cert.android")));
							if(mChoiceActionFlag == mExportCertificateToYessign)
							{
								ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 1);
							}
							else
							{
								ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 0);
							}
						} catch(ActivityNotFoundException e2) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=com.yessign.cert.android")));
							if(mChoiceActionFlag == mExportCertificateToYessign)
							{
								ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 1);
							}
							else
							{
								ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 0);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The parameters shadow the static arrays. The subject DN comes from the sign certificate when
	 * it has more than one byte, otherwise from the KM certificate.
	 */
	private void toastIntent(final String pMessage, final String pResult, final byte[] mCertificateDER, final byte[] mKMCertificateDER)
	{
		if(mViewControlHandler == null) {
			mViewControlHandler = new Handler();
		}
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try{
					StringBuilder sb;
					sb = new StringBuilder();
					sb.append(pMessage);
					if (pResult != null) {

						sb.append("\n");
						sb.append("결과:");
						sb.append(pResult);
					}
					if (mCertificateDER != null && mCertificateDER.length > 1) {

						sb.append("\n");
						sb.append("서명용인증서:");
						sb.append(YessignApplicationUtil.getCertSubjectDn(mCertificateDER));

					} else {

						sb.append("\n");
						sb.append("서명용인증서:");
						sb.append(YessignApplicationUtil.getCertSubjectDn(mKMCertificateDER));
					}
					Toast.makeText(ConnectToYessignApp.this, sb.toString(), Toast.LENGTH_LONG).show();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows the dialog on the calling thread, then reads all four DER arrays on a new thread and
	 * hands the certpush intent to startYessignApplication.
	 */
	protected void exportCertificate() {
	
		aProgressDialogMessage = "인증서를 공용앱으로 내보내는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);
			mExportCertificateThread = new Thread(new Runnable() {

				public void run() {
					
					try{
						String pPassword = mSelectedData.getValue(7);
						mCertificateDER = CoreWrapper.getExportRawSignCert(mMediaID, pPassword);
				    	mKeyDER = CoreWrapper.getExportRawSignKey(mMediaID, pPassword);
				    	mKMCertificateDER = CoreWrapper.getExportRawKmCert(mMediaID, pPassword);
				    	mKMKeyDER = CoreWrapper.getExportRawKmKey(mMediaID, pPassword);
				    	
				    	// Fails with flag 1 only when both certificates are empty; a null array
				    	// throws here and reaches the catch, which also uses flag 1.
				    	if (mCertificateDER.length < 1 && mKMCertificateDER.length < 1) {
							ErrorMessage("", 1);
							return;
						}
						
						toastIntent("공용앱이 XecureSmart로부터 인증서 가져오기(요청)", "00", mCertificateDER, mKMCertificateDER);
												
						// The receiver gets "result"="00" plus all four arrays, even when one pair
						// is empty.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certpush"));
						
						intent.putExtra("result", "00");
						intent.putExtra("cert", mCertificateDER);
						intent.putExtra("key", mKeyDER);
						intent.putExtra("kmcert", mKMCertificateDER);
						intent.putExtra("kmkey", mKMKeyDER);
						
						startYessignApplication(intent, mExportCertificateToYessign);
						
						
					}
					catch(Exception e){
						ErrorMessage("", 1);
                    }
				}
			});
			mExportCertificateThread.start();
	}
	
	protected void importCertificate()
    {
		aProgressDialogMessage = "공용앱으로 부터 가져온 인증서를 저장하는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);
		mImportCertificateThread = new Thread(new Runnable() {

			// Writes the received DER data to files under getFilesDir()/nortevia, passes those
			// paths to CertMgr.importCert, then deletes the files and the directory.
			public void run() {
				// Stays 0 (treated as success) when no import is attempted
				int pResult = 0;
				FileOutputStream aCertOut;
				FileOutputStream aKeyOut;
				FileOutputStream aKMCertOut;
				FileOutputStream aKMKeyOut;
				File aCertPath;
				File aKeyPath;
				File aKMCertPath;
				File aKMKeyPath;
				try{
					
					// All four start as the files directory; each is pointed at its own file only
					// when its pair is written below.
					aCertPath = getFilesDir();
					aKeyPath = getFilesDir();
					aKMCertPath = getFilesDir();
					aKMKeyPath = getFilesDir();
					
					// Needs at least one complete cert/key pair. If neither pair is complete,
					// the import is reported as failed.
					if(mCertificateDER != null && mKeyDER != null|| mKMCertificateDER != null && mKMKeyDER != null) {
						try {
							
							// If the files directory is not writable, the import fails through
							// ErrorMessage with flag 0.
							if(aCertPath.canWrite()) {
								File pDirFilePath=new File(aCertPath, "nortevia");
								// Ends in a slash so the file names can be appended directly when
								// building the importCert paths.
								String pDirPath = pDirFilePath.getAbsolutePath() + "/";
								if(!pDirFilePath.exists()) {
									boolean pResults= pDirFilePath.mkdir();
									
									Log.d("XecureSmart", "Make directory result : " + pResults);
								}
								if(mCertificateDER != null && mKeyDER != null) {
									
									
									
									aCertPath = new File(aCertPath, "nortevia" + "/" +"SignCert.der");
									aKeyPath = new File(aKeyPath, "nortevia" + "/" + "SignPri.key");
									
									aCertOut = new FileOutputStream(aCertPath);
						    		aKeyOut = new FileOutputStream(aKeyPath);
						    		
						    		aCertOut.write(mCertificateDER);
						    		aKeyOut.write(mKeyDER);
						    		
						    		aCertOut.close();
						    		aKeyOut.close();
								}
								
								if(mKMCertificateDER != null && mKMKeyDER != null) {

									aKMCertPath = new File(aKMCertPath, "nortevia" + "/" + "KmSignCert.der");
									aKMKeyPath = new File(aKMKeyPath, "nortevia" + "/" + "KmSignPri.key");
									
									aKMCertOut = new FileOutputStream(aKMCertPath);
						    		aKMKeyOut = new FileOutputStream(aKMKeyPath);

						    		aKMCertOut.write(mKMCertificateDER);
						    		aKMKeyOut.write(mKMKeyDER);
						    		
						    		aKMCertOut.close();
						    		aKMKeyOut.close();
								}
                                if(EnvironmentConfig.mSDCardOnlyUse == true) {
                                	mMediaID = 101;
                                }
                                else {
                                	mMediaID = 1401;
                                }
								// With a KM pair present, the import runs only if the sign
								// certificate is also set; both pairs' paths are passed, and all
								// four files and the directory are removed afterwards.
								if(mKMCertificateDER != null && mKMKeyDER != null) {
									if(mCertificateDER != null && mKMCertificateDER != null) {
										pResult = CertMgr.getInstance().importCert(mMediaID, null,
												null, null, pDirPath + "SignCert.der", pDirPath + "SignPri.key",
												pDirPath + "KmSignCert.der", pDirPath + "KmSignPri.key");
										
										aCertPath.delete();
										aKeyPath.delete();
										
										aKMCertPath.delete();
										aKMKeyPath.delete();
										
										pDirFilePath.delete();
									}
								}
								else {
									pResult = CertMgr.getInstance().importCert(mMediaID, null, null, null,
											pDirPath + "SignCert.der", pDirPath + "SignPri.key", null, null);
									aCertPath.delete();
									aKeyPath.delete();
									pDirFilePath.delete();
								}
								

								// Only -1 counts as failure. Any other value returns RESULT_OK
								// with xecure_smart_result_key 2. For example, a return of 0 takes
								// this success branch.
								if(pResult == -1) {
									ErrorMessage("", 0);
								}
								else {
									if(mProgressDialog != null) {
										mProgressDialog.dismiss();
									}
									Intent pIntentt = getIntent();
									pIntentt.putExtra("xecure_smart_result_key", 2);
									setResult(Activity.RESULT_OK, pIntentt);
									finish();
								}
							}
							
							else {
								ErrorMessage("", 0);
							}
						} catch(Exception e) {
							ErrorMessage("", 0);
						}
					}
					else {
						ErrorMessage("", 0);
					}
				}catch(Exception e2) {

					ErrorMessage("", 0);
				}

			}

		});
		mImportCertificateThread.start();
}
	
	/**
	 * A null data intent means no response. Export then returns RESULT_EXPORT_CERTIFICATE_FAIL,
	 * and import returns RESULT_OK with xecure_smart_result_key 3.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (data != null) {
			// Kept so ErrorMessage marks the received intent rather than the launching one.
			mIntent = data;
			YessignApplicationUtil.printIntent("BANK-RECV-RESP", data);
			
			if(mExportCertificateToYessign == requestCode) {
				mResult = data.getStringExtra("result");
				
				toastIntent("XecureSmart가 공용앱으로 인증서 내보내기(응답)", mResult, mCertificateDER, mKMCertificateDER);
				
				super.onActivityResult(requestCode, resultCode, data);
				// Only the exact string "00" counts as success; any other value, or a missing
				// extra, returns RESULT_OK with xecure_smart_result_key 13.
				if("00".equals(mResult)) {
					setResult(RESULT_EXPORT_CERTIFICATE_OK);
					finish();	
				}
				else {
					Intent pIntentt = getIntent();
					pIntentt.putExtra("xecure_smart_result_key", 13);
					setResult(Activity.RESULT_OK, pIntentt);
					finish();
				}
			} else if(mImportCertificateToYessign == requestCode) {
				
				// Overwrites the static arrays that importCertificate reads on its worker thread.
				mResult = data.getStringExtra("result");
				mCertificateDER = data.getByteArrayExtra("cert");
				mKeyDER = data.getByteArrayExtra("key");
				mKMCertificateDER = data.getByteArrayExtra("kmcert");
				mKMKeyDER = data.getByteArrayExtra("kmkey");
				
				
				// A missing or empty "cert" and "kmcert" extra is treated the same way. The import
				// below does not run after this error is posted.
				if((mCertificateDER == null || mCertificateDER.length < 1) && (mKMCertificateDER == null || mKMCertificateDER.length < 1)) {
					data.putExtra("result", "11");
					ErrorMessage("인증서 가져오기에 실패하였습니다.", 0);
					return;
				}
				toastIntent("XecureSmart가 공용앱으로부터 인증서 가져오기(응답)", mResult, mCertificateDER, mKMCertificateDER);
				// Called here on the UI thread, so the progress dialog and handler are created
				// there before the worker starts.
				importCertificate();
				super.onActivityResult(requestCode, resultCode, data);
				
			}
			
		}
		else
		{
			if(mExportCertificateToYessign == requestCode) {
				setResult(RESULT_EXPORT_CERTIFICATE_FAIL);
			}
			else if(mImportCertificateToYessign == requestCode) {
				Intent pIntentt = getIntent();
				pIntentt.putExtra("xecure_smart_result_key", 3);
				setResult(Activity.RESULT_OK, pIntentt);
			}
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Any value other than 0 or 1 leaves the activity open with nothing started.
		mChoiceActionFlag = getIntent().getIntExtra("ChoiceAction", -1); 
		// Set before either action so ErrorMessage has an intent to write into even if no response
		// ever arrives.
		mIntent = getIntent();
		if(mChoiceActionFlag == mExportCertificateToYessign) {

			// Defaults to -1 when the media extra is missing; that value is passed unchanged to
			// the CoreWrapper export calls.
			mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
			mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
			exportCertificate();
		}
		else if(mChoiceActionFlag == mImportCertificateToYessign) {
			
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certget"));
			startYessignApplication(intent, mImportCertificateToYessign);
			
		}
	}
}
