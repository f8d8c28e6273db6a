/*
 * Lets a calling app pull a certificate out of this app. onCreate saves the incoming intent, and a
 * button click checks the caller's package against a trusted-application list fetched by
 * YessignApplicationUtil. A caller that passes leads to SelectExportCertificateList being started
 * for a result, and a success code from it leads to exportCertificate. That method reads the
 * signing and KM certificate and key bytes on a worker thread and returns them in a reply intent.
 * The certificate to export and its media ID must already have been stored through the static
 * setCertificate, and every failure path ends in ErrorMessage, which replies with result "11" and
 * finishes.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class ExportCertificateToYessign extends Activity {
	private ProgressDialog mProgressDialog;

	private Thread mExportCertificateThread;
	private String aProgressDialogMessage = "";

	/**
	 * Static, so values stored by setCertificate from another class stay in place until the export
	 * thread reads them.
	 */
	private static int mMediaID;
	private static XDetailData mCertificateInfo;
	private static byte[] mCertificateDER;
	private static byte[] mKeyDER;
    private static byte[] mKMCertificateDER;
	private static byte[] mKMKeyDER;
	private static Intent mIntent;

	Handler mViewControlHandler;

    /**
     * onActivityResult goes on to the export only when the int extra returned under
     * mOperationResultKey equals this value.
     */
    public static final int mResultForExportCertOK = 1;
    public static final String mOperationResultKey = "xecure_smart_result_key";

	
	// 결과를 Activity에 알려준다.
	private void ErrorMessage( final String pMessage ) {
		// Posts to mViewControlHandler, which only ShowProgressDialog creates, so the worker
		// thread can call this, but only after a progress dialog has been requested.
		mViewControlHandler.post( new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder( ExportCertificateToYessign.this )
					.setMessage( pMessage )
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {

									// The error reply reuses the caller's original intent with
									// result "11". The -1 below is Activity.RESULT_OK, so the
									// caller can tell this is a failure only by the extra, not by
									// the result code.
									mIntent
											.putExtra(
													"result",
													"11");

									YessignApplicationUtil
											.printIntent(
													"BANK-SEND-RESP",
													mIntent);
									if (mProgressDialog != null)
										mProgressDialog
												.dismiss();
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
		// Recreated on each call. Every caller here runs on the UI thread, so posted runnables run
		// there.
		mViewControlHandler = new Handler();

		// Only the first call builds the dialog, and later calls keep its original message.
		if ( mProgressDialog == null ) {
			// Indeterminate and not cancelable, so the user cannot dismiss it while verification
			// or export runs.
			mProgressDialog = ProgressDialog.show( ExportCertificateToYessign.this, "Waiting", pMessage, true, false );
			mProgressDialog.setCanceledOnTouchOutside( false );
		}
	}
	
	private void processReceivedIntent() {
		exportCertificate();
	}
	
	public static void setCertificate( XDetailData pCertificateInfo, int pMediaID ) {
		mCertificateInfo = pCertificateInfo;
		mMediaID = pMediaID;
	}
	
	// Show Intent
	private void toastIntent(final String pMessage, final String pResult, final byte[] mCertificateDER, final byte[] mKMCertificateDER ) {

		mViewControlHandler.post( new Runnable() {
			public void run() {
				try {
					StringBuilder lBuilder = new StringBuilder();
					
					lBuilder.append( pMessage );
					if ( pResult != null ) {
						lBuilder.append( "\n" ).append( "결과:"  ).append( pResult );
					}
					// A signing certificate of one byte or less counts as absent, and the KM
					// certificate's subject is shown instead.
					if ( mCertificateDER != null && mCertificateDER.length > 1 ) {
						lBuilder.append( "\n" ).append( "서명용인증서:" ).append( YessignApplicationUtil.getCertSubjectDn( mCertificateDER ) );
					} else {
						lBuilder.append( "\n" ).append( "서명용인증서:" ).append( YessignApplicationUtil.getCertSubjectDn( mKMCertificateDER ) );
					}

					Toast.makeText( ExportCertificateToYessign.this, lBuilder.toString(), Toast.LENGTH_LONG ).show();
					}
				catch ( Exception e ) {
					e.printStackTrace();
				}
				
			}
		} );
	
	}
	
	private void verifyReceivedIntent( final String fCallingPackageName ) {
		
		aProgressDialogMessage = "호출한 앱이 신뢰할수 있는 앱인지 검증하는 중 입니다.";
		ShowProgressDialog( aProgressDialogMessage );
		
		// The trust list arrives through a callback, which does one of three things: reports the
		// exception, rejects an unregistered caller, or moves on to certificate selection.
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
				
				boolean lVerifyResult = YessignApplicationUtil.checkReceivedIntent( getApplicationContext(), fResult, fCallingPackageName, mIntent );

				if ( !lVerifyResult ) {
					if ( mProgressDialog != null )
						mProgressDialog.dismiss();
					ErrorMessage( getString( R.string.message_not_registered_caller ) );
					return;
				}
				
				if ( mProgressDialog != null )
					mProgressDialog.dismiss();

				// ChoiceAction 2 is passed to the list screen, and its outcome comes back through
				// onActivityResult with request code mExportCertificateID.
				Intent lSelectExportCertificateListActivity = new Intent( ExportCertificateToYessign.this, SelectExportCertificateList.class );
				lSelectExportCertificateListActivity.putExtra( "ChoiceAction", 2 );
				startActivityForResult( lSelectExportCertificateListActivity, SelectExportCertificateList.mExportCertificateID );
			}

		} );
		
	}
	
	// 인증서 내보내기 작업을 수행한다.
	protected void exportCertificate() {

		aProgressDialogMessage = "인증서를 공용앱으로 내보내는 중 입니다.";
		ShowProgressDialog( aProgressDialogMessage );

		mExportCertificateThread = new Thread( new Runnable() {

			@Override
			public void run() {
				try {
					// The hex string at index 7 of the stored certificate details identifies the
					// certificate for all four CoreWrapper reads.
					String lCertHexStr = mCertificateInfo.getValue( 7 );
					mCertificateDER = CoreWrapper.getExportRawSignCert( mMediaID, lCertHexStr );
					mKeyDER = CoreWrapper.getExportRawSignKey( mMediaID, lCertHexStr );
					mKMCertificateDER = CoreWrapper.getExportRawKmCert( mMediaID, lCertHexStr );
					mKMKeyDER = CoreWrapper.getExportRawKmKey( mMediaID, lCertHexStr );
					// Export goes ahead if either the signing or the KM certificate is non-empty;
					// only both being empty is treated as failure.
					if ( mCertificateDER.length < 1 && mKMCertificateDER.length < 1 ) {
						ErrorMessage( "인증서 내보내기에 실패하였습니다." );
						return;
					}

					toastIntent( "공용앱이 XecureSmart로부터 인증서 가져오기(요청)", "00", mCertificateDER, mKMCertificateDER );

					// The reply is a new VIEW intent carrying "00" and all four byte arrays, not
					// the caller's original intent.
					Intent lIntent = new Intent( "android.intent.action.VIEW", Uri.parse( "yessign-cert-gw://localhost/certget" ) );
					lIntent.putExtra( "result", "00" );
					lIntent.putExtra( "cert", mCertificateDER );
					lIntent.putExtra( "key", mKeyDER );
					lIntent.putExtra( "kmcert", mKMCertificateDER );
					lIntent.putExtra( "kmkey", mKMKeyDER );

					if ( mProgressDialog != null )
						mProgressDialog.dismiss();

					YessignApplicationUtil.printIntent( "BANK-RECV-REQ", mIntent );
					
					// 시작한 액티비티로 성공했다고 알려준다.
					setResult( -1, lIntent );
					finish();
				}
				catch ( Exception e ) {
					ErrorMessage( "인증서 내보내기에 실패하였습니다." );
				}
			}
		} );
		
		mExportCertificateThread.start();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Defaults to -1, so a null result intent falls through to the error branch.
		int lOperationResult = -1;
		
		if ( data != null ) lOperationResult = data.getIntExtra( mOperationResultKey, -1 );
		if ( lOperationResult == mResultForExportCertOK ) processReceivedIntent();
		// 취소를 누르거나, 내보내기 작업에 실패했을 시에,
		// 에러에 대한 메시지를 호출한 사용자에게 보내야 한다.
		else ErrorMessage( "인증서 내보내기에 실패하였습니다." );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.export_certificate_to_yessign );
		XUtil.initializeXecureCoreConfig( getApplicationContext(), false );
		// Kept in a static field so that ErrorMessage can reply on the caller's own intent.
		mIntent = getIntent();
		
		Button lOkButton = (Button)findViewById( R.id.top_right_button );
		// Verification, and so everything after it, starts only when this button is pressed.
		lOkButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				
				// 호출한 App의 Package를 검증한다.
				verifyReceivedIntent( getCallingPackage() );
			}
		} );
	}
	
}
