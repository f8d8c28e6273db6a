/*
 * Shows a progress screen while one file is enveloped with PEM data or a PEM file, then reports
 * the result code to whoever launched the screen. onCreate reads the inputs from the launching
 * Intent, builds an XSFileEnvelope for the session and starts a worker thread. The worker posts a
 * start message, makes the blocking envelope call, and then posts done or canceled. The start
 * message launches a poller thread that asks the UI-thread handler to refresh the file name and
 * percent from the same XSFileEnvelope every 200 ms. Done or canceled raises the flag that stops
 * the poller and calls finish, which returns the code through the blocker result.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.XSFileEnvelope;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class XecureSmartFileEnvelopWithPEM extends Activity {

	/**
	 * Intent extra keys that callers use to pass the inputs; mResultKey carries the int result
	 * code back in the result Intent.
	 */
	public static final String mSessionIDKey = "session_id_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mOutFilePathKey = "outfile_path_key";
	public static final String mPEMDataKey = "pem_data_key";
	public static final String mPEMFileKey = "pem_file_key";
	public static final String mResultKey = "result_key";

	/**
	 * Message codes that the worker and poller threads post to mHandler.
	 */
	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;

	private BlockerActivityResult mBlockerParam;
	private long mSessionID;
	private String mInFilePath;
	private String mOutFilePath;
	private String mPEMData;
	private String mPEMFile;

	private XSFileEnvelope mXSFileEnvelope;

	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;

	/**
	 * Set on the UI thread by mHandler and read by the poller loop, which exits at its next check
	 * once this is true.
	 */
	private boolean mIsCanceled = false;
	
	/**
	 * Starts at -1, so a finish before the worker returns reports RESULT_CANCELED. The worker
	 * thread overwrites it, and only 0 counts as success.
	 */
	private int mResult = -1;	

	private class setProgressRunnable implements Runnable {
		public void run() {
			// Posts a refresh about five times a second until done or canceled is handled. An
			// interrupt is only logged, so the loop keeps running.
			while (mIsCanceled == false) {
				mHandler.sendEmptyMessage(mStatusOnProgress);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.d("XecureSmart", "InterruptedException in progress");
				}
			}
		}
	}

	private class FileEnvelopeRunnable implements Runnable {
		public void run() {
			mHandler.sendEmptyMessage(mStatusStartProgress);
			// Blocks this worker thread until enveloping ends or cancel() makes it return. A
			// result of 0 posts done, and any other value posts canceled.
			mResult = mXSFileEnvelope.envelopeFileWithPEM(mInFilePath,
					mOutFilePath, mPEMData, mPEMFile);

			if (mResult == 0) {
				mHandler.sendEmptyMessage(mStatusDone);
			} else if (mResult != 0) {
				mHandler.sendEmptyMessage(mStatusCanceled);
			}
		}
	}

	/**
	 * Built on the UI thread when the activity is constructed, so handleMessage runs there and may
	 * touch the views. The background threads only post codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case mStatusStartProgress:
				new Thread(new setProgressRunnable()).start();
				break;

			case mStatusOnProgress:
				// Reads the live state of the envelope object that the worker is using. The
				// percent feeds a bar whose maximum is 100.
				mTextViewFileName.setText(mXSFileEnvelope.getFileName());
				int progress_percent = mXSFileEnvelope.getPercent();
				mProgressBar.setProgress(progress_percent);
				mTextViewPercent.setText(String.valueOf(progress_percent) + "%");
				break;

			case mStatusDone:
			case mStatusCanceled:
				mIsCanceled = true;
				finish();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Only asks the envelope to stop. The screen closes later, when the worker's call returns and
	 * posts its message.
	 */
	private void onCancelButtonClick(View view) {
		mXSFileEnvelope.cancel();
	}

	private void runFileEnvelope() {
		new Thread(new FileEnvelopeRunnable()).start();
	}

	/**
	 * Back acts like the cancel button; the screen closes once the worker's call returns.
	 */
	@Override
	public void onBackPressed() {
		mXSFileEnvelope.cancel();
	}

	/**
	 * Reports RESULT_OK only when mResult is 0; for example, -1 or any failure code gives
	 * RESULT_CANCELED. The code is also put under mResultKey, and the blocker is released before
	 * the normal finish.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent(this, XecureSmartFileEnvelopWithPEM.class);
		intent.putExtra(mResultKey, mResult);

		if (mResult == 0) {
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, intent);
		} else {
			mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, intent);
		}
		
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_progress_dialog);

		Intent intent = getIntent();
		// Must be set before anything can call finish, because finish passes it to
		// setBlockerResult.
		mBlockerParam = BlockerActivityUtil.getParam(this, intent);
		
		// A missing session id becomes -1, and missing path or PEM extras stay null and go
		// unchanged to the envelope call.
		mSessionID = intent.getLongExtra(mSessionIDKey, -1);
		mInFilePath = intent.getStringExtra(mInFilePathKey);
		mOutFilePath = intent.getStringExtra(mOutFilePathKey);
		mPEMData = intent.getStringExtra(mPEMDataKey);
		mPEMFile = intent.getStringExtra(mPEMFileKey);

		mXSFileEnvelope = new XSFileEnvelope(mSessionID);

		mTextViewMsg = (TextView)findViewById(R.id.file_progress_msg);
		mTextViewMsg.setText(R.string.file_envelope_progress);

		mProgressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		mTextViewFileName = (TextView)findViewById(R.id.file_progress_name);
		mTextViewPercent = (TextView)findViewById(R.id.file_progress_percent);

		mCancelButton = (Button) findViewById(R.id.file_progress_cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancelButtonClick(v);
			}
		});

		// Started last so the views are already bound when progress messages arrive.
		runFileEnvelope();
	}
}
