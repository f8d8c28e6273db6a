/*
 * Changes a certificate's password from three secure-keypad fields: the current password, the new
 * password and its confirmation. In renew mode it only validates the passwords and hands them
 * back. onCreate reads the media id, the call mode and the certificate detail rows from the
 * intent, then shows the state icon and three detail lines. Keypad results arrive in
 * onActivityResult, which stores the focused field's bytes through setXecureKeypadResult and calls
 * doNext. doNext runs onOKButtonClick once all three buffers are non-empty. onOKButtonClick checks
 * the old password with CertMgr, then the new password's format and its confirmation. It sets
 * xecureKeypadComplete to 0 only when every check passes, and that is what lets doNext zero all
 * three buffers.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureSmartChangePasswordWithXecureKeypad extends Activity implements XecureKeypadResultInterface {
	public static final int mXecureSmartChangePasswordID = 78000;
	
	public static final String mOldPasswordKey = "old_cert_password_password_key";
	public static final String mNewPasswordKey = "sign_cert_password_password_key";
	
	public static final String mMediaIDKey = "xecure_smart_changepw_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_changepw_data_key";

	/**
	 * RESULT_FIRST_USER is 1, so this evaluates to 2. The caller receives it after three wrong
	 * current passwords.
	 */
	public static final int RESULT_PASSWD_FAIL = RESULT_FIRST_USER+1;
	
	/**
	 * Counts wrong current passwords for this activity instance; the third one ends the activity.
	 */
	private int mPasswordTryCount = 0;
	
	private int mMediaID;
	
	private byte[] mOldPassword;
	private byte[] mNewPassword;
	private byte[] mNewPasswordConfirm;
	private XDetailData mSelectedData;
	
	private XCoreUtil mCoreUtil = new XCoreUtil();
	
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	/**
	 * Stays -1 until onOKButtonClick passes every check. While it is -1, doNext keeps the typed
	 * buffers, so one bad field can be retyped without re-entering the others.
	 */
	private int xecureKeypadComplete = -1;
	
	private final int[] xecureKeypadTextIds = {R.id.password_edittext, R.id.new_password_edittext, R.id.new_password_confirm_edittext};
	private final int[] xecureKeypadTextStrings = {R.string.password, R.string.new_password, R.string.new_password_confirm};
	/**
	 * No keypad-type array is passed for these fields (null at setXecureKeypad), unlike the
	 * numeric entry screens.
	 */
	private final int[] xecureKeypadMaxLength = {150,150,150};
	
	/**
	 * These are indexes into XDetailData: the data type, and the rows shown as subject, issuer and
	 * the third line. The subject row also supplies certNum. Renew mode switches all four to type
	 * 3 with rows 2, 3 and 4.
	 */
	private int mDetailDataType = 0;
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;
	
	private String mCallMode;
	
////////////////////////////////////////////////////////////////////////////////////////////////////
	//START
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_change_password2);
		
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		
		mCallMode = getIntent().getStringExtra("call_mode_key");
		// Renew mode changes the header text and the detail-row indexes. Later it skips
		// changePassword and returns both passwords instead.
		if(mCallMode!=null && mCallMode.equals("call_mode_renew")) {
			XTopView xTopView = (XTopView)this.findViewById(R.id.top_view);
			xTopView.setSubject(getString(R.string.renew_certificate_window_title));
			xTopView.setDescription(getString(R.string.renew_certificate_window_desc));
			
			mDetailDataType = 3;
			mDetailDataCertSubjectKey = 2;
			mDetailDataCertIssuerKey = 3;
			mDetailDataCertToKey = 4;
		}
	
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);

		ImageView iconImageView = (ImageView)findViewById(R.id.icon);
		TextView mainTextView = (TextView)findViewById(R.id.main_msg);
		TextView subTextView1 = (TextView)findViewById(R.id.sub_msg1);
		TextView subTextView2 = (TextView)findViewById(R.id.sub_msg2);
		
		// Index 0 holds the certificate state
		if("0".equals(mSelectedData.getValue(0))) {
			iconImageView.setImageResource(R.drawable.cert_state_normal);
		} else if("1".equals(mSelectedData.getValue(0))) {
			iconImageView.setImageResource(R.drawable.cert_state_update);
		} else if("2".equals(mSelectedData.getValue(0))) {
			iconImageView.setImageResource(R.drawable.cert_state_revoke);
		}
		
		mainTextView.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		subTextView1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
		subTextView2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));
		
		
		Button nextButton = (Button) findViewById(R.id.top_right_button);
		nextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
	}
	
	private void alertError(String desc) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("알림");
		alertDialog.setMessage(desc);
		alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    }
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	// OK Button's Click Event Handler
	private void onOKButtonClick(View view) {
		CertMgr certMgr = CertMgr.getInstance();
		String certNum = mSelectedData.getValue(mDetailDataCertSubjectKey);
		String message;
		
		XTopView xTopView = (XTopView)findViewById(R.id.top_view);
		TextView passwordEditText = (TextView)findViewById(R.id.password_edittext);
		
		mCoreUtil.resetError();
		
		if(mOldPassword==null || mOldPassword.length<=0) {
			alertError(getString(R.string.plugin_input_nothing));
		} else {
			// The subject row's value names the certificate to check. A non-zero return means the
			// current password is wrong.
			int verifyPasswordResult = certMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey), mOldPassword);
			
			if(verifyPasswordResult!=0) {
				message = "인증서 암호가 올바르지 않습니다.";
 				alertError(message);
				
				// Only the current password is dropped and its field cleared, so the new and
				// confirmation entries survive for the next attempt. Example: starting from 0, the
				// third failure raises the count to 3, which sets RESULT_PASSWD_FAIL and finishes.
				mOldPassword = null;
				passwordEditText.setText("");
				if(++mPasswordTryCount>=3){
					this.setResult(RESULT_PASSWD_FAIL);
					finish();
				}
				
				return;
			}
			
			if(mNewPassword==null || mNewPassword.length==0) {
				message = getString(R.string.plugin_input_nothing);
				alertError(message);
				return;
			}
			
			// The match is computed before the format check but reported after it, so a badly
			// formed new password is reported first even when the confirmation differs. The
			// lengths must be equal before the byte loop runs. For example, "abc" against "abd"
			// fails at index 2, and "abc" against "abcd" never enters the loop.
			boolean newPasswordsMatch = true;
			
			if(mNewPasswordConfirm!=null && mNewPasswordConfirm.length!=0 && mNewPassword.length==mNewPasswordConfirm.length) {
				for(int i=0; i < mNewPassword.length ; i++) {
					if(mNewPassword[i]!=mNewPasswordConfirm[i]) {
						newPasswordsMatch = false;
						break;
					}
				}
			} else {
				newPasswordsMatch = false;
			}


			// Renew mode uses newCheckPasswordFormat, which has a third error kind (invalid)
			// besides length and syntax. Any other return value passes.
			if (mCallMode!=null && mCallMode.equals("call_mode_renew")) {
				int newPasswordFormatResult = XUtil.newCheckPasswordFormat(mNewPassword);
				if(newPasswordFormatResult==XUtil.NEWPASSWORD_FORMAT_LENGTH_ERROR) {
					message = getString(R.string.newpassword_length_error);
					alertError(message);
					return;
				} else if(newPasswordFormatResult==XUtil.NEWPASSWORD_FORMAT_SYNTAX_ERROR) {
					message = getString(R.string.newpassword_syntax_error);
					alertError(message);
					return;
				} else if(newPasswordFormatResult==XUtil.NEWPASSWORD_FORMAT_INVALID_ERROR) {
					message = getString(R.string.newpassword_invalid_error);
					alertError(message);
					return;
				}
			} else {
				
				int passwordFormatResult = XUtil.checkPasswordFormat(mNewPassword);
				if(passwordFormatResult==XUtil.PASSWORD_FORMAT_LENGTH_ERROR) {
					message = getString(R.string.password_length_error);
					alertError(message);
					return;
				} else if(passwordFormatResult==XUtil.PASSWORD_FORMAT_SYNTAX_ERROR) {
					message = getString(R.string.password_syntax_error);
					alertError(message);
					return;
				}
			}
			
			if(!newPasswordsMatch) {
				message = getString(R.string.incorrect_confirm_password);
				alertError(message);
				return;
			}

			
			// Marks the whole input as accepted, so doNext zeroes all three buffers after this
			// call returns.
			xecureKeypadComplete = 0;
			if(mCallMode!=null && mCallMode.equals("call_mode_renew")) {
				Intent result = new Intent();
				// Clones are passed, so zeroing the originals in finish() and doNext does not
				// reach the arrays held in the result.
				result.putExtra(mOldPasswordKey, mOldPassword.clone());
				result.putExtra(mNewPasswordKey, mNewPassword.clone());
				setResult(RESULT_OK, result);
				finish();
			} else{
				// The change runs synchronously before the dialog is shown. Only the dialog's
				// button finishes the activity, so the result is already set when the user
				// dismisses it.
				int certMgrResult = certMgr.changePassword(mMediaID, certNum, mOldPassword, mNewPassword);
				// A failed change returns 2, the same number as RESULT_PASSWD_FAIL.
				setResult(certMgrResult==0 ? RESULT_OK : 2);
				
				if(certMgrResult==0)
					message = getString(R.string.xecure_smart_cert_mgr_change_password_success);
				else
					message = "비밀번호 변경에 실패하였습니다.";
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("알림");
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	finish();
				    }
				});
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		}
	}
	
	// Back Button's Click Event Handler
	public void onBackPressed() {
		// All three buffers are zeroed before super.onBackPressed. Its default finish() then
		// reaches the override below, which zeroes the two new ones again.
		XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm);
		
		super.onBackPressed();
	}
	
	/**
	 * Every path that calls finish runs this, including the third wrong password and both success
	 * paths. mOldPassword is not zeroed here.
	 */
	public void finish() {
		// clear result bytes..
		XUtil.resetByteArray(mNewPassword, mNewPasswordConfirm);
		
		super.finish();
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
	//Xecure Keypad Impl
	@Override
	public void doNext() {
		// Submits only when all three buffers are non-empty, so filling the fields one at a time
		// triggers the checks only after the last one is entered.
		if(xecureKeypadUtil.isResultsNotEmpty(mOldPassword, mNewPassword, mNewPasswordConfirm))
			onOKButtonClick(null);
		if(xecureKeypadComplete==0){
		  XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm);
		}

	}
	
	@Override
	public void setXecureKeypadResult(int key, byte[] value) {
		switch(key) {
			case 0:
				if(value!=null)
					mOldPassword = value.clone();
				break;
			case 1:
				if(value!=null)
					mNewPassword = value.clone();
				break;
			case 2:
				if(value!=null)
					mNewPasswordConfirm = value.clone();
				break;
		}
	}

	protected void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		// A keypad cancel (code 0) and an index-creation failure are only logged. Both still fall
		// through to doNext, which may submit whatever the buffers already hold.
		if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0 )
		{
			if( data != null )
			{
				Log.d("Error", "");
			}
		}
		else if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadResultIndexError )
		{
			Log.d("Error", "인덱스 생성에 실패하였습니다.");
		}
		else {
			try {
				// The focused field picks which of the three buffers to fill. With no focus, the
				// NullPointerException is logged and doNext still runs.
				int focusEditText = getCurrentFocus().getId();

				if (focusEditText == R.id.password_edittext) {
					int abpos = 0;

					//편집위 찾을 필요 없이 이렇게 할 수 있다......
					XKEditText xkedt = (XKEditText) findViewById(xecureKeypadTextIds[0]);

					String typedText = xkedt.getData();

					byte[] tempData = typedText.getBytes();

					int datalen = tempData.length;

					byte[] databuf;
					byte[] abpwd = null;

					// An empty field returns here and skips doNext for this round.
					if (datalen == 0)
						return;

					databuf = new byte[datalen];
					mOldPassword = datalen == 0 ? null : databuf;
					if (mOldPassword != null) {
						abpwd = tempData;
						for (int i = 0; i < datalen; i++, abpos++)
							databuf[abpos] = abpwd[i];
					}
					// The stored value ends up as a clone of the text bytes through
					// setXecureKeypadResult. The other two branches take the same path with keys 1
					// and 2.
					setXecureKeypadResult(0, abpwd);

				} else if (focusEditText == R.id.new_password_edittext) {
					int abpos = 0;

					//편집위 찾을 필요 없이 이렇게 할 수 있다......
					XKEditText xkedt = (XKEditText) findViewById(xecureKeypadTextIds[1]);

					String typedText = xkedt.getData();

					byte[] tempData = typedText.getBytes();

					int datalen = tempData.length;

					byte[] databuf;
					byte[] abpwd = null;

					if (datalen == 0)
						return;

					databuf = new byte[datalen];
					mNewPassword = datalen == 0 ? null : databuf;
					if (mNewPassword != null) {
						abpwd = tempData;
						for (int i = 0; i < datalen; i++, abpos++)
							databuf[abpos] = abpwd[i];
					}
					setXecureKeypadResult(1, abpwd);

				} else if (focusEditText == R.id.new_password_confirm_edittext) {
					int abpos = 0;

					//편집위 찾을 필요 없이 이렇게 할 수 있다......
					XKEditText xkedt = (XKEditText) findViewById(xecureKeypadTextIds[2]);

					String typedText = xkedt.getData();

					byte[] tempData = typedText.getBytes();

					int datalen = tempData.length;

					byte[] databuf;
					byte[] abpwd = null;

					if (datalen == 0)
						return;

					databuf = new byte[datalen];
					mNewPasswordConfirm = datalen == 0 ? null : databuf;
					if (mNewPasswordConfirm != null) {
						abpwd = tempData;
						for (int i = 0; i < datalen; i++, abpos++)
							databuf[abpos] = abpwd[i];
					}
					setXecureKeypadResult(2, abpwd);
				}

			} catch (NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch (Exception e) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}
		doNext();
	}
}
