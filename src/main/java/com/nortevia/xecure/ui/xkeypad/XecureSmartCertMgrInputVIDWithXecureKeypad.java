/*
 * Collects a 13-digit number through the secure keypad and, once it has exactly 13 bytes, starts
 * XecureSmartCertMgrCopy with it as the "vid_key" string extra and closes. The keypad answers
 * through onActivityResult. That method reads the field's text into mVid via setXecureKeypadResult
 * and then calls doNext. doNext submits through the same onOKButtonClick that the top-right button
 * uses, then zeroes mVid. The next activity is started with FLAG_ACTIVITY_FORWARD_RESULT, so
 * whatever it returns goes to this activity's caller rather than back here.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureSmartCertMgrInputVIDWithXecureKeypad extends Activity implements XecureKeypadResultInterface {
	public static final int mXecureSmartCertMgrInputVidID = 72600;
	public static final String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";
	
	private byte[] mVid = null;
	
	
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	
	/**
	 * The four arrays run in parallel, one entry per keypad field. Index 0 pairs vid_edittext with
	 * its label, a 13-character limit and the numeric keypad. Index 0 is also the key that
	 * setXecureKeypadResult expects.
	 */
	private final int[] xecureKeypadTextIds = {R.id.vid_edittext};
	private final int[] xecureKeypadTextStrings = {R.string.resident_registration_number};
	private final int[] xecureKeypadMaxLength = {13};
	private final int[] xecureKeypadTextKeypadTypes = {XKEditText.XK_KEYPAD_TYPE_NUMBER};
////////////////////////////////////////////////////////////////////////////////////////////////////
	//START
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid2);

		Button nextButton = (Button) findViewById(R.id.top_right_button);
		
		nextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);	
			}
		});
		
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, xecureKeypadTextKeypadTypes);
	}
	
	//OK Button's Click Event Handler
	private void onOKButtonClick(View view) {
		XTopView xTopView = (XTopView) this.findViewById(R.id.top_view);
	
		// Empty input and short input get different prompts in the top view, and the activity
		// stays open in both cases. With the 13-character keypad limit, only a full 13-byte entry
		// reaches the else branch.
		if(mVid==null || mVid.length==0) {
			xTopView.setDescription("주민등록 번호를 입력하세요");
		} else if(mVid.length < 13) {
			xTopView.setDescription("주민등록 번호 자리수가 맞지 않습니다.");
		} else{
			Intent result = new Intent(this, XecureSmartCertMgrCopy.class);
			// The extra is a new String built from the bytes, so doNext can zero mVid right after
			// this returns without altering what was sent.
			result.putExtra("vid_key", new String(mVid));
			result.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			
			startActivity(result);
			finish();
		}
	}

	// Back Button's Click Event Handler
	public void onBackPressed() {
		super.onBackPressed();
		XUtil.resetByteArray(mVid);
		
		setResult(RESULT_CANCELED, new Intent(this, TBrowser.class));
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//XECURE KEYPAD INTERFACE
	@Override
	public void doNext() {
		if(xecureKeypadUtil.isResultsNotEmpty(mVid))
			onOKButtonClick(null);

		// This runs whether or not onOKButtonClick was called.
		XUtil.resetByteArray(mVid);
	}
		
	@Override
	public void setXecureKeypadResult(int key, byte[] value) {
		switch(key) {
			case 0:
				if(value!=null)
					mVid = value.clone();
				break;
		}
	}
	
	protected void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0 )
		{
			if( data != null )
			{
				Log.d("Error", "");
			}
		}
		else if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadResultIndexError )
		{
			Log.d("Error", "인덱스 생성에 실패하였습니다.");
		}
		else {
			try {
				// The focused view decides which field the keypad was editing. If nothing has
				// focus, the NullPointerException is logged below and doNext still runs.
				int focusEditText = getCurrentFocus().getId();

				if (focusEditText == R.id.vid_edittext) {
					int abpos = 0;

					//편집위 찾을 필요 없이 이렇게 할 수 있다......
					XKEditText xkedt = (XKEditText) findViewById(xecureKeypadTextIds[0]);

					String typedText = xkedt.getData();

					byte[] tempData = typedText.getBytes();

					int datalen = tempData.length;

					byte[] databuf;
					byte[] abpwd = null;

					// An empty field returns here and skips doNext, so nothing is submitted in
					// this round.
					if (datalen == 0)
						return;

					databuf = new byte[datalen];
					mVid = datalen == 0 ? null : databuf;
					if (mVid != null) {
						abpwd = tempData;
						for (int i = 0; i < datalen; i++, abpos++)
							databuf[abpos] = abpwd[i];
					}
					// setXecureKeypadResult stores a clone of the text bytes, which replaces
					// databuf as mVid.
					setXecureKeypadResult(0, abpwd);
				}

			} catch (NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch (Exception e) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}
		doNext();
	}
}
