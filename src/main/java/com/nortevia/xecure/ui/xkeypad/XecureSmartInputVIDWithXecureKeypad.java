/*
 * Collects a number through the secure keypad and hands it back through a BlockerActivityResult
 * taken from the launching intent, rather than through setResult. Keypad input arrives in
 * onActivityResult and is stored in mVid through setXecureKeypadResult. doNext then submits it
 * through the same onOKButtonClick as the top-right button. Submitting records RESULT_OK with the
 * bytes under "vid_key", and back records RESULT_CANCELED. Both paths end in finish, which zeroes
 * mVid and calls finishBlockerActivity.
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
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureSmartInputVIDWithXecureKeypad extends Activity implements XecureKeypadResultInterface {
	public static final int mXecureSmartInputVidID = 80000;
	public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
	
	private byte[] mVid = null;
	private BlockerActivityResult mBlockerParam;
	
	
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	
	private final int[] xecureKeypadTextIds = {R.id.vid_edittext};
	private final int[] xecureKeypadTextStrings = {R.string.resident_registration_number};
	private final int[] xecureKeypadMaxLength = {13};
	private final int[] xecureKeypadTextKeypadTypes = {XKEditText.XK_KEYPAD_TYPE_NUMBER};
////////////////////////////////////////////////////////////////////////////////////////////////////
	//START
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read first, because onOKButtonClick, onBackPressed and finish all report through
		// mBlockerParam.
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());
		
		setContentView(R.layout.crypto_xecure_smart_input_vid2);

		Button nextButton = (Button) findViewById(R.id.top_right_button);
		
		nextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);	
			}
		});
		
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, xecureKeypadTextKeypadTypes);
	}
	
	// OK Button's Click Event Handler
	private void onOKButtonClick(View view) {
		XTopView xTopView = (XTopView) this.findViewById(R.id.top_view);
	
		// Any non-empty entry is accepted here. There is no 13-digit length check, only the
		// keypad's 13-character limit.
		if(mVid==null || mVid.length==0) {
			xTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
		} else{
			Intent result = new Intent(this, XecureSmartInputVID.class);
			result.putExtra("vid_key", mVid);
			
			// The result goes to the blocker parameter instead of setResult. finish() below then
			// zeroes mVid and completes the blocker.
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, result);
			finish();
		}
	}

	// Back Button's Click Event Handler
	public void onBackPressed() {
		// The canceled result is recorded before super.onBackPressed. Its default finish() runs
		// the override below, so mVid is zeroed and the blocker completed on this path too.
		XUtil.resetByteArray(mVid);
		
		Intent result = new Intent(this, XecureSmartInputVID.class);
		mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, result);
		super.onBackPressed();
	}
	
	public void finish() {
		XUtil.resetByteArray(mVid);
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		
		super.finish();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//XECURE KEYPAD INTERFACE
	@Override
	public void doNext() {
		// Unlike the other keypad screens, doNext does not zero mVid; finish() does that once the
		// entry is accepted.
		if(xecureKeypadUtil.isResultsNotEmpty(mVid))
			onOKButtonClick(null);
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
				// With no focused view, the NullPointerException is caught and logged, and doNext
				// still runs with whatever mVid already holds.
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

					// An empty field returns early and skips doNext.
					if (datalen == 0)
						return;

					databuf = new byte[datalen];
					mVid = datalen == 0 ? null : databuf;
					if (mVid != null) {
						abpwd = tempData;
						for (int i = 0; i < datalen; i++, abpos++)
							databuf[abpos] = abpwd[i];
					}
					// mVid is replaced here by a clone of the text bytes, so the databuf filled
					// above is no longer referenced.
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
