/*
 * Warns that certificate verification failed and lets the user continue, stop, or inspect the
 * certificate. onCreate parses the certificate string from the intent into one XDetailData, shows
 * its name, its issuer and the error message, and wires up three buttons. Continue and stop each
 * store a blocker result, 0 with OK or -1 with canceled, and then finish, which releases the
 * blocker. The details button opens a detail screen and leaves this one open.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;

public class VerifyErrorWindow extends Activity {
	public static final int		mVerifyErrorWindowID	= 70000;

	/**
	 * The error message and certificate info arrive in the intent; the result value goes back
	 * inside the blocker result.
	 */
	public static final String	mErrorMsgKey			= "error_msg_key";
	public static final String	mCertInfoKey			= "cert_info_key";
	public static final String	mResultValueKey			= "result_value_key";

	private BlockerActivityResult mBlockerParam;
	private String				mCertInfo				= null;
	private String				mErrorMsg				= null;

	private XDetailData			mXDetailData			= null;

	private Button				mSeeServerInfoBtn		= null;
	private Button				mContinueBtn			= null;
	private Button				mStopBtn				= null;

	private TextView			mCertNameTxtV			= null;
	private TextView			mIssuerNameTxtV			= null;
	private TextView			mErrMsgTxtV				= null;

	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	private void initializeGUIComponent() {

		mSeeServerInfoBtn = (Button) findViewById(R.id.verify_error_window_see_server_btn);
		mContinueBtn = (Button) findViewById(R.id.verify_error_window_continue_btn);
		mStopBtn = (Button) findViewById(R.id.verify_error_window_stop_btn);

		mCertNameTxtV = (TextView) findViewById(R.id.verify_error_window_cert_name_txtv);
		mIssuerNameTxtV = (TextView) findViewById(R.id.verify_error_window_issuer_name_txtv);
		mErrMsgTxtV = (TextView) findViewById(R.id.verify_error_window_err_msg_txtv);

		mSeeServerInfoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSeeServerBtnClick(v);
			}
		});

		mContinueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onContinueBtnClick(v);
				finish();
			}
		});

		mStopBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onStopBtnClick(v);
				finish();
			}
		});
	}

	private void onSeeServerBtnClick(View aView) {
		Intent detailActivity = new Intent(this, XecureSmartCertDetailInfo.class);
		detailActivity.putExtra("parsed_xdetail_data_key", mXDetailData.getValueArray());
		startActivity(detailActivity);
	}

	/**
	 * A result value of 0 with RESULT_OK means go on; stop sends -1 with RESULT_CANCELED.
	 */
	private void onContinueBtnClick(View aView) {
		Intent result = new Intent();
		result.putExtra(mResultValueKey, 0);
		mBlockerParam.setBlockerResult(RESULT_OK, result);
	}

	private void onStopBtnClick(View aView) {
		Intent result = new Intent();
		result.putExtra(mResultValueKey, -1);
		mBlockerParam.setBlockerResult(RESULT_CANCELED, result);
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		this.setContentView(R.layout.verify_error_window);
		setFeatureDrawable(Window.FEATURE_LEFT_ICON, getResources().getDrawable( R.drawable.cert_verify_error));
		// Listeners are attached before mBlockerParam is read below, but clicks are delivered only
		// after onCreate returns, so the buttons see it already set.
		initializeGUIComponent();
		Intent i = getIntent();
		mCertInfo = i.getStringExtra(mCertInfoKey);
		mErrorMsg = i.getStringExtra(mErrorMsgKey);

		// Only the first parsed entry is used; an empty parse makes get(0) throw
		// IndexOutOfBoundsException.
		ArrayList<XDetailData> parsedData = XDetailDataParser.parse(mCertInfo,
				0);
		mXDetailData = parsedData.get(0);

		mBlockerParam = BlockerActivityUtil.getParam(this, i);

		// Value 7 is shown as the certificate name and value 4 as the issuer.
		mCertNameTxtV.setText(mXDetailData.getValue(7));
		mIssuerNameTxtV.setText(mXDetailData.getValue(4));
		mErrMsgTxtV.setText(mErrorMsg);
	}
}
