/*
 * Shows a summary of one certificate, collects its password and VID through the TransKey secure
 * keypad, and checks both against the certificate with CertMgr before returning a result to the
 * caller. onCreate reads the media ID and certificate values from the launching intent and
 * registers the two input fields with TransKeyUtil. The keypad reports each field through
 * setTransKeyResult, keyed by field position, and then calls doNext, which runs the same check as
 * the top-right button. For media 401 the password field is hidden and PKCS11Password is started
 * instead of the CertMgr check. The password and VID byte arrays are wiped after a completed check
 * and on back press.
 */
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
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class XecureSmartVerifyVidWithTransKey extends Activity implements TransKeyResultInterface {

    public static final int mXecureSmartVerifyVidID = 79000;		/** Identifier **/
    public static final String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";	/** 멀티미디어 저장 형태 식별자(SDCARD or Application Data) **/
    /**
     * The extra holds a String array that onCreate wraps in XDetailData: value 0 picks the status
     * icon, values 4 and 6 fill the two sub lines, and value 7 is both the headline and the
     * operation ID passed to CertMgr.
     */
    public static final String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";	/** 인증서 상세 정보 **/


    private int mMediaID;									/** 멀티미디어 ID **/
    private XDetailData mSelectedData;						/** 인증서 상세 정보 **/


    /**
     * Holds a private copy of the keypad bytes for sequence 0; XUtil.resetByteArray wipes it after
     * use.
     */
    private byte[] mPassword = null;		/** 비밀번호 **/
    private byte[] mVid = null;				/** 주민등록번호 (VID) **/
    private String mEncryptedData = null;
    private String mVIDEncryptedData = null;
    private byte[] mRandomValue = new byte[20];
    private XCoreUtil mCoreUtil = new XCoreUtil();			/** SDK 작업에 필요한 XCoreUtil 클래스 **/
    private TransKeyUtil mTransKeyUtil = new TransKeyUtil();	/** TransKey 입력 처리 도구 **/
    /**
     * Stays -1 until onOKButtonClick runs the non-401 CertMgr check and sets it to 0, which tells
     * doNext to wipe the input buffers.
     */
    private int mTransKeyComplete = -1;

    /**
     * These arrays are parallel: position 0 describes the password field and position 1 the VID
     * field, and that position is the sequence number setTransKeyResult later receives.
     */
    private final int[] mTransKeyTextIds = {R.id.password_edittext, R.id.vid_edittext};

    private final int[] mTransKeyTextStrings = { R.string.password, R.string.resident_registration_number};
    /**
     * Caps the password at 1024 characters and the VID at 13.
     */
    private final int mTransKeyMaxLength[] = { 1024, 13};
    private final int[] mTransKeyTextKeypadTypes = { 5, 4 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crypto_xecure_smart_verify_vid);

        // A missing extra yields -1, which is not 401, so the password path is then required.
        mMediaID = getIntent ().getIntExtra (mMediaIDKey, -1);
        mSelectedData = new XDetailData (getIntent ().getStringArrayExtra (mSelectedCertDataKey), 0);

        // For media 401 no password is typed here; PKCS11Password asks for it after the VID is
        // entered.
        if (mMediaID == 401) {
            findViewById(R.id.password_input_view).setVisibility(View.GONE);
        }

		/*
		 *  발급받은 인증서에 대한 기본적인 부분(인증서의 유효기간, 발급자 등)을 표시한다.
		 */
        ImageView icon = (ImageView)findViewById (R.id.icon);

        TextView main_msg = (TextView)findViewById (R.id.main_msg);
        TextView sub_msg1 = (TextView)findViewById (R.id.sub_msg1);
        TextView sub_msg2 = (TextView)findViewById (R.id.sub_msg2);

        // Status "0", "1" and "2" select the normal, update and revoke icons; any other value
        // leaves the layout's default image.
        if ("0".equals (mSelectedData.getValue (0)))
            icon.setImageResource (R.drawable.cert_state_normal);
        else if ("1".equals (mSelectedData.getValue (0)))
            icon.setImageResource (R.drawable.cert_state_update);
        else if ("2".equals (mSelectedData.getValue (0)))
            icon.setImageResource (R.drawable.cert_state_revoke);

        main_msg.setText (mSelectedData.getValue (7));
        sub_msg1.setText (mSelectedData.getKeyText (4) + " : " + mSelectedData.getValue (4));
        sub_msg2.setText (mSelectedData.getKeyText (6) + " : " + mSelectedData.getValue (6));

        Button button = (Button)findViewById (R.id.top_right_button);
        button.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                onOKButtonClick (v);
            }
        });

		/*
		 *  TransKey 보안을 적용한다.
		 */
        mTransKeyUtil.setMTransKey (this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
    }

    /**
     * Validates in order: password (skipped for media 401), then VID, then hands off. A failure
     * shows a message in the top view and returns without finishing, so the user can retry.
     */
    private void onOKButtonClick (View view) {
        CertMgr certMgr = CertMgr.getInstance ();
        XTopView topView = (XTopView)findViewById (R.id.top_view);
        TextView passwordEdit = (TextView)findViewById (R.id.password_edittext);
        String operationID = mSelectedData.getValue (7);
        int rv = 0;

        // Clears the previous error so lastErrMsg reports only the verifyPassword failure below.
        mCoreUtil.resetError();

        if (mMediaID != 401) {
            if (this.mPassword == null || this.mPassword.length == 0) {
                topView.setDescription (getString (R.string.plugin_input_nothing));
                return;
            }
            // Zero means the password matched; any other value shows XCoreUtil's last error and
            // clears the password field.
            rv = certMgr.verifyPassword (mMediaID, 14, operationID, this.mPassword);

            if (rv != 0) {
                topView.setDescription (mCoreUtil.lastErrMsg ());
                passwordEdit.setText ("");
                return;
            }
        }

        // Checked after the password, so a wrong password is reported before a missing VID.
        if (this.mVid == null || this.mVid.length == 0) {
            topView.setDescription (getString (R.string.xecure_smart_cert_mgr_copy_wrong_vid));
            return;
        }

		/*
		 *  Verify VID 연산을 수행한다.
		 */
        if (mMediaID == 401) {
            // The outcome of this path does not come back here: onActivityResult forwards it to
            // TransKeyUtil.
            Intent intent = new Intent (this, PKCS11Password.class);

            startActivityForResult (intent, PKCS11Password.mPKCS11PasswordID);
        } else {
            // Set before the check so doNext wipes the password and VID after this call returns,
            // whether the check passed or failed.
            mTransKeyComplete = 0;

            Intent intent = new Intent (this, XecureSmartCertMgrUser.class);

            // Zero from verifyCertOwner means ownership is confirmed: the caller gets RESULT_OK
            // with result key 0; otherwise it gets result code 2 with no extra.
            if (certMgr.verifyCertOwner (mMediaID, 14, operationID, this.mPassword, this.mVid) == 0) {
                intent.putExtra ("xecure_smart_cert_mgr_result_key", 0);

                setResult (RESULT_OK, intent);
                XecureSmartVerifyVidWithTransKey.this.finish();
            } else {
                setResult (2, intent);
            }
            XecureSmartVerifyVidWithTransKey.this.finish ();
        }
    }

    @Override
    public void setTransKeyResult(int sequence, byte[] data) {
        // Sequence 0 is the password field and 1 the VID field; a null array is ignored, so an
        // earlier value stays in place. clone keeps later changes to the keypad's array out of the
        // stored copy.
        switch(sequence) {
            case 0:
                if(data == null) {
                    return;
                }
                this.mPassword = data.clone();
                break;
            case 1:
                if(data == null) {
                    return;
                }
                this.mVid = data.clone();
                break;
        }
    }

    @Override
    public void setTransKeyResult (int sequence, String data) {
        // Stores the string result per field, with the same sequence numbers and null rule as the
        // byte variant.
        switch(sequence) {
            case 0:
                if(data == null) {
                    return;
                }
                this.mEncryptedData = data;
                break;
            case 1:
                if(data == null) {
                    return;
                }
                this.mVIDEncryptedData = data;
                break;
        }
    }


    @Override
    public void doNext() {
        // Submits when both the password and the VID have been entered; media 401 needs only the VID.
        if(mTransKeyUtil.isResultsNotEmpty(this.mPassword, this.mVid)
                || (mMediaID == 401 && this.mVid != null && this.mVid.length > 0)) {
            onOKButtonClick (null);
        }
        // Only the non-401 path sets this flag, so on media 401 the entered VID is kept while
        // PKCS11Password runs.
        if(mTransKeyComplete==0) {
            XUtil.resetByteArray(this.mPassword,this.mVid,this.mRandomValue);
        }
    }


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Every result, including PKCS11Password's, is passed to TransKeyUtil together with the
        // field IDs.
        mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data,mTransKeyTextIds);

    }

    @Override
    public void onBackPressed() {
        // Wipes the password, VID and random buffer before the activity leaves.
        XUtil.resetByteArray(this.mPassword,this.mVid,this.mRandomValue);
        super.onBackPressed();
    }


}
