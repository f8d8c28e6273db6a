/*
 * Asks the user for a VID and returns it to the caller through the blocker parameter from
 * BlockerActivityUtil.getParam. The top-right button accepts a non-empty entry and stores its
 * bytes under "vid_key" with RESULT_OK. Back stores an empty string under the same key with
 * RESULT_CANCELED. finish is overridden so that finishBlockerActivity runs on every exit.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class XecureSmartInputVID extends Activity {
	public static final int mXecureSmartInputVidID = 80000;
	public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
	private BlockerActivityResult mBlockerParam;

	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		TextView aVIDEditText = (TextView) findViewById(R.id.vid_edittext); 		
		String aVID = aVIDEditText.getText().toString();
						
		// Empty input keeps the activity open and shows the wrong-VID message in the top view.
		if (aVID.length() == 0) {
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid)); 
			return;
		}			
		Intent result = new Intent(this, XecureSmartInputVID.class);
		// Sent as a byte array from getBytes in the platform default charset, while the back path
		// puts a String under the same key.
		result.putExtra("vid_key", aVID.getBytes());
		mBlockerParam.setBlockerResult(RESULT_OK, result);
				
		finish();
	}
	
	@Override
	public void finish(){
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent result = new Intent(this, XecureSmartInputVID.class);
		result.putExtra("vid_key", "");
		mBlockerParam.setBlockerResult(RESULT_CANCELED, result);
		// The default onBackPressed calls finish, which hands the result set above to
		// finishBlockerActivity.
		super.onBackPressed();
	}

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());						
		setContentView(R.layout.crypto_xecure_smart_input_vid);
		Button aBackButton = (Button) findViewById(R.id.top_right_button);
		aBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XecureSmartInputVID.this.onOKButtonClick(v);
			}
		});		
	}
}
