package com.nortevia.xecure.ui.transkey;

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
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

/**
 * Activity that checks the current certificate password and a new password entered twice, then
 * either changes it through CertMgr or, in renew mode, returns both passwords to the caller.
 */
public class XecureSmartChangePasswordWithTransKey extends Activity implements TransKeyResultInterface {
	public static final int RESULT_PASSWD_FAIL = 2;	// 패스워드 인증 실패 시 결과 코드
	public static final int mXecureSmartChangePasswordID = 78000; // 인증서 암호변경 요청 id

	public static final String mMediaIDKey = "xecure_smart_changepw_media_id_key"; // 매체 ID
	public static final String mOldPasswordKey = "old_cert_password_password_key";
	public static final String mNewPasswordKey = "sign_cert_password_password_key";
	public static final String mSelectedCertDataKey = "xecure_smart_changepw_data_key"; // 선택된 인증서

	private byte[] mOldPassword;							// 패스워드
	private byte[] mNewPassword;							// 새로운 패스워드 1
	private byte[] mNewPasswordConfirm;						// 새로운 패스워드 2
	private XDetailData mSelectedData;						// 인증서 정보 저장
	private int mPasswordTryCount = 0;						// 암호 입력 시도 회수 (3회 까지 시도)
	private int mMediaID;									// 매체 ID
	private String mCallMode;								// 전자서명과 함께 호출되는 경우 또는 인증서 갱신과 함께 호출되는 경우를 구분

	private XCoreUtil mCoreUtil = new XCoreUtil();	// 핵심 로직을 담당 (일부)
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	/**
	 * Set to 0 only after every check passes; doNext wipes the password buffers only in that case,
	 * so a failed attempt keeps the input for the user to fix.
	 */
	private int mTransKeyComplete = -1;				// 0 : complete

	private String mEncryptedData = null;			// 패스워드
	private String mNewEncryptedData = null;		// 새로운 패스워드 1
	private String mConfirmEncryptedData = null;	// 새로운 패스워드 2 (confirm)
	private byte[] mRandomValue = new byte[20];		// 난수값

	private final int[] mTransKeyTextIds = {
			R.id.password_edittext		// old pw
			, R.id.new_password_edittext	// new pw 1
			, R.id.new_password_confirm_edittext	// new pw 2
	};
	private final int[] mTransKeyTextStrings = {
			R.string.password
			, R.string.new_password
			, R.string.new_password_confirm
	};
	private final int[] mTransKeyMaxLength = {
			1024, 1024, 1024
	};
	private int mDetailDataType = 0;	// Certificate General Type
	/**
	 * Field indexes into XDetailData for the general layout; onCreate switches them to the renew
	 * layout (2, 3, 4) before mSelectedData is built.
	 */
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;

	/**
	 * TransKey에서 받은 데이터를 저장한다.
	 * @param index 데이터가 들어있는 TextView의 순번
	 * @param encryptedData 암호화된 데이터 또는 키패드 종류가 아닐 경우 null
	 */
	public void setTransKeyResult(final int index, final String encryptedData) {
		switch(index) {
		case 0: {
			if (encryptedData != null)
			{
				mEncryptedData = encryptedData;
			}
			break;
		}
		case 1: {
			if (encryptedData != null)
			{
				mNewEncryptedData = encryptedData;
			}
			break;
		}
		case 2: {
			if (encryptedData != null)
			{
				mConfirmEncryptedData = encryptedData;
			}
			break;
		}
		default: {
			// Do not any thing for button, text etc..
			break;
		}
		}
	}
	/**
	 * TransKey에서 받은 데이터를 저장한다.
	 * @param index 데이터가 들어있는 TextView의 순번
	 * @param result 키패드가 아닐 경우 null
	 */
	public void setTransKeyResult(final int index, final byte[] result) {
		switch(index) {
		case 0: {
			if(result != null) {
				mOldPassword = result.clone();
			}
			break;
		}
		case 1: {
			if(result != null) {
				mNewPassword = result.clone();
			}
			break;
		}
		case 2: {
			if(result != null) {
				mNewPasswordConfirm = result.clone();
			}
			break;
		}
		default: {
			// Do not any thing for button, text etc..
			break;
		}
		}
	}
	
	/**
	 * These codes start at 10 so they never collide with the format codes 1 to 5 that
	 * checkInputPassword passes through from the XUtil checks.
	 */
	private final int mResultForNotExistPassword = 10;			// 패스워드가 없음
	private final int mResultForVerifyPasswordFail = 11;		// 기존 패스워드 Verify 실패

	private final int mResultForNotCorrectPassword = 12;		// 두번째 패스워드가 첫번째 패스워드와 다름

	/**
	 * 사용자가 입력한 기존암호 값과 새로운 암호값을 검증한다.
	 */
	private int checkInputPassword() {

		CertMgr cert = CertMgr.getInstance();

		// 1-1 기존 암호 입력 확인
		if (mOldPassword == null || mOldPassword.length == 0)
		{
			return mResultForNotExistPassword;
		}

		// 1-2 기존 암호 Verify
		if (cert.verifyPassword(mMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey), mOldPassword) != 0)
		{
			return mResultForVerifyPasswordFail;
		}

		// 2-1 새로운 암호 입력 확인
		if (mNewPassword == null || mNewPassword.length == 0)
		{
			return mResultForNotExistPassword;
		}

		// 2-2 새로운 암호 Check
		int checkResult;
		// Renew mode checks the new password with newCheckPasswordFormat, and every other mode
		// with checkPasswordFormat.
		if(mCallMode != null && mCallMode.equals("call_mode_renew")){
			// 갱신 인증서
			checkResult = XUtil.newCheckPasswordFormat(mNewPassword);
		} else {
			// 일반적인 경우..
			checkResult = XUtil.checkPasswordFormat(mNewPassword);
		}

		if (checkResult != 0)
		{
			return checkResult;
		}
		
		// Checking the lengths first keeps the loop below from indexing past the end of the
		// confirmation array.
		if (mNewPasswordConfirm == null || mNewPasswordConfirm.length == 0 || mNewPassword.length != mNewPasswordConfirm.length)
		{
			return mResultForNotCorrectPassword;
		}

		for (int i = 0 ; i < mNewPassword.length ; i++)
		{
			if (mNewPassword[i] != mNewPasswordConfirm[i])
			{
				return mResultForNotCorrectPassword;
			}
		}

		return checkResult;
	}
	
	/**
	 * 사용자가 입력한 기존암호 값과 새로운 암호값을 검증한다.
	 * 암호값이 직접 입력된 경우 checkInputPassword 로 암호를 검증 하시면 되고 암호값이 암호화 되어 입력된 경우
	 * 이 함수로 암호를 검증 합니다.
	 */
	private int checkInputPasswordWithEncryption() {

		CertMgr cert = CertMgr.getInstance();

		// 1-1 기존 암호 입력 확인
		if (mEncryptedData == null || mEncryptedData.length() == 0)
		{
			return mResultForNotExistPassword;
		}

		// 1-2 기존 암호 Verify
		String subject = mSelectedData.getValue(mDetailDataCertSubjectKey);
		if (cert.verifyPassword(mMediaID, subject, mRandomValue, mEncryptedData) != 0)
		{
			return mResultForVerifyPasswordFail;
		}

		// 2-1 새로운 암호 입력 확인
		if (mNewEncryptedData == null || mNewEncryptedData.length() == 0)
		{
			return mResultForNotExistPassword;
		}

		// 2-2 새로운 암호 Check
		int checkResult;
		if(mCallMode != null && mCallMode.equals("call_mode_renew")){
			// 갱신 인증서
			checkResult = XUtil.checkPassword(mNewEncryptedData, mRandomValue, 2);
		} else {
			// 일반적인 경우..
			checkResult = XUtil.checkPassword(mNewEncryptedData, mRandomValue, 0);
		}

		if (checkResult != 0)
		{
			return checkResult;
		}
		
		if (mConfirmEncryptedData == null || mConfirmEncryptedData.length() == 0 || !mNewEncryptedData.equals(mConfirmEncryptedData))
		{
			return mResultForNotCorrectPassword;
		}

		return checkResult;
	}

	/**
	 * 암호 변경의 결과값을 정리하여 반환하도록 한다.
	 */
	private void onOKButtonClick(final View view) {

		// 1. check input password
		CertMgr cert = CertMgr.getInstance();
		String subject = mSelectedData.getValue(mDetailDataCertSubjectKey);

		final XTopView topView = (XTopView) this.findViewById(R.id.top_view);
		final TextView password  = (TextView) this.findViewById(R.id.password_edittext);

		mCoreUtil.resetError();	// 1. clear error code..

		int checkResult;
		// Only the plain-byte check runs here; checkInputPasswordWithEncryption is never called
		// from this class.
		checkResult = checkInputPassword();

		switch (checkResult) {
		case 1:
		{
			topView.setDescription(getString(R.string.password_length_error));
			return;
		}
		case 2:
		{
			topView.setDescription(getString(R.string.password_syntax_error));
			return;	// 암호 형식 에러
		}
		case 3:
		{
			topView.setDescription(getString(R.string.newpassword_length_error));
			return;
		}
		case 4:
		{
			topView.setDescription(getString(R.string.newpassword_syntax_error));
			return;
		}
		case 5:
		{
			topView.setDescription(getString(R.string.newpassword_invalid_error));
			return;
		}
		case mResultForNotExistPassword:
		{
			topView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		case mResultForVerifyPasswordFail:
		{
			// The message comes from mCoreUtil, which was reset above, so it shows the verify
			// failure from this attempt only.
			topView.setDescription(mCoreUtil.lastErrMsg());

			// Clear edit text...
			mOldPassword = null;
			password.setText("");

			mPasswordTryCount++;
			// After three wrong old passwords the activity ends with RESULT_PASSWD_FAIL; the
			// counter is never reset, so the limit covers this whole screen.
			if(mPasswordTryCount >= 3) {
				setResult(RESULT_PASSWD_FAIL);
				finish();	// 최대 암호 변경 시도 회수를 초과한 경우..
			}
			return;	//password fail...
		}
		case mResultForNotCorrectPassword:
		{
			topView.setDescription(getString(R.string.incorrect_confirm_password));
			return;	//password fail...
		}
		default:
			break;

		}
		
		mTransKeyComplete = 0;	// 정상 종료
		// 2 change password
		if(mCallMode != null && mCallMode.equals("call_mode_renew")){
			// 갱신을 위한 암호 변경의 경우 "old_cert_password_password_key", "sign_cert_password_password_key" 값만 넘겨 준다.
			Intent intent = new Intent();
			// Renew mode returns the raw old and new passwords in the result intent and does not
			// change the password here.
			intent.putExtra(mOldPasswordKey, mOldPassword.clone());
			intent.putExtra(mNewPasswordKey, mNewPassword.clone());
			this.setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// 일반적인 경우..
			Intent intent = new Intent(XecureSmartChangePasswordWithTransKey.this, XecureSmartCertMgrUser.class);
			if(cert.changePassword(mMediaID, subject, mOldPassword, mNewPassword) == 0) {
				// Here is Success Routine..
				intent.putExtra("xecure_smart_cert_mgr_result_key", 1);
				this.setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				// On a failed change the result is RESULT_PASSWD_FAIL, and the call to finish
				// below still closes the screen.
				this.setResult(RESULT_PASSWD_FAIL, intent);
			}
		}
		this.finish();
	}
	
	/**
	 * Runs onOKButtonClick only once all three keypad fields hold data.
	 */
	public void doNext() {
		if (mTransKeyUtil.isResultsNotEmpty(mOldPassword, mNewPassword, mNewPasswordConfirm)) {
			this.onOKButtonClick(null);
		}
		
		if(mTransKeyComplete == 0)
		{
			XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm, mRandomValue);
		}
	}

	public void finish() {
		// clear result bytes..
		XUtil.resetByteArray(mNewPassword, mNewPasswordConfirm);

		super.finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}
	
	@Override
	public void onBackPressed() {
		// Back discards every input, including the random value, before the activity closes.
		XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm, mRandomValue);
		super.onBackPressed();
	}
	
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.crypto_xecure_smart_change_password);

		// get media type
		mMediaID = this.getIntent().getIntExtra(mMediaIDKey, -1);
		
		mCallMode = this.getIntent().getStringExtra("call_mode_key");

		if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
			final XTopView topView = (XTopView) this.findViewById(R.id.top_view);
			topView.setSubject(getString(R.string.renew_certificate_window_title));
			topView.setDescription(getString(R.string.renew_certificate_window_desc));

			mDetailDataType	= 3; 	// Certificate Renew Type
			mDetailDataCertSubjectKey = 2;
			mDetailDataCertIssuerKey = 3;
			mDetailDataCertToKey =4 ;

			final TextView newPasswordCheckAlertTextView = (TextView) this.findViewById(R.id.new_password_check_alert_textview);
			newPasswordCheckAlertTextView.setVisibility(View.VISIBLE);
		}

		// get selected cert data
		mSelectedData = new XDetailData(this.getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);
		
		final ImageView icon = (ImageView) this.findViewById(R.id.icon);
		final TextView mainMsg = (TextView) this.findViewById(R.id.main_msg);
		final TextView subMsg1 = (TextView) this.findViewById(R.id.sub_msg1);
		final TextView subMsg2 = (TextView) this.findViewById(R.id.sub_msg2);

		// set selected data
		if ("0".equals(mSelectedData.getValue(0))) {
			icon.setImageResource(R.drawable.cert_state_normal);
		} else  if ("1".equals(mSelectedData.getValue(0))) {
			icon.setImageResource(R.drawable.cert_state_update);
		} else  if ("2".equals(mSelectedData.getValue(0))) {
			icon.setImageResource(R.drawable.cert_state_revoke);
		}

		mainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		subMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
		subMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));

		// ok button
		final Button topOK = (Button) this.findViewById(R.id.top_right_button);
		topOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				onOKButtonClick(view);
			}
		});

		// setup Transkey
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);
	}
	
}
