/*
 * Collects an identifier through the TransKey secure keypad and hands it back to its caller
 * through a BlockerActivityResult instead of setResult. onCreate first obtains mBlockerParam from
 * the launching intent, then wires the OK button and the keypad field. onOKButtonClick, reached
 * from the button or from doNext, records RESULT_OK with the bytes once mVid is non-empty. Back
 * records RESULT_CANCELED instead. Both paths end in finish, which wipes mVid and calls
 * finishBlockerActivity before the activity closes.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

public class XecureSmartInputVIDWithTransKey extends Activity implements TransKeyResultInterface {
	public static final int mXecureSmartInputVidID = 80000;
	public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";

	private byte[] mVid = null;
	private String mEncryptedData = null;
	private byte[] mRandomValue = new byte[20];		// 난수값

	/**
	 * onOKButtonClick, onBackPressed and finish all use this field, so it has to be set in
	 * onCreate before any of them can run.
	 */
	private BlockerActivityResult mBlockerParam;
	
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	private final int[] mTransKeyTextIds = {
			R.id.vid_edittext	// vid
	};
	private final int[] mTransKeyTextStrings = {
			R.string.resident_registration_number
	};
	private final int[] mTransKeyMaxLength = {
			13
	};
	private final int[] mTransKeyTextKeypadTypes = {
			4 // numberhex
	};

	@Override
	public void setTransKeyResult(final int index, final byte[] result) {
		switch(index) {
		case 0: {
			if(result != null) {
				// Cloning keeps mVid separate from the keypad's array, so wiping mVid does not
				// touch the caller's buffer.
				mVid = result.clone();
			}
			break;
		}
		default: {
			// Do not any thing for button, text etc..
			break;
		}
		}
	}
	
	public void setTransKeyResult(final int index, final String encryptedData) {
		switch(index) {
		case 0: {
			if(encryptedData != null) {
				// Keeps the latest non-null value, and a null result leaves the earlier one in
				// place.
				mEncryptedData = encryptedData;
			}
			break;
		}
		default: {
			// Do not any thing for button, text etc..
			break;
		}
		}
	}

	private void onOKButtonClick(final View view) {
		// transkey
		final XTopView topView = (XTopView) this.findViewById(R.id.top_view);

		// Only emptiness is checked here, so a non-empty entry of any length is accepted.
		if(mVid == null || mVid.length == 0) {
			topView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
		} else {
			Intent intent = new Intent(this, XecureSmartInputVID.class);
			intent.putExtra("vid_key", mVid);
			
			// The result goes to the blocker parameter rather than setResult, and finish then
			// completes it through finishBlockerActivity.
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	public void doNext() {
		if (mTransKeyUtil.isResultsNotEmpty(mVid)) {
			// transkey
			this.onOKButtonClick(null);
		}	

		// Wipes the buffers after the submission attempt, whether or not onOKButtonClick ran.
		XUtil.resetByteArray(mVid, mRandomValue);
	}

	public void finish() {
		// clear result bytes..
		XUtil.resetByteArray(mVid);

		// Runs after the wipe and before super.finish, so the blocker is finished with the result
		// set by the OK or back path.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		
		super.finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}

	@Override
	public void onBackPressed() {
		// overwrite buffer...
		XUtil.resetByteArray(mVid, mRandomValue);
		Intent intent = new Intent(this, XecureSmartInputVID.class);
		
		// Recorded before super.onBackPressed, whose default behaviour calls finish, so
		// finishBlockerActivity sees the cancel result.
		mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBlockerParam = BlockerActivityUtil.getParam(this, this.getIntent());
		
		this.setContentView(R.layout.crypto_xecure_smart_input_vid);

		// ok button
		final Button topOK = (Button) this.findViewById(R.id.top_right_button);
		topOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				onOKButtonClick(view);
			}
		});

		// setup Transkey
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
	}
}
