/*
 * Collects and checks a password for a certificate request, then hands the media ID and password
 * back through a BlockerActivityResult. The media ID arrives in the launching intent. Only media
 * IDs 101 and 1401 ask for a password; any other ID returns an empty one. finish() is overridden
 * so the blocker helper is notified before the activity closes.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

public class RequestCertificate extends Activity {
	public final static int		mRequestCertificateWindowID = 77000;
	public final static String	mMediaIDKey = "request_cert_window_mediaid_key";
	public final static String	mPasswordKey = "request_cert_window_password_key";
	
	private Spinner				mSelectStorage;
	/**
	 * Obtained in onCreate from the launching intent; both onOKButtonClick and finish() depend on
	 * it.
	 */
	private BlockerActivityResult	mBlockerParam;
	
	/**
	 * Replaced in onCreate by the intent extra, or by -1 when the extra is absent.
	 */
	private int					mMediaID = 1401;
	private String				mPassword = null;
	private String				mPasswordConfirm = null;
	
	private final static int	MEDIA_SDCARD = 0;
	private final static int	MEDIA_PKCS11 = 1;
	
	/**
	 * For password-protected media the checks run in order: non-empty, format, then confirmation
	 * match. The first one that fails shows its message and returns without a result.
	 */
	private void onOKButtonClick(View view) {
		// Only these media require a password
		if (mMediaID == 101 || mMediaID == 1401) {
			XTopView topView = (XTopView) findViewById(R.id.top_view);
			TextView passwordView = (EditText) findViewById(R.id.password_edittext);
			TextView passwordConfirmView = (EditText) findViewById(R.id.password_confirm_edittext);
			
			mPassword = passwordView.getText().toString();
			mPasswordConfirm = passwordConfirmView.getText().toString();
			
			if (mPassword.length() == 0) {
				topView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
			
			int passwordErrCode = XUtil.newCheckPasswordFormat(mPassword);
			
			// 3: invalid length, 4: invalid syntax, 5: invalid password
			if (passwordErrCode == XUtil.NEWPASSWORD_FORMAT_LENGTH_ERROR) {
				topView.setDescription(getString(R.string.newpassword_length_error));
				return;
			} else if (passwordErrCode == XUtil.NEWPASSWORD_FORMAT_SYNTAX_ERROR) {
				topView.setDescription(getString(R.string.newpassword_syntax_error));
				return;
			} else if (passwordErrCode == XUtil.NEWPASSWORD_FORMAT_INVALID_ERROR) {
				topView.setDescription(getString(R.string.newpassword_invalid_error));
				return;
			}
			
			if ((!mPassword.equals(mPasswordConfirm))) {
				topView.setDescription(getString(R.string.incorrect_confirm_password));
				return;
			}
		} else {
			// Set to an empty string so that getBytes() below yields an empty array rather than
			// failing on null.
			mPassword = "";
		}
		
		Intent intent = new Intent();
		
		intent.putExtra(mMediaIDKey, mMediaID);
		// The password is sent as bytes encoded with the platform default charset, not as a
		// String.
		intent.putExtra(mPasswordKey, mPassword.getBytes());
		
		// The result goes through the blocker parameter, not setResult(). finish() then releases
		// the blocker.
		mBlockerParam.setBlockerResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Hides the media spinner and gives it zero size, so it takes up no layout space.
	 */
	private void setSpinner() {
		mSelectStorage = (Spinner) findViewById(R.id.select_media);
		mSelectStorage.setVisibility(View.INVISIBLE);
		mSelectStorage.setLayoutParams(new LinearLayout.LayoutParams(0,0));
	}

	@Override
	public void finish() {
		// Notifies the blocker helper before the normal finish, so every exit path, including the
		// OK path, passes through it.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_certificate_window);
		
		setSpinner();

		Intent intent = getIntent();
		// -1 is neither 101 nor 1401, so a missing extra leads to the no-password path.
		mMediaID = intent.getIntExtra(mMediaIDKey, -1);
		mBlockerParam = BlockerActivityUtil.getParam(this, intent);
		
		Button rightButton = (Button) findViewById(R.id.top_right_button);
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOKButtonClick(view);
			}
		});
	}
}
