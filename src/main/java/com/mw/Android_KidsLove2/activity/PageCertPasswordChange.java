/*
 * Changes the password of one certificate, identified by a media id and a detail-string array that
 * arrive in the launching Intent. onCreate builds the certificate detail object, wires the
 * buttons, and attaches the secure keypad to the three password fields. The confirm button runs
 * submitPasswordChange, which stops at the first failing check in this order: old password
 * verified by the certificate manager, then the new password's format, then its confirmation, and
 * only then the actual change. failCount carries over between attempts for the life of the
 * activity. Every message reaches the user through showToast, which posts to uiHandler.
 */
package com.mw.Android_KidsLove2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.xkeypad.XecureKeypadUtil;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKEditText;

public class PageCertPasswordChange extends MActivity implements
		View.OnClickListener {

	private String oldPassword, newPassword;
  private String confirmPassword;
	private Button cancelButton, confirmButton;
	private LinearLayout leftButtonLayout;
	/**
	 * Counts old-password verification failures for this activity instance only; the third failure
	 * closes the screen.
	 */
	private int failCount = 0;

	private int mediaId;
	private XCoreUtil errorUtil = new XCoreUtil();
	private byte[] cipherBuffer1 = null;
	private byte[] cipherBuffer2 = null;
	private byte[] cipherBuffer3 = null;  
	private XDetailData certDetail;
	private int flags = 0;
	/**
	 * Position in certDetail's values of the subject DN, which is passed to both verifyPassword
	 * and changePassword.
	 */
	private int subjectDnIndex = 2;

	private XKEditText oldPasswordField = null;
	private XKEditText newPasswordField = null;
	private XKEditText confirmPasswordField = null;
	private XecureKeypadUtil keypadUtil = new XecureKeypadUtil();
	/**
	 * These three arrays are parallel, so index i in each describes the same field: old, new, then
	 * confirm. Reordering one without the others mismatches types and hints.
	 */
	private final int[] fieldIds = new int[] { R.id.cert_old_pwd, R.id.cert_new_pwd, R.id.cert_new_pwd_confirm };
  private final int[] fieldTypes = new int[] { 1, 1, 1 };
  private final int[] fieldHintIds = new int[] {
  	R.string.talkback_cert_old_password_hint,
  	R.string.talkback_cert_new_password_hint,
  	R.string.talkback_cert_new_password_confirm_hint
  };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_cert_password_change);
		((TextView) this.findViewById(R.id.text_title))
				.setText(R.string.talkback_cert_password_change_title);
		
		Intent intent = getIntent();
    // -1 is used when the extra is missing; it is then passed on unchanged to the certificate
    // manager.
    this.mediaId = intent
        .getIntExtra("xecure_smart_changepw_media_id_key", -1);
    String[] certValues = intent.getStringArrayExtra("xecure_smart_changepw_data_key"); 
    this.certDetail = new XDetailData(certValues, flags);


    cancelButton = (Button) findViewById(R.id.btn_cancel);
    confirmButton = (Button) findViewById(R.id.btn_confirm);
    leftButtonLayout = (LinearLayout) findViewById(R.id.btn_left);

    cancelButton.setOnClickListener(this);
    confirmButton.setOnClickListener(this);
    leftButtonLayout.setOnClickListener(this);
    
    oldPasswordField = (XKEditText) findViewById(R.id.cert_old_pwd);
    newPasswordField = (XKEditText) findViewById(R.id.cert_new_pwd);
    confirmPasswordField = (XKEditText) findViewById(R.id.cert_new_pwd_confirm);
    
    // Runs after setContentView because the keypad is attached by the view ids in fieldIds, which
    // must already exist in the layout.
    keypadUtil.setXecureKeypad(this, fieldIds, fieldHintIds, null, fieldTypes);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// btn_left and btn_cancel both close the screen without changing anything.
		switch (id) {
		case R.id.btn_left:
		  finish();
		  break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_confirm:
      submitPasswordChange();
			break;
		}
	}
	
  /**
   * Reads all three fields on each press and returns after the first failed check, so the
   * certificate is changed only when every check passes.
   */
  private void submitPasswordChange() {
    int ret = -1;
    CertMgr certMgr = CertMgr.getInstance();

    String subjectDn = this.certDetail.getValue(this.subjectDnIndex);
    oldPassword = oldPasswordField.getData();
    newPassword = newPasswordField.getData();
    confirmPassword = confirmPasswordField.getData();
    
    
    errorUtil.resetError();
    Log.d("KSO", "subjectDN : " + certDetail.getValue(subjectDnIndex));
    

    // An empty old password is rejected before any certificate call is made.
    if (oldPassword.length() > 0) {
      ret = certMgr.verifyPassword(mediaId, 14, certDetail
          .getValue(subjectDnIndex), oldPassword);		
      // Any non-zero result is a failure. The field is cleared so the user must retype it. On the
      // third failure, error 10000013 is recorded in errorUtil and the activity finishes.
      if (ret != 0) {
        showToast(errorUtil.lastErrMsg());
        oldPassword = "";
        oldPasswordField.setText("");

        if (++failCount >= 3) {
          errorUtil.setError(10000013);
          finish();
        }
        return;
      }
    } else {
      showToast(getString(R.string.plugin_input_nothing)+"");
      return;
    }

    if (newPassword.length() == 0) {
      showToast(getString(R.string.plugin_input_nothing));
      return;
    }
    int checkNewPassword = XUtil.newCheckPasswordFormat(newPassword);
    // Only results 3, 4 and 5 are rejected, each with its own message; any other value lets the
    // check pass.
    switch (checkNewPassword) {
    case 3:
      showToast(getString(R.string.newpassword_length_error));
      return;
    case 4:
      showToast(getString(R.string.newpassword_syntax_error));
      return;
    case 5:
      showToast(getString(R.string.newpassword_invalid_error));
      return;
    }

    // Exact string comparison, so a difference in case or whitespace counts as a mismatch.
    if (!newPassword.equals(confirmPassword)) {
      showToast(getString(R.string.incorrect_confirm_password));
      return;
    }

    // Uses the subjectDn read at the start, the same value verifyPassword received. On failure the
    // screen stays open with the fields still filled.
    ret = certMgr.changePassword(mediaId, subjectDn, oldPassword, newPassword);
    if (ret == 0) {
      showToast(getString(R.string.xecure_smart_cert_mgr_change_password_success));
      finish();
    } else {
    	showToast(getString(R.string.requested_task_fail));
    }
  }
  
    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted here run on the UI thread.
     */
    public Handler uiHandler = new Handler();
  /**
   * Safe to call from any thread because the toast is posted to uiHandler rather than shown
   * directly.
   */
  public void showToast (final String message) {

    uiHandler.post(new Runnable() {
      public void run() {
        Toast.makeText(PageCertPasswordChange.this, message, Toast.LENGTH_LONG).show();
      }
    });
    
  }
  

}
