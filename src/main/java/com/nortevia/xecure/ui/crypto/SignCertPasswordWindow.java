/*
 * Asks for a certificate password and checks it with CertMgr against the selected certificate's
 * issuer. What happens on success depends on the call mode passed in the intent. Sign mode returns
 * the password bytes. Export mode starts ConnectToYessignApp and relays its result in
 * onActivityResult. The EX export mode stores the certificate for ExportCertificateToYessign and
 * returns RESULT_VERIFY_PASSWORD_OK. The third failed check finishes with RESULT_PASSWD_FAIL.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.ExportCertificateToYessign;

public class SignCertPasswordWindow extends Activity {
	public static final int		mSignCertPasswordWindowID = 70510;
	public static final String	mCallModeKey = "call_mode_key";
	public static final String	mCertPasswordTypeKey = "cert_password_type";
	public static final String	mMediaIDKey = "sign_cert_password_media_id_key";
	public static final String	mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String	mPasswordKey = "sign_cert_password_password_key";
	public static final String	mOldPasswordKey = "old_cert_password_password_key";
	public static final String	mNewEncryptedDataKey = "sign_cert_password_new_encrypted_data_key";
	public static final String	mEncryptedDataKey = "sign_cert_password_encrypted_data_key";
	public static final String	mRandomValueKey = "sign_cert_password_random_value_key";

	public static final String	mCallModeSign = "call_mode_sign";
	public static final String	mCallModeExportCertificate = "call_mode_export_certificate";
	public static final String	mCallModeExportCertificateEX = "call_mode_export_certificate_ex";
	
	/**
	 * Result codes sent back to the caller, in addition to the platform's RESULT_OK.
	 */
	public static final int		RESULT_PASSWD_FAIL = 2;
	public static final int		RESULT_VERIFY_PASSWORD_OK = 3;
	public static final int		RESULT_EXPORT_CERTIFICATE_OK = 4;
	
	
	private XDetailData			mSelectedData;
	private String				mPassword	= null;
	private String				mCallMode	= null;
	private String				mIssuerRDN;
	private int					mMediaID;
	/**
	 * Reset to 0 in onCreate; increased once for each failed verification.
	 */
	private int					mPasswordTryCount;
	
	private XCoreUtil			mCoreUtil = new XCoreUtil();
	
	private void onOKButtonClick(View view) {
		EditText	passwordView;
		XTopView	topView = (XTopView) findViewById(R.id.top_view);
		
		passwordView = (EditText) findViewById(R.id.password_edittext);

		// Clears any earlier error so that lastErrMsg() below reports only this verification.
		mCoreUtil.resetError();

		mPassword = passwordView.getText().toString();
		if (mPassword.length() == 0) {
			topView.setDescription(getString(R.string.plugin_input_nothing));
			return ;
		}
		
		CertMgr mCertMgr = CertMgr.getInstance();

		// Export modes read the issuer from value index 7 and all other modes from index 2. This
		// matches the offsets chosen when the data is built in onCreate.
		if (mCallMode.equals(mCallModeExportCertificate) || mCallMode.equals(mCallModeExportCertificateEX))
			mIssuerRDN = mSelectedData.getValue(7);
		else {
			mIssuerRDN = mSelectedData.getValue(2);
		}
		
		// A nonzero return means the password is wrong. The field is cleared and the core error
		// message is shown.
		if (mCertMgr.verifyPassword(mMediaID, 14, mIssuerRDN, mPassword) != 0) {
			topView.setDescription(mCoreUtil.lastErrMsg());
			mPassword = "";
			passwordView.setText("");
			
			mPasswordTryCount++;
			
			// For example, failures one and two keep the window open, and the third finishes it
			// with result 2.
			if (mPasswordTryCount >= 3) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
		} else {
			// The cert value array and media ID go to ConnectToYessignApp with ChoiceAction 0.
			// This window stays open until onActivityResult receives its outcome.
			if (mCallMode.equals(mCallModeExportCertificate)) {
				Intent connectToYessignApp = new Intent(this, ConnectToYessignApp.class);

				if (mCallMode.equals(mCallModeExportCertificate))
					connectToYessignApp.putExtra("ChoiceAction", 0);
				if (mCallMode.equals(mCallModeExportCertificateEX))
					connectToYessignApp.putExtra("ChoiceAction", 2);
				connectToYessignApp.putExtra("export_cert_media_id_key", mMediaID);
				connectToYessignApp.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());
				
				startActivityForResult(connectToYessignApp, ConnectToYessignApp.mExportCertificateID);
			} else if (mCallMode.equals(mCallModeExportCertificateEX)) {
				// The certificate is passed over through a static setter, not an intent, and the
				// caller gets result 3.
				ExportCertificateToYessign.setCertificate(mSelectedData, mMediaID);
				setResult(RESULT_VERIFY_PASSWORD_OK);
				finish();
			} else {
				// Sign mode: the verified password goes back as bytes in the default charset under
				// mPasswordKey.
				Intent intent = new Intent();
				
				intent.putExtra(mPasswordKey, mPassword.getBytes());
				
				setResult(RESULT_OK, intent);
				finish();
			}

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 4 from the export activity becomes RESULT_OK, with this window's own launching
		// intent as data. Result 6 is passed on unchanged. Any other code leaves the window open
		// for another attempt.
		if (resultCode == 4)
		{
			setResult(RESULT_OK, getIntent());
			finish();
		}
		else if (resultCode == 6)
		{
			setResult(6);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_sign_cert_password_window);

		mPasswordTryCount = 0;
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		// The launcher must supply the call mode, because the equals() call below runs on it
		// unchecked.
		mCallMode = getIntent().getStringExtra(mCallModeKey);
		// Export modes build the data with offset 0 and other modes with offset 3. The value
		// indexes used for the issuer and the labels later depend on this choice.
		if (mCallMode.equals(mCallModeExportCertificate) || (mCallMode.equals(mCallModeExportCertificateEX))) {
			mSelectedData = new XDetailData(
				getIntent().getStringArrayExtra(mSelectedCertDataKey),
				0
			);
		} else {
			mSelectedData = new XDetailData(
				getIntent().getStringArrayExtra(mSelectedCertDataKey),
				3
			);
		}
		
		ImageView iconView = (ImageView) findViewById(R.id.icon);
		TextView mainMsgView = (TextView) findViewById(R.id.main_msg);
		TextView subMsg1View = (TextView) findViewById(R.id.sub_msg1);
		TextView subMsg2View = (TextView) findViewById(R.id.sub_msg2);
		
		// A status of "0", "1" or "2" at value index 0 picks the icon; any other value keeps the
		// layout's default image.
		if ("0".equals(mSelectedData.getValue(0)))
			iconView.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			iconView.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0)))
			iconView.setImageResource(R.drawable.cert_state_revoke);
		
		if (mCallMode.equals(mCallModeExportCertificate) || (mCallMode.equals(mCallModeExportCertificateEX))) {
			mainMsgView.setText(mSelectedData.getValue(7));
			subMsg1View.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
			subMsg2View.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
		} else {
			// Shows only the CN taken from the issuer RDN at index 2, with indexes 3 and 4 as the
			// sub lines.
			mainMsgView.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
			subMsg1View.setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
			subMsg2View.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		}
		
		Button rightButton = (Button) findViewById(R.id.top_right_button);
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOKButtonClick(view);
			}
		});
	}
}
