/*
 * Configures secure keypad edit fields and routes keypad results back to the hosting activity.
 * setXecureKeypad prepares each field: masked, no system input type, a keypad type, a subtitle and
 * an optional length limit. xecureKeypadActivityResult maps a request code to a field index and
 * reads that field's data into mPassword. It then calls the activity's setXecureKeypadResult and
 * doNext, and finally zeroes its own copy. The activity must implement
 * XecureKeypadResultInterface. The web variant reports success to a WebView by calling a
 * JavaScript function.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.webkit.WebView;

import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureKeypadUtil {
  
  public static final String XKSLocalWebViewResultKey = "LocalWebViewResultKey";
  public static final int XKSLocalWebViewRequestCode = 70010;
  
  private byte[] mPassword = null;
  private String mDummyData = null;
  private int mRealDataLength = 0;

  /**
   * Base for keypad request codes; the field index is the offset from it, e.g. 70001 gives index
   * 1.
   */
  private final static int xecureKeypadID = 70000;

  /**
   * Returning null accepts input unchanged, so this filter lets every edit through.
   */
  private InputFilter[] mInputFilter = 
    new InputFilter[]
    {
        new InputFilter() {
          @Override
          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          //필터 사용 X
            return null;
          }
        }
    };
  
  /**
   * A typed character is replaced by "", and a deletion (empty source) is replaced by the span it
   * would remove, so the field can no longer be changed.
   */
  private InputFilter[] mNullInputFilter = 
    new InputFilter[]
    {
        new InputFilter() {
          @Override
          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.length() < 1)
              return dest.subSequence(dstart, dend);
            return "";
          }
        }
    };

  /**
   * Zeroes the helper's own copy and then drops the reference.
   */
  public void resetPlainData(){
    if( mPassword != null ){
      for( int i=0; i < mPassword.length; i++ ){
        mPassword[i] = (byte)(0x00);
      }
    }
    mPassword =  null;
  }
  
  public void setXecureKeypad(Activity activity, int[] inputs, int[] inputHints){
    setXecureKeypad(activity, inputs, inputHints, null, null);
  }
  
  public void setXecureKeypad(Activity activity, int[] inputs, int[] inputHints,
      int[] maxLens, int[] keypadTypes){
    int inputLen = inputs.length;
    for(int i = 0; i < inputLen; ++i) {
      XKEditText editText =
          (XKEditText)activity.findViewById(inputs[i]);
      String inputHint = activity.getString(inputHints[i]);
      // Without limits the value is -1, which startXecureKeypadActivity skips; without keypad
      // types the QWERTY keypad is used.
      int maxLen = maxLens != null ? maxLens[i] : -1;
      int keypadType = keypadTypes != null ? keypadTypes[i] : XKEditText.XK_KEYPAD_TYPE_QWERTY;

      // Input type 0 keeps the system keyboard off the field, and the transformation masks what it
      // shows.
      editText.setInputType(0);
      editText.setTransformationMethod(new PasswordTransformationMethod());

      startXecureKeypadActivity(editText, inputHint, i, maxLen, -1, keypadType, null);
    }
  }

  /**
   * Zeroes the caller's array in place but leaves the caller's reference set.
   */
  public void resetPlainData(byte[] data){
    if( data != null ){
      for( int i=0; i < data.length; i++ ){
        data[i] = (byte)(0x00);
      }
    }
  }
  
  /**
   * A null argument makes the result false; with no arguments the result is true.
   */
  public boolean isResultsNotEmpty(byte[]... check){

    for(int i=0; i < check.length; i++){
      if( check[i] == null ||  "".equals(check[i])){
        return false;
      }
    }

    return true;
  }
  
  /**
   * Only the view type, keypad type, subtitle and, when positive, the maximum length are applied
   * to the field.
   */
  public void startXecureKeypadActivity(XKEditText editText, String subTitle, int index, int maxLen, int aId, int curKeypadType, String keypadText) {
    editText.setXKViewType(1);
    editText.setXKKeypadType(curKeypadType);
    editText.setSubTitle(subTitle);
    if ( maxLen > 0 ) {
      editText.setXKKeypadMaxLength(maxLen);
    }
  }
  
  public void startXecureKeypadActivityForWeb(XKEditText editText, String subTitle, int curKeypadType, int aId, int maxLen, String keypadText) {
    startXecureKeypadActivity(editText, subTitle, 0, maxLen, aId, curKeypadType, keypadText);
  }
  
  public void xecureKeypadActivityResult(Activity activity, int requestCode, int resultCode, Intent data,  int[] viewIds){
    // Request codes below the base belong to other requests and are ignored.
    if( requestCode < xecureKeypadID )
      return;

    int aIndex = (requestCode - xecureKeypadID);
    if (aIndex < 0)
      aIndex = 0;

    if(resultCode == 0){
      if(data != null){
        Log.d("Error", "");
      }
    }else if(resultCode == XKConstants.XKKeypadResultIndexError){
      Log.d("Error", "인덱스 생성에 실패하였습니다.");
    }else{
      try {
        Log.d("XecureKeypad", "aIndex ==== " + aIndex);
        // A view ID of -1 marks an index with no field to read.
        if (viewIds[aIndex] != -1) {
          XKEditText inputData = (XKEditText)activity.findViewById(viewIds[aIndex]);
          mRealDataLength = inputData.getData().length();
          // The early return skips the callbacks below, so the activity is not notified about an
          // empty field.
          if (mRealDataLength == 0)
            return;

          mPassword = new byte[mRealDataLength];
          mPassword = inputData.getData().getBytes();        
          
          inputData.setFilters(mInputFilter);
          // The second call replaces the first filter array, so the field is left read-only after
          // its data is read.
          inputData.setFilters(mNullInputFilter);
        }  
      }catch (NullPointerException nullE){
        Log.d("XecureSmart", "NullPointer Exception");
      }catch (ArrayIndexOutOfBoundsException arrayE){
        Log.d("XecureSmart", "Array is out of Bounds");
      }catch (Exception e){
        Log.d("XecureSmart", "Unknown Exception");
      }
    }
    
    // The cast fails if the activity does not implement the interface; the callbacks also run
    // after a cancel or an error code, passing whatever mPassword currently holds.
    XecureKeypadResultInterface aInterface = (XecureKeypadResultInterface)activity;
    aInterface.setXecureKeypadResult(aIndex, mPassword);
    aInterface.doNext();
    
    // The shown activities clone the bytes in setXecureKeypadResult, so zeroing this copy leaves
    // their values intact.
    resetPlainData();
  }
  
  public void xecureKeypadActivityResultForWeb(WebView view, int resultCode, Intent data){

    // Only RESULT_OK notifies the page, with the argument '0'; a cancel is only logged, and other
    // codes do nothing.
    if(resultCode == 0){
      if(data != null){
        Log.e("Error", "");
      }
    }else if(resultCode == Activity.RESULT_OK){
      view.loadUrl("javascript:setXecureKeypadResult('0')");
    }
  }
}
