/*
 * Lets the user change a certificate's password by entering the old password and the new one
 * twice, checks each input in order, and returns the outcome to the caller through setResult.
 * onCreate reads the medium id, call mode and the certificate's string array from the launching
 * Intent. It also chooses which array indexes supply the subject line and two further labelled
 * fields, which onOKButtonClick then uses. In the default mode CertMgr.changePassword performs the
 * change; in "call_mode_renew" mode the passwords are only validated and handed back as bytes.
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
import com.nortevia.xecure.util.XUtil;

public class XecureSmartChangePassword extends Activity
{
    public static final int mXecureSmartChangePasswordID    = 78000;
    public static final String mSelectedCertDataKey         = "xecure_smart_changepw_data_key";
    public static final String mMediaIDKey                  = "xecure_smart_changepw_media_id_key";
    public static final String mOldPasswordKey              = "old_cert_password_password_key";
    public static final String mNewPasswordKey              = "sign_cert_password_password_key";
    public static final String mNewEncryptedDataKey         = "sign_cert_password_new_encrypted_data_key";
    public static final String mEncryptedDataKey            = "sign_cert_password_encrypted_data_key";
    public static final String mRandomValueKey              = "sign_cert_password_random_value_key";

    /**
     * RESULT_FIRST_USER is 1, so this code is 2; XecureSmartCertMgrUser treats it as a failed
     * task.
     */
    public static final int RESULT_PASSWD_FAIL              = Activity.RESULT_FIRST_USER + 1;

    private XDetailData mSelectedData;
    private String mOldPassword;
    private String mNewPassword;
    private String mNewPasswordConfirm;
    private int mMediaID;
    /**
     * Counts wrong old-password attempts for this activity instance; it is never reset, so earlier
     * failures still count after a later correct entry.
     */
    private int mPasswordTryCount       = 0;
    private XCoreUtil mCoreUtil         = new XCoreUtil();
    /**
     * The detail-data type and the three field indexes default to 0 and 7/4/6. Renew mode switches
     * them to 3 and 2/3/4 before mSelectedData is built.
     */
    private int mDetailDataType         = 0;
    private String mCallMode;
    private int mDetailDataCertSubjectKey   = 7;
    private int mDetailDataCertIssuerKey    = 4;
    private int mDetailDataCertToKey        = 6;
    

    /**
     * Validation stops at the first problem and shows its message in the top view. The order is:
     * empty old password, wrong old password, empty new password, format errors, mismatched
     * confirmation. A result is returned only after all checks pass.
     */
    private void onOKButtonClick(View v)
    {
        CertMgr cm = CertMgr.getInstance();
        XTopView topView = (XTopView) findViewById(R.id.top_view);
        TextView passwordEdittext = (TextView) findViewById(R.id.password_edittext);
        TextView newPasswordEdittext = (TextView) findViewById(R.id.new_password_edittext);
        TextView newPasswordConfirmEdittext = (TextView) findViewById(R.id.new_password_confirm_edittext);
        String certName = mSelectedData.getValue(mDetailDataCertSubjectKey);

        mOldPassword = passwordEdittext.getText().toString();
        mNewPassword = newPasswordEdittext.getText().toString();
        mNewPasswordConfirm = newPasswordConfirmEdittext.getText().toString();

        // The error state is reset before each attempt; lastErrMsg is what the top view shows when
        // verification fails.
        mCoreUtil.resetError();

        if(0 < mOldPassword.length())
        {
            // Any nonzero return means failure; the old-password field is cleared so the next try
            // starts empty.
            int ret = cm.verifyPassword(mMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey), mOldPassword);
            
            if(0 != ret)
            {
                topView.setDescription(mCoreUtil.lastErrMsg());
                mOldPassword = "";
                passwordEdittext.setText("");
                mPasswordTryCount++;

                // Example: the first two wrong entries only show the error; the third raises the
                // count to 3, returns RESULT_PASSWD_FAIL and closes the screen.
                if(3 <= mPasswordTryCount)
                {
                    // 비밀번호 틀림 카운트가 3회이상이 되었으므로 종료한다.
                    setResult(RESULT_PASSWD_FAIL);
                    finish();
                }

                return;
            }
            
            if(mNewPassword.length() == 0)
            {
                topView.setDescription(getString(R.string.plugin_input_nothing));
                return;
            }

            // Renew mode applies the newer format check with three rejected results; the default
            // mode checks only length and syntax. Any result not matched here passes.
            if(mCallMode != null && mCallMode.equals("call_mode_renew"))
            {
                int result = XUtil.newCheckPasswordFormat(mNewPassword);
                
                if(result == XUtil.NEWPASSWORD_FORMAT_LENGTH_ERROR)
                {
                    topView.setDescription(getString(R.string.newpassword_length_error));
                    return;
                }
                else if(result == XUtil.NEWPASSWORD_FORMAT_SYNTAX_ERROR)
                {
                    topView.setDescription(getString(R.string.newpassword_syntax_error));
                    return;
                }                
                else if(result == XUtil.NEWPASSWORD_FORMAT_INVALID_ERROR)
                {
                    topView.setDescription(getString(R.string.newpassword_invalid_error));
                    return;
                }
            }
            else
            {
                int result = XUtil.checkPasswordFormat(mNewPassword);            

                if(result == XUtil.PASSWORD_FORMAT_LENGTH_ERROR)
                {
                    topView.setDescription(getString(R.string.password_length_error));
                    return;
                }
                else if(result == XUtil.PASSWORD_FORMAT_SYNTAX_ERROR)
                {
                    topView.setDescription(getString(R.string.password_syntax_error));
                    return;
                }
            }

            // Compared with equals, so case and whitespace must match exactly.
            if(!mNewPassword.equals(mNewPasswordConfirm))
            {
                topView.setDescription(getString(R.string.incorrect_confirm_password));
                return;
            }

            // Renew mode changes nothing here; it returns both passwords as byte arrays in the
            // platform default charset for the caller to use.
            if(mCallMode != null && mCallMode.equals("call_mode_renew"))
            {
                Intent intent = new Intent();
                
                intent.putExtra(mOldPasswordKey, mOldPassword.getBytes());
                intent.putExtra(mNewPasswordKey, mNewPassword.getBytes());

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else
            {
                // This Intent only carries extras back to the caller; XecureSmartCertMgrUser reads
                // result key 1 as a successful password change and reloads its list.
                Intent intent = new Intent(this, XecureSmartCertMgrUser.class);

                if(cm.changePassword(mMediaID, certName, mOldPassword, mNewPassword) == 0)
                {
                    intent.putExtra(XecureSmartCertMgrUser.mOperationResultKey, 1);
                    intent.putExtra(mNewPasswordKey, mNewPassword);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                else
                {
                    // A nonzero changePassword result returns RESULT_PASSWD_FAIL; in either case
                    // the screen closes.
                    setResult(RESULT_PASSWD_FAIL, intent);
                }
                
                finish();
            }
        }
        else
        {
            topView.setDescription(getString(R.string.plugin_input_nothing));
        }
    }

    /**
     * The extras must be read before mSelectedData is built, because the call mode decides its
     * type and the field indexes used below.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_change_password);

        // A missing medium id becomes -1 and is passed unchanged to CertMgr.
        mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
        mCallMode = getIntent().getStringExtra("call_mode_key");

        if(mCallMode != null && mCallMode.equals("call_mode_renew"))
        {
            XTopView topView = (XTopView) findViewById(R.id.top_view);
            
            topView.setSubject(getString(R.string.renew_certificate_window_title));
            topView.setDescription(getString(R.string.renew_certificate_window_desc));
            
            mDetailDataType = 3;
            mDetailDataCertSubjectKey = 2;
            mDetailDataCertIssuerKey = 3;
            mDetailDataCertToKey = 4;

            ((TextView)findViewById(R.id.new_password_check_alert_textview)).setVisibility(View.VISIBLE);
        }
        
        mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);

        ImageView icon = (ImageView) findViewById(R.id.icon);
        TextView mainMsg = (TextView) findViewById(R.id.main_msg);
        TextView subMsg1 = (TextView) findViewById(R.id.sub_msg1);
        TextView subMsg2 = (TextView) findViewById(R.id.sub_msg2);

        // Field 0 holds the state as "0", "1" or "2", which selects the normal, update or revoke
        // icon; any other value leaves the layout's default image.
        if("0".equals(mSelectedData.getValue(0)))
        {
            icon.setImageResource(R.drawable.cert_state_normal);
        }
        else if("1".equals(mSelectedData.getValue(0)))
        {
            icon.setImageResource(R.drawable.cert_state_update);
        }
        else if("2".equals(mSelectedData.getValue(0)))
        {
            icon.setImageResource(R.drawable.cert_state_revoke);
        }
        
        mainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
        // Each sub line pairs a field's key text with its value, using the mode-dependent indexes.
        subMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
        subMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));

        // The top-right button acts as the OK button.
        Button okButton = (Button) findViewById(R.id.top_right_button);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onOKButtonClick(v);
            }
        });
    }
}
