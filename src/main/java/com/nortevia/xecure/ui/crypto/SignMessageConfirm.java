/*
 * Shows the plain message from the intent and, when the top right button is pressed, records an OK
 * blocker result and closes; finish releases the blocker on every exit.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class SignMessageConfirm extends Activity {
	public static final int		mSignMessageConfirmID	= 70520;
	public static final String	mPlainMessageKey		= "sign_message_confirm_plain_message_key";

	private BlockerActivityResult mBlockerParam;

	/**
	 * Only this path sets a result; closing any other way releases the blocker without one.
	 */
	private void onClickTopButton() {
		mBlockerParam.setBlockerResult(RESULT_OK);
		finish();

	}

	private void setTopButtonListner() {
		final SignMessageConfirm aContext = this;
		Button topRightButton = (Button) findViewById(R.id.top_right_button);
		topRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				aContext.onClickTopButton();
			}
		});
	}

	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sign_message_confirm_window);

		TextView signedMessageTextView = (TextView) findViewById(R.id.SignMsgTextView);
		signedMessageTextView.setText(getIntent().getStringExtra(mPlainMessageKey));

		// Read before the button listener is attached, so a tap never reaches onClickTopButton
		// while the parameter is unset.
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());
		setTopButtonListner();

	}
}
