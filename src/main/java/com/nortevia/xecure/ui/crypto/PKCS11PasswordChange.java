/*
 * Lets the user change the PIN of the software PKCS#11 token. The current PIN is checked with a
 * token login before the new PIN is validated and applied. If the token is already locked on
 * start, the user is offered a token re-initialization instead. The third failed login in a row
 * within one instance locks the PIN and closes the screen as cancelled.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

public class PKCS11PasswordChange extends Activity {
	public static final int	mPKCS11PasswordChangeID = 100000;
	
	/**
	 * Counts failed logins for this activity instance only, since it starts at 0 for each new
	 * instance.
	 */
	private int				mPasswordTryCount = 0;
	
	/**
	 * Runs in a fixed order: login with the current PIN, empty-field check, format check,
	 * confirmation match, then the PIN change. Any failed step writes a message to the top view
	 * and returns.
	 */
	private void onOKButtonClick(View view) {
		XTopView topView = (XTopView) findViewById(R.id.top_view);
		TextView passwordView = (TextView) findViewById(R.id.password_edittext);
		String password = passwordView.getText().toString();
		
		if (password.length() > 0) {
			// A nonzero return means the login failed; only then is the try counter increased.
			if (CoreWrapper.loginPKCS11("Nortevia PKCS#11", password) != 0) {
				mPasswordTryCount++;
				
				// The check is for exactly 3, so the lock is applied once, on the third failure.
				// Failures one and two only clear the field and show an error.
				if (mPasswordTryCount == 3) {
					XCoreUtil.getInstance().lockSoftwareTokenPIN();
					new AlertDialog.Builder(PKCS11PasswordChange.this)
						.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
						.setPositiveButton(
							R.string.xecure_smart_cert_mgr_confirm_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_CANCELED);
									finish();
								}
							}
					    )
					    .setMessage(R.string.pkcs11_will_be_locked)
						.show();
					// Return here so no PIN change is attempted after the lock; the activity
					// finishes only when the dialog's OK button is pressed.
					return;
				}
				
				topView.setDescription(getString(R.string.pkcs11_incorrect_password));
				passwordView.setText("");
				return;
			}
		} else {
			topView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		
		// Reaching this point means the current PIN logged in successfully.
		TextView newPasswordView = (TextView) findViewById(R.id.new_password_edittext);
		TextView newPasswordConfirmView = (TextView) findViewById(R.id.new_password_confirm_edittext);
		String newPassword = newPasswordView.getText().toString();
		String newPasswordConfirm = newPasswordConfirmView.getText().toString();
		
		if (newPassword.length() == 0) {
			topView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		
		// The exact error codes returned by the format check are listed in the comment below.
		int passwordErrCode = XUtil.checkPasswordFormat(newPassword);
		
		// 1: invalid length, 2: invalid syntax
		if (passwordErrCode == XUtil.PASSWORD_FORMAT_LENGTH_ERROR) {
			topView.setDescription(getString(R.string.password_length_error));
			return;
		} else if (passwordErrCode == XUtil.PASSWORD_FORMAT_SYNTAX_ERROR) {
			topView.setDescription(getString(R.string.password_syntax_error));
			return;
		}
		
		if (!newPassword.equals(newPasswordConfirm)) {
			topView.setDescription(getString(R.string.incorrect_confirm_password));
			return;
		}
		
		// A failed change sets result 2 instead of RESULT_OK. In both cases the restart notice is
		// shown, and finish() waits for its OK button.
		if (CoreWrapper.changeSoftwareTokenPIN(password, newPassword) == 0) {
			setResult(RESULT_OK);
		} else {
			setResult(2);
		}
		new AlertDialog.Builder(PKCS11PasswordChange.this)
		.setMessage(R.string.restart_program)
		.setPositiveButton(getString(R.string.xecure_smart_cert_mgr_confirm_ok), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
		.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pkcs11_change_password);
		
		Button rightButton = (Button) findViewById(R.id.top_right_button);
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOKButtonClick(view);
			}
		});
		
		// Checked once at creation. The OK button re-initializes the token and reports the
		// outcome. The result dialog's button does nothing, so the activity stays open. Cancel
		// closes the activity as cancelled.
		if (XCoreUtil.getInstance().isSoftwareTokenPINLocked()) {
			// Kept in a final local because inside the listener, this refers to the anonymous
			// listener and not to the activity.
			final PKCS11PasswordChange activity = this;
			
			new AlertDialog.Builder(PKCS11PasswordChange.this)
				.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
				.setPositiveButton(
					R.string.xecure_smart_cert_mgr_confirm_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String message;
							
							if (XCoreUtil.getInstance().initSoftwareToken() == 0)
								message = getString(R.string.pkcs11_initialized);
							else
								message = getString(R.string.pkcs11_init_failed);
							
							new AlertDialog.Builder(activity)
								.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
								.setPositiveButton(
									R.string.xecure_smart_cert_mgr_confirm_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
										}
									}
								)
								.setMessage(message)
								.show();
						}
					}
				)
				.setNegativeButton(
					R.string.xecure_smart_cert_mgr_confirm_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							finish();
						}
					}
			    )
			    .setMessage(getString(R.string.pkcs11_token_is_locked))
				.show();
		}
	}
}
