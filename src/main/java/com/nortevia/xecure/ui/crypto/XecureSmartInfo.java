/*
 * Shows an information layout and closes on the first touch, returning RESULT_OK with no data.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.mw.Android_KidsLove2.R;

public class XecureSmartInfo extends Activity {
	public static final int mXecureSmartInfoID = 70400;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_info);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {	
		// Only touch-down ends it; every other action just reaches the default handler.
		case MotionEvent.ACTION_DOWN:
			setResult(Activity.RESULT_OK, null);
			finish();			
		}
		
		return super.onTouchEvent(event);
	}	
}
