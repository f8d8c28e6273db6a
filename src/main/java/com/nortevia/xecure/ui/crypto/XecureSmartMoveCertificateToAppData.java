/*
 * Moves a selected certificate from a source media to a destination media once the user gives its
 * password. onCreate reads both media IDs and the certificate's detail strings from the intent,
 * then shows the subject, the fields at the issuer and To indices, and a state icon. The top-right
 * button checks the password with CertMgr.verifyPassword, and three failures end the activity with
 * RESULT_PASSWD_FAIL. A correct password opens a confirmation dialog. Its YES saves the
 * certificate to the destination with CoreWrapper.saveCert and then deletes it from the source by
 * subject DN, returning RESULT_OK only when both calls return 0.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;

public class XecureSmartMoveCertificateToAppData extends Activity {
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	public static final String mPasswordKey = "sign_cert_password_password_key";
	public static final String mOldPasswordKey = "old_cert_password_password_key";
	public static final int mXecureSmartMoveCertofocateToAppDataID = 120000;
	/**
	 * Sent after three wrong passwords and also when saving or deleting fails; 2 differs from
	 * RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_PASSWD_FAIL=2;

	/**
	 * Counts wrong passwords for this activity instance; onCreate resets it to 0.
	 */
	private int mPasswordTryCount;
	private String mPassword = null;
	private XDetailData mSelectedData;

	private int mSrcMediaID;
	private int mDstMediaID;

	private int mDetailDataType = 0;
	/**
	 * Indices into mSelectedData's values; the subject value also identifies the certificate for
	 * the verify, save and delete calls.
	 */
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;
	private XCoreUtil mCoreUtil =  new XCoreUtil();

	private void onOKButtonClick(View v) 
	{
		EditText aPWDEditText = (EditText) findViewById(R.id.password_edittext);		
		
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);

		mCoreUtil.resetError();

		mPassword = aPWDEditText.getText().toString();		
		// Empty input shows a message and does not count as a try.
		if (mPassword.length() == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing)); 
			return;
		}

		//		먼저 패스워드가 옳바로 입력되었는지 확인한다.
		if (CertMgr.getInstance().verifyPassword( mSrcMediaID, 14, 
				mSelectedData.getValue(mDetailDataCertSubjectKey), 
				mPassword) != 0 ) {
			// On failure the field and mPassword are cleared; for example, the third wrong entry
			// brings the count to 3, 3 <= 3 holds, and the activity ends with RESULT_PASSWD_FAIL.
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			mPassword = "";
			aPWDEditText.setText("");
			
			/* 비밀번호 3회 실패시 종료 */
			mPasswordTryCount++;
			if(3 <= mPasswordTryCount ) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
			return;
		}else {
		
	    		// Nothing moves until YES; NO only dismisses the dialog and leaves the activity
	    		// open for another attempt.
	    		new AlertDialog.Builder(this)
	    		.setTitle("주의")
	    		.setMessage("APPDATA로 인증서를 이동시 기존SDCARD의 인증서는 삭제됩니다. 계속하시겠습니까?")
	    		.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					XTopView aTopView = (XTopView) findViewById(R.id.top_view);
					Intent result = new Intent();

					int aResult = 0 ;
					// Uses the password verified above, as bytes in the platform default charset;
					// 3 and 14 are passed as they stand.
					aResult = CoreWrapper.saveCert( 
									mSelectedData.getValue(mDetailDataCertSubjectKey), 
									mPassword.getBytes(), 
									mSrcMediaID, 3, 
									14, 
									mDstMediaID);	
					Log.d("XecureSmart", "Save to APPDATA Cert result : "+  aResult);
					// On a failed save the result is set but finish is not called, so the activity
					// stays open with the message and the source certificate stays in place.
					if ( aResult != 0) {
						aTopView.setDescription("APPDATA로 인증서 이동에 실패하였습니다."); 
						setResult(RESULT_PASSWD_FAIL, result);
					}else {

						// Deletion runs only after a successful save, so a failed save never
						// removes the source copy; a failed delete leaves the certificate on both
						// media.
						int aDeleteStatus = CertMgr.getInstance().deleteCertificateWithSubjectDN(mSrcMediaID, 
								3, mSelectedData.getValue(mDetailDataCertSubjectKey));
						Log.d("XecureSmart", "DeleteCert result : "+  aDeleteStatus);	
						if ( aDeleteStatus != 0 ) {
							aTopView.setDescription("인증서 삭제에 실패하였습니다."); 
							setResult(RESULT_PASSWD_FAIL, result);
						}else {
							// On success the caller receives 3 under this key.
							result.putExtra("xecure_smart_cert_mgr_result_key", 3);
							setResult(RESULT_OK, result);
							finish();
						}
						
					}
				}
			})
			.setNegativeButton("NO", null)
			.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window);

		mPasswordTryCount = 0;
		// Both media IDs default to 1 when the extra is absent.
		mSrcMediaID = getIntent().getIntExtra("mSrcMediaID", 1);
		mDstMediaID = getIntent().getIntExtra("mDstMediaID", 1);
		
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);

		ImageView anIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsgView = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1View = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2View = (TextView) findViewById(R.id.sub_msg2);

		// Value 0 holds a state string: "0", "1" and "2" pick the normal, update and revoke icons,
		// and any other value keeps the layout's default image.
		if ("0".equals(mSelectedData.getValue(0))) anIcon.setImageResource(R.drawable.cert_state_normal);			
		else if ("1".equals(mSelectedData.getValue(0))) anIcon.setImageResource(R.drawable.cert_state_update);
		else if("2".equals(mSelectedData.getValue(0))) anIcon.setImageResource(R.drawable.cert_state_revoke);			
		

		aMainMsgView.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		aSubMsg1View.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
		aSubMsg2View.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));
		
		Button aBackButton = (Button) findViewById(R.id.top_right_button);
		aBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XecureSmartMoveCertificateToAppData.this.onOKButtonClick(v);
			}
		});		
	}
}
