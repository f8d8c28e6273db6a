/*
 * Runs a certificate-password window: it shows the selected certificate and verifies the entered
 * password through CertMgr before returning it. onCreate reads the media ID, the password type
 * (which picks the title) and the certificate data, then configures the single keypad field. The
 * confirm button calls doNext, which runs onOKButtonClick once a password is held and then zeroes
 * mPassword. A correct password is returned with RESULT_OK. Wrong passwords are counted across
 * attempts, and the third ends the window with RESULT_PASSWD_FAIL.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.security.DebugLog;

import com.ms.android.AlertDialogHelper;
import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class SignCertPasswordWindowWithXecureKeypad extends MActivity
implements XecureKeypadResultInterface, View.OnClickListener {
  public static final String mMediaIDKey = "sign_cert_password_media_id_key";
  public static final String mOldPasswordKey = "old_cert_password_password_key";
  public static final String mPasswordKey = "sign_cert_password_password_key";
  public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
  public static final String mCertPasswordTypeKey = "cert_password_type";
  public static final int mSignCertPasswordWindowID = 70510;
  
  /**
   * This result code reaches the caller after three wrong passwords.
   */
  public static final int RESULT_PASSWD_FAIL = 2;
  /**
   * The count goes up only in the failure alert's button handler, so an attempt counts once the
   * user dismisses the alert.
   */
  private int mPasswordTryCount; //시도횟수
  
  private int mMediaID;
  private int mCertPasswordType;
  private byte[] mPassword = null;
  private XDetailData mSelectedData;
  private XCoreUtil mCoreUtil = new XCoreUtil();
  
  private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
  private final int[] xecureKeypadTextIds = new int[] {
      R.id.password_edittext
  };
  private final int[] xecureKeypadTextStrings = new int[] {
      R.string.password
  };
  private final int[] xecureKeypadMaxLength = new int[] {
      150
  };
  
  private void onOKButtonClick(View v) {
    CertMgr aCertMgr = CertMgr.getInstance();
    final EditText aPasswordEditText = (EditText)findViewById(R.id.password_edittext);

    mCoreUtil.resetError();

    // With no password, only an alert is shown and the try count is left unchanged.
    if (mPassword == null || 0 == mPassword.length) {
      new AlertDialogHelper(SignCertPasswordWindowWithXecureKeypad.this).showAlertResource(R.string.plugin_input_nothing);
      
      return;
    }
    DebugLog.log("001. mMediaID ===== " + mMediaID);
    // Value 2 of the certificate data is the entry onCreate shows as the subject name, and it is
    // also what verifyPassword receives.
    DebugLog.log("001. mSelectedData.getValue() ===== " + mSelectedData.getValue(2));
    
    // Any nonzero return from verifyPassword counts as a wrong password.
    if (0 != aCertMgr.verifyPassword(mMediaID, 14,
        mSelectedData.getValue(2), mPassword)) {
      AlertDialogHelper alert = new AlertDialogHelper(this);
      alert.showAlertWithListener("인증서 암호가 올바르지 않습니다.", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Clearing both the held bytes and the field means the next attempt starts empty.
          mPassword = null;
          aPasswordEditText.setText("");
          Log.d("emkim", "Password Fail!!!");
          mPasswordTryCount++;
          // For example, the first and second failures leave the window open, and the third brings
          // the count to 3, sets the failure code and closes the window.
          if(mPasswordTryCount >= 3){
            setResult(RESULT_PASSWD_FAIL);
            Log.d("emkim", "XXXXXXXXXXXXXXXXXXXXXXXXXXX");
            finish();
          }
        }
      });
    } else {
      DebugLog.log("mPasswordKey ===> " + mPasswordKey);
      DebugLog.log("mPassword ===> " + mPassword.toString());
      Intent aIntent = new Intent();
      // The password bytes travel to the caller in the result intent under mPasswordKey.
      aIntent.putExtra(mPasswordKey, mPassword);

      setResult(RESULT_OK, aIntent);
      finish();
    }
  }

  @Override
  public void doNext() {
    // onOKButtonClick runs only when a password is held, but mPassword is zeroed afterwards in
    // either case.
    if(xecureKeypadUtil.isResultsNotEmpty(mPassword)){
      onOKButtonClick(null);
    }

    XUtil.resetByteArray(mPassword);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode == XKConstants.XKKeypadRequestCode &&
        resultCode == 0){
      if(data != null){
        Log.d("Error", "");
      }
    }else if(requestCode == XKConstants.XKKeypadRequestCode &&
        resultCode == XKConstants.XKKeypadResultIndexError){
      Log.d("Error", "인덱스 생성에 실패하였습니다.");
    }else{
      try {
        // The focused field decides whether the bytes are read; if nothing has focus, the
        // resulting NullPointerException is caught and logged.
        int aId = getCurrentFocus().getId();

        if (aId == R.id.password_edittext) {
          XKEditText inputData = (XKEditText)findViewById(xecureKeypadTextIds[0]);
          int aRealDataLength = inputData.getData().length();
          if (aRealDataLength == 0)
            return;

          mPassword = new byte[aRealDataLength];
          mPassword = inputData.getData().getBytes();
          // This routes the bytes through setXecureKeypadResult, which stores a clone. This path
          // does not call doNext, so verification waits for the confirm button.
          setXecureKeypadResult(0, mPassword);
        }
      }catch (NullPointerException nullE){
        Log.d("XecureSmart", "NullPointer Exception");
      }catch (ArrayIndexOutOfBoundsException arrayE){
        Log.d("XecureSmart", "Array is out of Bounds");
      }catch (Exception e){
        Log.d("XecureSmart", "Unknown Exception");
      }
    }
  }

  @Override
  public void onBackPressed() {
    XUtil.resetByteArray(mPassword);
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // MActivity's own click handling runs before the button checks below.
    super.onClick(view);

    int aId = view.getId();
    // The confirm button verifies the password; the left button closes the window without setting
    // a result.
    if (aId == R.id.btn_cert_confirm) {
      doNext();
    } else if (aId == R.id.btn_left) {
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.page_cert_login_step2);
    
    setLoginButtonBlock(true);
    mPasswordTryCount = 0; //시도횟수 초기화
    
    Intent aIntent = getIntent();
    mMediaID = aIntent.getIntExtra(mMediaIDKey, -1);
    mCertPasswordType = aIntent.getIntExtra(mCertPasswordTypeKey, -1);
    // Password type 1000 and 1001 select the login and registration titles; any other value,
    // including a missing extra (-1), selects the authentication title.
    if (mCertPasswordType == 1000) {
      ((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_certlogin);
    } else if (mCertPasswordType == 1001) {
      ((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_certRegist);
    } else {
      ((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_certAuth);
    }
    
    mSelectedData = new XDetailData(
        aIntent.getStringArrayExtra(mSelectedCertDataKey),
        3 );

    ImageView aCertIcon = (ImageView)findViewById(R.id.icon);
    TextView aSubject   = (TextView)findViewById(R.id.subject_delete);
    TextView aIssuer    = (TextView)findViewById(R.id.issuer_delete);
    TextView aValidDate = (TextView)findViewById(R.id.valid_date_delete);

    // Values 2, 3 and 4 of the certificate data fill the subject (reduced to its CN), the issuer
    // and the validity date.
    aSubject.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
    aIssuer.setText(mSelectedData.getValue(3));
    aValidDate.setText(mSelectedData.getValue(4));

    xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
  }

  @Override
  public void setXecureKeypadResult(int index, byte[] result){
    switch (index) {
    case 0:
      if( result != null )
        mPassword = result.clone();
      break;
    }
  }
}
