/*
 * Shows a progress screen while one file is enveloped with a password given as bytes, then returns
 * the numeric result to the caller through the blocker result. After onCreate reads the Intent
 * extras and wires the views, a worker thread makes the blocking envelope call. Before that call,
 * the worker posts a message that starts a poller thread. The poller asks the UI-thread handler
 * every 200 ms to show the current file name and percent. When the call returns, the worker posts
 * done for result 0 and canceled otherwise. Either message stops the poller and finishes with the
 * code.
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

public class XecureSmartFileEnvelopWithPasswd extends Activity {

	public static final String mSessionIDKey = "session_id_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mOutFilePathKey = "outfile_path_key";
	/**
	 * The password is passed as a byte array and read with getByteArrayExtra, not as a String.
	 */
	public static final String mPasswordKey = "password_key";
	public static final String mResultKey = "result_key";

	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;

	private BlockerActivityResult mBlockerParam;
	private long mSessionID;
	private String mInFilePath;
	private String mOutFilePath;
	/**
	 * Passed unchanged to envelopeFileWithPasswd. It is null if the caller supplied no password
	 * extra.
	 */
	private byte[] mPassword;

	private XSFileEnvelope mXSFileEnvelope;

	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;

	/**
	 * Shared between threads: mHandler sets it on the UI thread, and the poller loop reads it to
	 * know when to stop.
	 */
	private boolean mIsCanceled = false;
	
	/**
	 * -1 until the worker stores the envelope result, so finishing early reports RESULT_CANCELED.
	 */
	private int mResult = -1;	

	private class setProgressRunnable implements Runnable {
		public void run() {
			// Each pass posts one refresh and sleeps 200 ms. An interrupt is logged and the loop
			// continues.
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
			// The call blocks until done or canceled. Zero posts mStatusDone, and every nonzero
			// code posts mStatusCanceled, which finish turns into RESULT_CANCELED.
			mResult = mXSFileEnvelope.envelopeFileWithPasswd(mInFilePath,
					mOutFilePath, mPassword);

			if (mResult == 0) {
				mHandler.sendEmptyMessage(mStatusDone);
			} else {
				mHandler.sendEmptyMessage(mStatusCanceled);
			}
		}
	}

	/**
	 * Runs on the thread that created the activity, so view updates happen there, never on the
	 * worker or poller threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case mStatusStartProgress:
				new Thread(new setProgressRunnable()).start();
				break;

			case mStatusOnProgress:
				// Pulls the file name and percent straight from the envelope object on each
				// refresh.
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
	 * Requests cancellation only. Closing happens when the worker's call returns and posts
	 * canceled.
	 */
	private void onCancelButtonClick(View view) {
		mXSFileEnvelope.cancel();
	}

	@Override
	public void onBackPressed() {
		mXSFileEnvelope.cancel();
	}

	private void runFileEnvelope() {
		new Thread(new FileEnvelopeRunnable()).start();
	}

	/**
	 * Puts mResult under mResultKey and maps 0 to RESULT_OK and any other value to
	 * RESULT_CANCELED. It then releases the blocker and calls the normal finish.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent(this, XecureSmartFileEnvelopWithPasswd.class);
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
		// Read before the worker starts, because the worker's messages end in finish, which needs
		// this parameter.
		mBlockerParam = BlockerActivityUtil.getParam(this, intent);
		
		// Absent extras give -1 for the session id and null for the paths and password.
		mSessionID = intent.getLongExtra(mSessionIDKey, -1);
		mInFilePath = intent.getStringExtra(mInFilePathKey);
		mOutFilePath = intent.getStringExtra(mOutFilePathKey);
		mPassword = intent.getByteArrayExtra(mPasswordKey);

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

		// Launched after the views are bound, since the progress messages it triggers update them.
		runFileEnvelope();
	}
}
