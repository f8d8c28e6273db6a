/*
 * Collects a 13-character identifier through the TransKey secure keypad and passes it on to
 * XecureSmartCertMgrCopy. onCreate wires the OK button and registers the single keypad field with
 * TransKeyUtil. Keypad results come back through onActivityResult, and setTransKeyResult keeps the
 * index 0 bytes in mVid. The OK button, or doNext, checks mVid and then starts the copy screen.
 * doNext and onBackPressed overwrite mVid afterwards.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.util.XUtil;

public class XecureSmartCertMgrInputVIDWithTransKey extends Activity implements TransKeyResultInterface {
	public static final int mXecureSmartCertMgrInputVidID = 72600;
	public static final String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";

	/**
	 * Stays null until a non-null result arrives for field index 0, and both empty checks treat
	 * null the same as zero length.
	 */
	private byte[] mVid = null;
	
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	/**
	 * The four arrays are parallel: position i of each describes keypad field i, which is the
	 * index later passed to setTransKeyResult.
	 */
	private final int[] mTransKeyTextIds = {
		R.id.vid_edittext	// vid
	};
	private final int[] mTransKeyTextStrings = {
		R.string.resident_registration_number
	};
	/**
	 * Matches the length check in onOKButtonClick, so a full entry is the only input that gets
	 * through.
	 */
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
				// The clone keeps mVid separate from the caller's array, so resetting one leaves
				// the other untouched.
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

	/**
	 * Encrypted string results are ignored because this screen only validates and forwards the
	 * plain bytes.
	 */
	public void setTransKeyResult(final int index, final String encryptedData) {
		//Do Nothing...
	}

	private void onOKButtonClick(final View view) {
		// transkey
		final XTopView topView = (XTopView) this.findViewById(R.id.top_view);

		if(mVid == null || mVid.length == 0) {
			topView.setDescription("\uc8fc\ubbfc\ub4f1\ub85d \ubc88\ud638\ub97c \uc785\ub825\ud558\uc138\uc694");
		} else {
			// For example, 12 bytes shows this message, while 13 bytes falls through to
			// forwarding.
			if(mVid.length < 13) {
				topView.setDescription("\uc8fc\ubbfc\ub4f1\ub85d \ubc88\ud638 \uc790\ub9ac\uc218\uac00 \ub9de\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
			} else {
				Intent intent = new Intent(XecureSmartCertMgrInputVIDWithTransKey.this, XecureSmartCertMgrCopy.class);
				// new String decodes the bytes with the platform default charset.
				intent.putExtra("vid_key", new String(mVid));
				// The copy screen's result is forwarded to whoever started this activity, which is
				// why this one can finish straight away.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			}
		}
	}

	public void doNext() {
		if (mTransKeyUtil.isResultsNotEmpty(mVid)) {
			// transkey
			this.onOKButtonClick(null);
		}

		// The wipe runs whether or not a submission happened.
		XUtil.resetByteArray(mVid);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}

	@Override
	public void onBackPressed() {
		// overwrite buffer...
		super.onBackPressed();
		XUtil.resetByteArray(mVid);

		// set result...
		Intent resultIntent = new Intent(this, TBrowser.class);
		// The cancel result carries an intent aimed at TBrowser.
		this.setResult(Activity.RESULT_CANCELED, resultIntent);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid);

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
