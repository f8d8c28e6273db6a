/*
 * Runs a certificate-request password window: it collects a password and its confirmation from two
 * secure keypad fields, checks them, and hands the media ID and password back through a blocker
 * result instead of setResult. onCreate reads the media ID and blocker parameter from the
 * launching intent, wires the OK button and configures both keypad fields. Keypad input arrives
 * either through setXecureKeypadResult (cloned bytes by field index) or through onActivityResult
 * (bytes read from the focused field). Either path leads to doNext, which validates once both
 * arrays are present. finish and onBackPressed zero the held byte arrays.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class RequestCertificateWithXecureKeypad extends Activity
    implements XecureKeypadResultInterface {

  /**
   * These extra keys are used both to read the media ID in onCreate and to write the media ID and
   * password into the result intent.
   */
  public static final String mMediaIDKey = "request_cert_window_mediaid_key";
  public static final String mPasswordKey = "request_cert_window_password_key";

  public static final int mRequestCertificateWindowID = 77000;

  private static final int MEDIA_SDCARD = 0;
  private static final int MEDIA_PKCS11 = 1;

  /**
   * The default is overwritten in onCreate by the intent extra, which falls back to -1; only 101
   * and 1401 make onOKButtonClick validate a password.
   */
  private int mMediaID = 1401;
  private byte[] mPassword = null;
  private byte[] mPasswordConfirm = null;
  private Spinner mSelectStorage;

  private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
  /**
   * Becomes 0 only after onOKButtonClick has posted a result, so doNext zeroes the confirmation
   * only on success.
   */
  private int xecureKeypadComplete = -1;
  private BlockerActivityResult mBlockerParam;
  /**
   * Parallel arrays indexed by field: index 0 is the password field and index 1 the confirmation,
   * matching the cases in setXecureKeypadResult.
   */
  private final int[] xecureKeypadTextIds = new int[] {
      R.id.password_edittext, R.id.password_confirm_edittext
  };
  private final int[] xecureKeypadTextStrings = new int[] {
      R.string.password, R.string.password_confirm
  };
  private final int[] xecureKeypadMaxLength = new int[] {
      150, 150
  };

  /**
   * Checks run in order: empty password, format, confirmation length, then byte-by-byte equality;
   * each failure shows a message on the top view and returns without finishing.
   */
  private void onOKButtonClick(View v) {
    if (mMediaID == 101 || mMediaID == 1401) {
      XTopView vTopView = (XTopView) findViewById(R.id.top_view);

      if (mPassword == null || 0 == mPassword.length) {
        vTopView.setDescription(getString(R.string.plugin_input_nothing));
        return;
      }

      // Any value other than the two error codes counts as a valid format.
      switch (XUtil.checkPasswordFormat(mPassword)) {
        case XUtil.PASSWORD_FORMAT_LENGTH_ERROR:
          vTopView.setDescription(getString(R.string.password_length_error));
          return;

        case XUtil.PASSWORD_FORMAT_SYNTAX_ERROR:
          vTopView.setDescription(getString(R.string.password_syntax_error));
          return;
      }

      // Comparing lengths first keeps the loop index inside both arrays, e.g. "abcd" against "abc"
      // fails here instead of in the loop.
      if (mPasswordConfirm == null ||
          mPasswordConfirm.length == 0 ||
          mPassword.length != mPasswordConfirm.length) {
        vTopView.setDescription(getString(R.string.incorrect_confirm_password));
        return;
      } else {
        for (int i = 0; i < mPassword.length; i++) {
          if (mPassword[i] != mPasswordConfirm[i]) {
            vTopView.setDescription(getString(R.string.incorrect_confirm_password));
            return;
          }
        }
      }
    } else {
      // For any other media ID no password is needed, so the result carries a null password.
      mPassword = null;
    }
    
    xecureKeypadComplete = 0;

    Intent output = new Intent();
    output.putExtra(mMediaIDKey, mMediaID);
    output.putExtra(mPasswordKey, mPassword);

    // The result goes through the blocker parameter set up in onCreate, so onCreate must run
    // before this point.
    mBlockerParam.setBlockerResult(RESULT_OK, output);

    finish();
  }

  /**
   * Hides the storage spinner and gives it a zero size, so it takes no layout space.
   */
  private void setSpinner() {
    mSelectStorage = (Spinner) findViewById(R.id.select_media);
    mSelectStorage.setVisibility(View.INVISIBLE);
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
    mSelectStorage.setLayoutParams(param);
  }

  @Override
  public void doNext() {
    // isResultsNotEmpty is false while either array is still null, so validation waits until both
    // fields have delivered input.
    if (xecureKeypadUtil.isResultsNotEmpty(mPassword, mPasswordConfirm)) {
      onOKButtonClick(null);
    }

    if(xecureKeypadComplete == 0){
      XUtil.resetByteArray(mPasswordConfirm);
    }
    
  }

  @Override
  public void finish() {
    // Every finish path zeroes the confirmation and releases the blocker before the activity
    // closes.
    XUtil.resetByteArray(mPasswordConfirm);

    BlockerActivityUtil.finishBlockerActivity(mBlockerParam);

    super.finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // A keypad request that returns 0 (cancel) or 200000 (index creation failure) is logged and
    // its field data is not read.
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
        // The focused field decides which array receives the bytes; if nothing has focus, the
        // resulting NullPointerException is caught and logged.
        int aId = getCurrentFocus().getId();

        if (aId == R.id.password_edittext) {

          XKEditText inputData = (XKEditText)findViewById(xecureKeypadTextIds[0]);
          int aRealDataLength = inputData.getData().length();
          // An empty field returns early, which keeps the previous value and skips doNext.
          if (aRealDataLength == 0)
            return;

          mPassword = new byte[aRealDataLength];
          mPassword = inputData.getData().getBytes();
        } else if(aId == R.id.password_confirm_edittext){

          XKEditText inputData = (XKEditText)findViewById(xecureKeypadTextIds[1]);
          int aRealDataLength = inputData.getData().length();
          if (aRealDataLength == 0)
            return;

          mPasswordConfirm = new byte[aRealDataLength];
          mPasswordConfirm = inputData.getData().getBytes();
        }
      }catch (NullPointerException nullE){
        Log.d("XecureSmart", "NullPointer Exception");
      }catch (ArrayIndexOutOfBoundsException arrayE){
        Log.d("XecureSmart", "Array is out of Bounds");
      }catch (Exception e){
        Log.d("XecureSmart", "Unknown Exception");
      }
    }
    // doNext also runs after a cancel or an error code, so a pair captured earlier can still be
    // validated.
    doNext();
  }

  @Override
  public void onBackPressed() {
    // Both arrays are zeroed before the default back handling closes the window.
    XUtil.resetByteArray(mPassword,mPasswordConfirm);

    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.request_certificate_window2);

    setSpinner();

    Intent input = getIntent();
    // A missing extra gives -1, which skips password validation in onOKButtonClick.
    mMediaID = input.getIntExtra(mMediaIDKey, -1);

    mBlockerParam = BlockerActivityUtil.getParam(this, input);

    Button vTopRight = (Button) findViewById(R.id.top_right_button);

    vTopRight.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOKButtonClick(v);
      }
    });

    // Both fields are limited to 150 characters; a null keypad-type array selects the QWERTY
    // keypad.
    xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
  }

  @Override
  public void setXecureKeypadResult(int index, byte[] result){
    switch (index) {
    case 0:
      if( result != null )
        mPassword = result.clone();
      break;
    case 1:
      if( result != null )
        mPasswordConfirm = result.clone();
      break;
    }
  }
}
