/*
 * Reads a VID typed by the user and checks that it has at least 13 characters, showing an error in
 * the top view if it does not. A valid VID is passed on as "vid_key" to XecureSmartCertMgrCopy,
 * and this screen then closes so the copy screen's result goes back to whoever opened this one.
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
import com.nortevia.xecure.ui.browser.TBrowser;

public class XecureSmartCertMgrInputVID extends Activity
{
	public static final int mXecureSmartCertMgrInputVidID = 72600;
	public static final String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";
	private String mVid;
	
	private void onOKButtonClick(View _view)
	{
		XTopView lTopView = (XTopView)findViewById(R.id.top_view);
		
		TextView lVidEdit = (TextView)findViewById(R.id.vid_edittext);
		mVid = lVidEdit.getText().toString();
		
		if (mVid.length() != 0)
		{
			// Any length from 1 to 12 is rejected with the same message as empty input; for
			// example, a 12-character VID fails and a 13-character one goes on.
			if (mVid.length() < 13)
			{
				lTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			}
			else
			{
				Intent lIntent = new Intent(this, XecureSmartCertMgrCopy.class);
				lIntent.putExtra("vid_key", mVid);
				// This activity finishes right away, so FLAG_ACTIVITY_FORWARD_RESULT makes
				// XecureSmartCertMgrCopy's setResult reach this activity's caller.
				lIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(lIntent);
				finish();
			}
		}
		else
		{
			lTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
		}
		
	}	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// On back, the caller gets RESULT_CANCELED with an intent that names TBrowser.
		Intent lIntent = new Intent(this, TBrowser.class);
		setResult(RESULT_CANCELED, lIntent);
	}
	
	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid);

		Button lButton = (Button)findViewById(R.id.top_right_button);
		lButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View _view)
			{
				onOKButtonClick(_view);
			}
		});
	}
}
