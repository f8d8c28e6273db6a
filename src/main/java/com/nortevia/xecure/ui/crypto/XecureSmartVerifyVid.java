/*
 * Asks the owner of a selected certificate to confirm ownership with a password and a VID, then
 * reports CertMgr's ownership check to the caller through setResult. onCreate reads the media ID
 * and the certificate's value array and fills in the state icon and the descriptive fields. The OK
 * button checks the password (skipped for media 401) and that the VID is not empty. For 401 it
 * first opens PKCS11Password. returnResult then runs verifyCertOwner using the subject DN,
 * password and VID that the click handler stored in fields.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;

public class XecureSmartVerifyVid extends Activity { 
	
	public final static int mXecureSmartVerifyVidID = 79000;
	
	public final static String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";
	public final static String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";
	
	/**
	 * Set in onOKButtonClick and read in returnResult, possibly after PKCS11Password returns, so
	 * they hold the values from the last OK click.
	 */
	private String mSubjectDN = "";
	private String mPassword = "";
	private String mVid = "";
	
	private XCoreUtil mCoreUtil = new XCoreUtil();
	
	private int mMediaID;
	private XDetailData mSelectedData; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_verify_vid);
        
	    Intent intent = getIntent();
	    
	    // Defaults to -1 when the extra is missing; any value other than 401 takes the password
	    // path.
	    mMediaID = intent.getIntExtra(mMediaIDKey, -1);
	    // Values are read by index: 0 is the state, 4 and 6 are labelled detail fields, and 7 is
	    // the subject DN.
	    mSelectedData = new XDetailData(intent.getStringArrayExtra(mSelectedCertDataKey), 0);

	    // 401: PKCS#11 token, which asks for its own password later
	    if (mMediaID == 401) {
	    	findViewById(R.id.password_input_view).setVisibility(View.GONE);
	    }
	    	    
	    ImageView aImage = (ImageView) findViewById(R.id.icon);
	    TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
	    TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
	    TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);
	    
	    String aState = mSelectedData.getValue(0);
	    // Only the states "0", "1" and "2" pick an icon; any other value leaves the layout's
	    // default image.
	    if ("0".equals(aState)) {
	    	aImage.setImageResource(R.drawable.cert_state_normal);
	    }
	    else if ("1".equals(aState)) {
	    	aImage.setImageResource(R.drawable.cert_state_update);
	    }
	    else if ("2".equals(aState)) {
	    	aImage.setImageResource(R.drawable.cert_state_revoke);
	    }
	    
	    aMainMsg.setText(mSelectedData.getValue(7));
	    aSubMsg1.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
	    aSubMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
	    
	    Button aRightButton = (Button) findViewById(R.id.top_right_button);
	    aRightButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	    
	    TextView aReleaser = (TextView) findViewById(R.id.top_subject_text);
	    aReleaser.setFocusableInTouchMode(true);
	}
	
	private void onOKButtonClick(View v) {
		CertMgr aCertMgr = CertMgr.getInstance();
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		
		TextView aPwText = (TextView) findViewById(R.id.password_edittext);
		TextView aVidText = (TextView) findViewById(R.id.vid_edittext);
		
		mSubjectDN = mSelectedData.getValue(7);
		mPassword = aPwText.getText().toString();
		
		// Cleared before verifyPassword so that lastErrMsg reports this attempt's error rather
		// than an earlier one.
		mCoreUtil.resetError();
		
		int aResult = 0;
		
		if (mMediaID != 401) {
			if (mPassword.length() <= 0) {
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
			else {
				aResult = aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(7), mPassword);
				
				// On a nonzero result the error is shown, the password field is cleared, and the
				// screen stays open for another try.
				if (aResult != 0) {
					aTopView.setDescription(mCoreUtil.lastErrMsg());
					aPwText.setText("");
					return;
				}
			}
		}

		mVid = aVidText.getText().toString();
		
		// The VID is checked only after the password passes, so a wrong password is reported
		// first.
		if (mVid.length() == 0) {
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}
		
		if (mMediaID == 401) {
			Intent aIntent = new Intent(this, PKCS11Password.class);
			startActivityForResult(aIntent, PKCS11Password.mPKCS11PasswordID);
		} else {
			returnResult();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_LOCKED is passed on to the caller; any other non-OK result finishes without
		// setting a result, so the caller gets RESULT_CANCELED.
		if (requestCode == PKCS11Password.mPKCS11PasswordID) { 
			if(resultCode == RESULT_OK) {
				returnResult();
			} 
			else if (resultCode == PKCS11Password.RESULT_LOCKED) {
				setResult(resultCode);
				finish();
			}
			else {
				finish();
			}
		}
	}
	
	void returnResult() {
		CertMgr aCertMgr = CertMgr.getInstance();
		
		// Zero means the owner check passed and yields RESULT_OK with result key 0; any other
		// value yields result code 2 with no extras.
		int aResult = aCertMgr.verifyCertOwner(mMediaID, 14, mSubjectDN, mPassword, mVid);
		
		Intent aIntent = new Intent(this, XecureSmartCertMgrUser.class);

		if (aResult == 0) {
			aIntent.putExtra("xecure_smart_cert_mgr_result_key", 0);
			setResult(RESULT_OK, aIntent);
			finish();
		}
		else {
			setResult(2, aIntent);
		}
		
		finish();
	}
}
