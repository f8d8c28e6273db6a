/*
 * Confirms the password of one chosen certificate, exports its raw key material and hands it to
 * XecureExportCertificateActivity. onCreate reads the media id and certificate values sent by the
 * list screen, fills the subject, issuer and validity labels, and sets up the keypad. Keypad input
 * comes back through onActivityResult, which stores the typed bytes in password via
 * setXecureKeypadResult. The confirm button runs doNext, which calls onOKButtonClick only when
 * password is non-empty and then resets it. onOKButtonClick verifies the password, exports the raw
 * certificate and key, starts the export screen and finishes. Each dismissed wrong-password alert
 * adds to failCount, and the third one finishes the activity.
 */
package com.mw.Android_KidsLove2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ms.android.AlertDialogHelper;
import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.xkeypad.XecureKeypadResultInterface;
import com.nortevia.xecure.ui.xkeypad.XecureKeypadUtil;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureExportCertPasswordConfirm extends MActivity implements XecureKeypadResultInterface, View.OnClickListener {

    /**
     * Holds the keypad bytes between input and confirmation; doNext, onBackPressed and a dismissed
     * wrong-password alert all clear or drop it.
     */
    private byte[] password = null;
    private int mediaId;
    private XDetailData selectedCert;

    private XCoreUtil coreUtil = new XCoreUtil();
    private XecureKeypadUtil keypadUtil = new XecureKeypadUtil();

    /**
     * Wrong-password alerts dismissed so far; onCreate resets it to 0.
     */
    private int failCount;

    /**
     * These three arrays run in parallel, so index 0 is the password field with its hint and a
     * 150-character limit, matching identifier 0 in setXecureKeypadResult.
     */
    private final int[] edittextIds = new int[] {
            R.id.password_edittext
    };

    private final int[] hintIds = new int[]{ R.string.password };

    private final int[] maxLengths = new int[] { 150 };

    /**
     * Filled only after exportRawCert returns 0, then sent on as intent extras.
     */
    private byte[] certDer = null;
    private byte[] keyDer = null;
    private byte[] kmCertDer = null;
    private byte[] kmKeyDer = null;

    private void onOKButtonClick(View unused) {
        Log.d("DEV", "onOKButtonClick");

        CertMgr certMgr = CertMgr.getInstance();

        final EditText passwordEdit = (EditText)findViewById(R.id.password_edittext);

        coreUtil.resetError();

        // An empty password shows an alert and never reaches verifyPassword.
        if( password == null || password.length == 0 ) {
            new AlertDialogHelper(this).showAlertResource(R.string.plugin_input_nothing);
        }
        else {

            Log.d("DEV", "001. mMediaID ===== " + mediaId);
            Log.d("DEV", "001. mSelectedData.getValue() ===== " + selectedCert.getValue(2));

            // Value 2 of the selected row identifies the certificate both here and in
            // exportRawCert; any non-zero return counts as failure.
            int nResult = certMgr.verifyPassword(mediaId, 14, selectedCert.getValue(2), password);

            if(nResult != 0 ) {

                // The failure handling sits in the dismiss listener, so the count rises only when
                // the user closes the alert.
                new AlertDialogHelper(this).showAlertWithListener(
                        "인증서 암호가 올바르지 않습니다.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                password = null;

                                passwordEdit.setText("");
                                Log.d("DEV", "Passwword Fail!!!");
                                failCount++;

                                // For example, the third dismissal raises failCount from 2 to 3
                                // and closes the screen.
                                if(failCount >= 3) {

                                    finish();
                                }

                            }
                        }
                );
            } else {

                // A zero return makes the four export getters valid for this certificate.
                if (certMgr.exportRawCert(mediaId, selectedCert.getValue(2)) == 0) {

                    certDer = certMgr.getExportRawSignCert();
                    keyDer = certMgr.getExportRawSignKey();
                    kmCertDer = certMgr.getExportRawKmCert();
                    kmKeyDer = certMgr.getExportRawKmKey();

                } else {
                    new AlertDialogHelper(this).showAlertWithListener(
                            "인증서 내보내기에 실패하였습니다.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    );
                    // Returning keeps this screen open with the password intact so the user can
                    // retry.
                    return;
                }

                Log.d("DEV", "xecureExportCertPasswordConfirm mCertificateDER : " + certDer);
                 Log.d("DEV", "xecureExportCertPasswordConfirm mKeyDER : " + keyDer);
                 Log.d("DEV", "xecureExportCertPasswordConfirm mKMCertificateDER : " + kmCertDer);
                 Log.d("DEV", "xecureExportCertPasswordConfirm mKMKeyDER : " + kmKeyDer);
                 Log.d("DEV", "xecureExportCertPasswordConfirm mPassword : " + password);






                Intent nIntent = new Intent(this, XecureExportCertificateActivity.class);

                nIntent.putExtra("mCertificateDER", certDer);
                nIntent.putExtra("mKeyDER", keyDer);
                nIntent.putExtra("mKMCertificateDER", kmCertDer);
                nIntent.putExtra("mKMKeyDER", kmKeyDer);
                // The password travels as a String built with the platform default charset.
                nIntent.putExtra("mPassword", new String(password));



                startActivity(nIntent);


                // Finishing means back from the export screen returns past this one.
                finish();

            }

        }

    }


    @Override
    public void doNext() {
        Log.d("DEV", "doNext mPassword : " + password);
        // The confirm step runs only when the keypad has produced bytes.
        if ( keypadUtil.isResultsNotEmpty(new byte[][]{password}) ) {
            onOKButtonClick(null);
        }
        // The reset runs after onOKButtonClick has already copied the password into the intent,
        // and also when the check failed.
        XUtil.resetByteArray(new byte[][]{password});
    }

    /**
     * 키패드 입력 결과를 처리한다
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled keypad or an index error is only logged; password keeps its previous value.
        if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == RESULT_CANCELED) {

            if (data != null) {
                Log.d("Error", "");
            }
        } else if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadResultIndexError) {
            Log.d("Error", "인덱스 생성에 실패하였습니다.");
        } else {

            try {

                // If nothing has focus, the NullPointerException is caught below and only logged.
                View v = getCurrentFocus();

                if( v.getId() == R.id.password_edittext ){
                    XKEditText keypadEdittext = (XKEditText) findViewById(edittextIds[0]);
                    int pwLength = keypadEdittext.getData().length();
                    // An empty entry returns early and leaves password unchanged.
                    if( pwLength == 0 ) return;

                    password = new byte[pwLength];
                    // The bytes from getBytes are passed through setXecureKeypadResult, which
                    // stores a clone of them in password.
                    setXecureKeypadResult(0, password = keypadEdittext.getData().getBytes());

                }

            }
            catch (NullPointerException e) { 
        		Log.d("XecureSmart", "NullPointer Exception");
            }
            catch (ArrayIndexOutOfBoundsException e) { 
        		Log.d("XecureSmart", "Array is out of Bounds");
            }
            catch (Exception e) { 
        		Log.d("XecureSmart", "Unknown Exception");
            } 
        }
    }

    @Override
    public void onBackPressed() {

        // The password is reset before the default back handling closes the screen.
        XUtil.resetByteArray(new byte[][]{password});
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        if( id == R.id.btn_cert_confirm ) {
            doNext();
        } else if( id == R.id.btn_left ) {
            finish();
        }
    }

    /**
     * Activity 가 생성될 때
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_cert_confirm);
        failCount = 0;
        Intent intent = getIntent();
        // Without the extra the id is -1, and verification and export then run against that id.
        mediaId = intent.getIntExtra("sign_cert_password_media_id_key", -1);
        
        ((TextView) this.findViewById(R.id.text_title)).setText(R.string.talkback_certAuth);

        // Rebuilt with 3, the same count the list screen used when parsing, so values 2 to 4 line
        // up with the row that was tapped.
        selectedCert = new XDetailData(intent.getStringArrayExtra("sign_cert_password_selected_cert_data_key"), 3);


        TextView mSubjectTitle = (TextView) findViewById(R.id.subject_delete);
        TextView mIssuerTitle = (TextView) findViewById(R.id.issuer_delete);
        TextView mValidDateTitle = (TextView) findViewById(R.id.valid_date_delete);

        // Value 2 is a distinguished name, reduced here to its CN; values 3 and 4 are shown
        // unchanged as issuer and validity.
        mSubjectTitle.setText(XUtil.getCNFromRDN(selectedCert.getValue(2)));
        mIssuerTitle.setText(selectedCert.getValue(3));
        mValidDateTitle.setText(selectedCert.getValue(4));

        // 여기서 키패트 실행 화면설정등을 한다.
        keypadUtil.setXecureKeypad(this, edittextIds, hintIds, maxLengths, null);
    }

    // keypad
    @Override
    public void setXecureKeypadResult(int identifier, byte[] data) {
        // Only identifier 0 is accepted and null is ignored; the clone keeps password independent
        // of the caller's array.
        if( identifier == 0 && data !=null) {
            password = data.clone();
        }
    }
}
