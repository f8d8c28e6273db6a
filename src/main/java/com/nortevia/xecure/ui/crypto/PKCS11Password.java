/*
 * Asks for a PKCS#11 PIN on a screen reused from the password-change layout, with its two
 * new-password fields hidden. The top-right button sends the entered text to
 * CoreWrapper.loginPKCS11. Failures are counted per instance of the screen. The CallBack is taken
 * from the static ActivityData.parameters map under the key passed in the intent, and that entry
 * is removed both on success and on back.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.XCoreUtil;

/**
 * PKCS#11 보안토큰(매체 401)의 PIN 을 받아 로그인한다.
 * 성공: "callback" 엑스트라로 맡겨진 CallBack 을 실행하고 RESULT_OK,
 * 세 번 틀림: 토큰을 잠그고 100, 취소: RESULT_CANCELED.
 */
public class PKCS11Password extends Activity {
	public static final int mPKCS11PasswordID = 90000;
	public static final int RESULT_LOCKED = 100;

	/**
	 * This is a plain field that is not saved in the instance state, so the count starts over if
	 * the activity is recreated.
	 */
	private int mPasswordTryCount = 0;
	private String mCallBackKey = null;

	private void onOKButtonClick(View view) {
		XTopView topView = (XTopView) findViewById(R.id.top_view);
		TextView passwordView = (TextView) findViewById(R.id.password_edittext);
		String password = passwordView.getText().toString();

		// An empty PIN is rejected before login and does not count as a try.
		if (password.length() == 0) {
			topView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}

		if (CoreWrapper.loginPKCS11("Nortevia PKCS#11", password) != 0) {
			passwordView.setText("");
			// The pre-increment makes the third wrong PIN hit exactly 3. Because that branch
			// finishes the screen, the count never goes past 3.
			if (++mPasswordTryCount == 3) {
				XCoreUtil.getInstance().lockSoftwareTokenPIN();
				setResult(RESULT_LOCKED);
				finish();
				return;
			}
			topView.setDescription(getString(R.string.pkcs11_incorrect_password));
			return;
		}

		// remove both fetches and deletes the entry in one step. A null key, or a stored value
		// that is not a CallBack, simply skips the call.
		Object callBack = mCallBackKey == null ? null : ActivityData.parameters.remove(mCallBackKey);
		if (callBack instanceof CallBack) {
			((CallBack) callBack).onCallBack();
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pkcs11_change_password);
		mCallBackKey = getIntent().getStringExtra("callback");

		// PIN 하나만 받는다
		findViewById(R.id.new_password_edittext).setVisibility(View.GONE);
		findViewById(R.id.new_password_confirm_edittext).setVisibility(View.GONE);
		((XTopView) findViewById(R.id.top_view)).setSubject("보안토큰 PIN 입력");

		Button rightButton = (Button) findViewById(R.id.top_right_button);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOKButtonClick(view);
			}
		});

		// When the token is already locked, the OK button is disabled, so no further tries can be
		// made.
		if (XCoreUtil.getInstance().isSoftwareTokenPINLocked()) {
			((XTopView) findViewById(R.id.top_view)).setDescription(getString(R.string.pkcs11_token_is_locked));
			rightButton.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// The entry is dropped so the CallBack does not stay in the static map after a cancel.
		if (mCallBackKey != null) ActivityData.parameters.remove(mCallBackKey);
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
