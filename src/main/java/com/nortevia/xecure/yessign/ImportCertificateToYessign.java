/*
 * Receives a certificate pushed by a calling app and installs it locally. A button click stores
 * the incoming intent and checks the caller against the trusted-application list.
 * processReceivedIntent then pulls the signing and KM certificate and key bytes from the extras
 * and replaces the shared mIntent with a new reply intent. importCertificate writes the byte
 * arrays to temporary files on external storage on a worker thread, passes their paths to
 * CertMgr.importCert, deletes the files and replies "00" on success. Failures and the back button
 * reply "11" before finishing.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;

import java.io.File;
import java.io.FileOutputStream;

public class ImportCertificateToYessign extends Activity {
	private ProgressDialog mProgressDialog;

	private Thread mImportCertificateThread;
	private String aProgressDialogMessage = "";

	/**
	 * Static fields shared by the UI callbacks and the import thread; processReceivedIntent fills
	 * them before importCertificate starts the thread.
	 */
	private static byte[] mCertificateDER;
	private static byte[] mKeyDER;
	private static byte[] mKMCertificateDER;
	private static byte[] mKMKeyDER;
	private static String mResult;
	/**
	 * Holds the caller's intent until processReceivedIntent passes its checks, and the reply
	 * intent after that. ErrorMessage and onBackPressed answer on whichever one is current.
	 */
	private static Intent mIntent;

	private static int mMediaID;

	Handler mViewControlHandler;

	// 결과를 Activity에 알려준다.
	private void ErrorMessage( final String pMessage ) {
		// Depends on mViewControlHandler from ShowProgressDialog, which verifyReceivedIntent calls
		// before any path that can reach this method.
		mViewControlHandler.post( new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder( ImportCertificateToYessign.this )
					.setMessage( pMessage )
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									mIntent
									.putExtra("result",
									"11");
									YessignApplicationUtil
									.printIntent("BANK-SEND-RESP",
											mIntent);
									if (mProgressDialog != null)
										mProgressDialog
											.dismiss();
									// -1 is Activity.RESULT_OK, so the caller learns of a failure
									// only through the "11" extra.
									setResult(
											-1,
											mIntent);
									finish();
								}
							}).show();
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}

			}
		} );
	}

	private void ShowProgressDialog( String pMessage )  {
		// Created on the UI thread, because every path here starts from the button click.
		mViewControlHandler = new Handler();

		if ( mProgressDialog == null ) {
			mProgressDialog = ProgressDialog.show( ImportCertificateToYessign.this, "Waiting", pMessage, true, false );
			mProgressDialog.setCanceledOnTouchOutside( false );
		}
	}
	

	// Intent 수신 확인 후 처리
	private void processReceivedIntent( Intent fReceivedIntent ) {
		YessignApplicationUtil.printIntent( "BANK-RECV-REQ", fReceivedIntent );

		mCertificateDER = fReceivedIntent.getByteArrayExtra( "cert" );
		mKeyDER = fReceivedIntent.getByteArrayExtra( "key" );
		mKMCertificateDER = fReceivedIntent.getByteArrayExtra( "kmcert" );
		mKMKeyDER = fReceivedIntent.getByteArrayExtra( "kmkey" );
		mResult = fReceivedIntent.getStringExtra( "result" );

		// A missing array and an empty array both count as absent, and at least one of the signing
		// or KM certificates must be present. Whether the keys are present is checked later, in
		// importCertificate.
		if ( ( mCertificateDER == null || mCertificateDER.length < 1 ) && ( mKMCertificateDER == null || mKMCertificateDER.length < 1 ) ) {
			ErrorMessage( "인증서 저장에 실패하였습니다." );
			return;
		}

		// From here on mIntent is the reply, so ErrorMessage and onBackPressed no longer echo the
		// original request.
		mIntent = new Intent( "android.intent.action.VIEW", Uri.parse( "yessign-cert-gw://localhost/certpush" ) );

		// 인증서를 저장한다.
		importCertificate();
	}
	
	// Show Intent
	private void toastIntent(final String pMessage, final String pResult, final byte[] mCertificateDER, final byte[] mKMCertificateDER ) {

		mViewControlHandler.post( new Runnable() {
			public void run() {
				try {
					StringBuilder lBuilder = new StringBuilder();

					lBuilder.append( pMessage );
					if ( pResult != null ) {
						lBuilder.append( "\n" ).append( "결과:" ).append( pResult );
					}
					// A signing certificate longer than one byte is the one whose subject is
					// displayed; otherwise the KM certificate's subject is shown.
					if ( mCertificateDER != null && mCertificateDER.length > 1 ) {
						lBuilder.append( "\n" ).append( "서명용인증서:" ).append( YessignApplicationUtil.getCertSubjectDn( mCertificateDER ) );
					} else {
						lBuilder.append( "\n" ).append( "서명용인증서:" ).append( YessignApplicationUtil.getCertSubjectDn( mKMCertificateDER ) );
					}

					Toast.makeText( ImportCertificateToYessign.this, lBuilder.toString(), Toast.LENGTH_LONG ).show();
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}

			}
		} );

	}

	private void verifyReceivedIntent( final String fCallingPackageName, Intent fReceivedIntent ) {
		// Stored before verification so that checkReceivedIntent and the later extraction read the
		// same intent.
		mIntent = fReceivedIntent;

		aProgressDialogMessage = "인증서를 저장하는 중 입니다.";
		ShowProgressDialog( aProgressDialogMessage );

		// 신뢰할 수 있는 앱 목록을 요청한다.
		YessignApplicationUtil.queryTrustedApplicationList( getApplicationContext(),
				ConnectToYessignApp.testConfiguration, new YessignApplicationUtil.OnCompleteListener<byte[]>() {

			@Override
			public void onComplete( byte[] fResult, Exception fException ) {
				if ( fException != null ) {
					if ( mProgressDialog != null )
						mProgressDialog.dismiss();
					ErrorMessage( fException.getMessage() );
					return;
				}

				// fResult holds the trust-list bytes, and the check combines them with the
				// caller's package name and the received intent.
				boolean lVerifyResult = YessignApplicationUtil.checkReceivedIntent( getApplicationContext(), fResult, fCallingPackageName, mIntent );

				if ( !lVerifyResult ) {
					if ( mProgressDialog != null )
						mProgressDialog.dismiss();
					ErrorMessage( getString( R.string.message_not_registered_caller ) );
					return;
				}

				if ( mProgressDialog != null )
					mProgressDialog.dismiss();

				// 수신한 인증서를 처리한다.
				processReceivedIntent( mIntent );

			}

		} );

	}

	// 인증서 저장 작업을 수행한다.
	protected void importCertificate() {

		mImportCertificateThread = new Thread( new Runnable() {

			@Override
			public void run() {
				try {
					
					File signCertDir = Environment.getExternalStorageDirectory();
					File signKeyDir = Environment.getExternalStorageDirectory();
					File signKMCertDir = Environment.getExternalStorageDirectory();
					File signKMKeyDir = Environment.getExternalStorageDirectory();
					
					// 수신한 인증서가 있을 시
					if ( ( mCertificateDER != null && mKeyDER != null ) || ( mKMCertificateDER != null && mKMKeyDER != null ) ) {
						try {
							
							// The writability of the external storage root gates the whole import;
							// if it is not writable, the import fails without touching any files.
							if ( signCertDir.canWrite() ) {
								String lPath = "/sdcard/nortevia";
								
								// sdcard 안에 임시폴더를 만든다.
								File lDirectory = new File( lPath );
								boolean lFileSaveResult = true;
								// The mkdir result is only logged. A missing directory shows up
								// later as an exception from FileOutputStream, which is caught
								// below.
								if ( !lDirectory.exists() ) {
									lFileSaveResult = lDirectory.mkdir();
									Log.d( "XecureSmart", "Make directory result : " + lFileSaveResult );
								}

								// 수신한 인증서를 임시 파일로 저장한다.
								if ( mCertificateDER != null && mKeyDER != null ) {
									signCertDir = new File( signCertDir, "nortevia/SignCert.der" );
									signKeyDir = new File( signKeyDir, "nortevia/SignPri.key" );
									
									FileOutputStream lCertOutputStream = new FileOutputStream( signCertDir );
									FileOutputStream lKeyOutputStream = new FileOutputStream( signKeyDir );
	
									lCertOutputStream.write( mCertificateDER );
									lKeyOutputStream.write( mKeyDER );
	
									lCertOutputStream.close();
									lKeyOutputStream.close();
								}
								if ( mKMCertificateDER != null && mKMKeyDER != null ) {
									signKMCertDir = new File( signKMCertDir, "nortevia/KmSignCert.der" );
									signKMKeyDir = new File( signKMKeyDir, "nortevia/KmSignPri.key" );
									
									FileOutputStream lCertOutputStream = new FileOutputStream( signKMCertDir );
									FileOutputStream lKeyOutputStream = new FileOutputStream( signKMKeyDir );
	
									lCertOutputStream.write( mKMCertificateDER );
									lKeyOutputStream.write( mKMKeyDER );
	
									lCertOutputStream.close();
									lKeyOutputStream.close();
								}
								
								// The storage media ID passed to CertMgr is chosen by
								// EnvironmentConfig.mSDCardOnlyUse.
								if ( EnvironmentConfig.mSDCardOnlyUse ) { mMediaID = 101; }
								else { mMediaID = 1401; }
								int lImport = 0;
								
								// With a complete KM pair, all four files are imported together,
								// and only if the signing certificate is also present. The
								// temporary files and the folder are deleted right after the
								// import call.
								if ( (mKMCertificateDER != null && mKMKeyDER != null) ) {
									if ( (mCertificateDER != null && mKMCertificateDER != null) ) {
										lImport = CertMgr.getInstance().importCert( mMediaID, null, null, null, "/sdcard/nortevia/SignCert.der", "/sdcard/nortevia/SignPri.key", "/sdcard/nortevia/KmSignCert.der", "/sdcard/nortevia/KmSignPri.key" );
										signCertDir.delete();
										signKeyDir.delete();
										signKMCertDir.delete();
										signKMKeyDir.delete();
										lDirectory.delete();
									}
								}
								else {
									// Reaching this point means the KM pair is incomplete, so the
									// outer check guarantees that the signing pair was written.
									lImport = CertMgr.getInstance().importCert( mMediaID, null, null, null, "/sdcard/nortevia/SignCert.der", "/sdcard/nortevia/SignPri.key", null, null );
									signCertDir.delete();
									signKeyDir.delete();
									lDirectory.delete();
								}
	
								
								// Only -1 from importCert is treated as failure.
								if ( lImport == -1 ) {
									ErrorMessage( "인증서 저장에 실패하였습니다." );
								}
								else {
									
									mIntent.putExtra( "result", "00" );
	
									YessignApplicationUtil.printIntent( "BANK-SEND-RESP", mIntent );
	
									// The toast shows the result code that arrived with the
									// request, not the "00" just set on the reply.
									toastIntent( "공용앱이 XecureSmart로 인증서 내보내기(요청)", mResult, mCertificateDER, mKMCertificateDER );
	
									if ( mProgressDialog != null )
										mProgressDialog.dismiss();
	
									setResult( RESULT_OK, mIntent );
	
									finish();
								}
							}
							else {
								ErrorMessage( "인증서 저장에 실패하였습니다." );
							}
						}
						catch( Exception e ) {
							ErrorMessage( "인증서 저장에 실패하였습니다." );
						}
					}
					else {
						// Reached when neither the signing side nor the KM side has both its
						// certificate and its key.
						ErrorMessage( "인증서 저장에 실패하였습니다." );
					}
				}
				catch( Exception e ) {
					ErrorMessage( "인증서 저장에 실패하였습니다." );
				}
			}
		} );

		mImportCertificateThread.start();
	}

	@Override
	public void onBackPressed() {
		// When mIntent is null, no result is set. Otherwise the current request or reply intent is
		// returned with "11".
		if ( mIntent != null ) {
			mIntent.putExtra( "result", "11" );
			YessignApplicationUtil.printIntent( "BANK-SEND-RESP", mIntent );

			if ( mProgressDialog != null )
				mProgressDialog.dismiss();

			setResult( -1, mIntent );
		}
		this.finish();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.import_certificate_to_yessign );
		XUtil.initializeXecureCoreConfig( getApplicationContext(), false );

		Button lOkButton = (Button)findViewById( R.id.top_right_button );
		lOkButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {

				// 호출한 App의 Package를 검증한다.
				verifyReceivedIntent( getCallingPackage(), getIntent() );
			}
		} );
	}

}
