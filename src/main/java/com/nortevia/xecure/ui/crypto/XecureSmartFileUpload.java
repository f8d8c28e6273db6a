/*
 * Runs a file upload on a worker thread while showing its progress, then reports the outcome to
 * the caller through the blocker parameter. onCreate reads the upload parameters from the
 * launching intent, builds an XSFileUpload with the session ID, wires the cancel button and starts
 * the upload thread. The upload thread posts a start message, and the handler answers it by
 * spawning a poller. The poller posts a progress message every 200 ms until mIsCanceled is set,
 * and the handler reads the file name and percent from the same XSFileUpload. When uploadFile
 * returns, its string goes into mResult, and a done or canceled message ends the activity; finish
 * maps "OK" to RESULT_OK and anything else to RESULT_CANCELED.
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
import com.nortevia.xecure.crypto.XSFileUpload;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class XecureSmartFileUpload extends Activity {
	/**
	 * Extra keys the caller puts on the launching intent; onCreate reads each one, and mResultKey
	 * names the extra that carries the upload result back.
	 */
	public static final String mSessionIDKey = "session_id_key";
	public static final String mXaddrKey = "xaddr_key";
	public static final String mPathKey = "path_key";
	public static final String mQueryStringKey = "query_string_key";
	public static final String mHostNameKey = "host_name_key";
	public static final String mPortKey = "port_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mEncStringKey = "enc_string_key";
	public static final String mResultKey = "result_key";
	/**
	 * Handler message codes: start spawns the poller, on-progress refreshes the views, and done
	 * and canceled both end the activity.
	 */
	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;
	/**
	 * Loop flag for the progress poller; only the handler sets it, when the upload ends, so the
	 * poller runs until then.
	 */
	private boolean mIsCanceled = false;
	
	private Button mCancelButton;
	/**
	 * Starts empty, so finish reports RESULT_CANCELED if it runs before uploadFile has returned.
	 */
	private String mResult = "";
	
	private long mSessionID;
	private String mXaddr;
	private String mPath;
	private String mQueryString;
	private String mHostName;
	private int mPort;
	private String mInFilePath;
	private String mEncString;
	
	private ProgressBar mProgressBar;
	private TextView mTextViewMsg;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	
	private XSFileUpload mXSFileUpload;
	private BlockerActivityResult mBlockerParam;

	/**
	 * Only asks the upload to cancel; the activity closes later, when uploadFile returns and the
	 * upload thread posts its done or canceled message.
	 */
	private void onCancelButtonClick(View v) {
		mXSFileUpload.cancel();
	}

	/**
	 * Back does not finish directly but takes the same cancel path as the button.
	 */
	@Override
	public void onBackPressed() {
		mXSFileUpload.cancel();
	}
	
	/**
	 * The upload call blocks, so it runs off the UI thread and reports back only through Handler
	 * messages, since views must be touched on the UI thread.
	 */
	private class FileUploadRunnable implements Runnable {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(mStatusStartProgress);
			// Blocks until the upload ends; any result other than exactly "OK", a cancel included,
			// takes the canceled path.
			mResult = mXSFileUpload.uploadFile(mXaddr, mPath, mQueryString, mHostName, mPort, mInFilePath, mEncString, 0);
			
			if (mResult.equals("OK")) {
				mHandler.sendEmptyMessage(mStatusDone);
			} else {
				mHandler.sendEmptyMessage(mStatusCanceled);
			}
		}
	}
	
	/**
	 * Polls on its own thread because uploadFile blocks the upload thread; each tick only posts a
	 * message, so reading the percent and updating views both happen on the UI thread.
	 */
	private class setProgressRunnable implements Runnable {
		@Override
		public void run() {
			while (!mIsCanceled) {
				mHandler.sendEmptyMessage(mStatusOnProgress);
				
				try {
					// A 200 ms interval gives about five view refreshes per second; an interrupt
					// is only logged and the loop keeps going.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.d("XecureSmart", "InterruptedException in progress");
				}
			}
		}
	}

	private void runFileUpload() {
		Thread aUploadThread = new Thread(new FileUploadRunnable());
		aUploadThread.start();
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * activity, so handleMessage runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case mStatusStartProgress:
					// Started from here, so a poller exists only after the upload thread has
					// posted its first message.
					new Thread(new setProgressRunnable()).start();
					break;
				case mStatusOnProgress:
					mTextViewFileName.setText(mXSFileUpload.getFileName());
					int percent = mXSFileUpload.getPercent();
					mProgressBar.setProgress(percent);
					mTextViewPercent.setText(String.valueOf(percent) + "%");				
					break;
				case mStatusDone:
					// With no break, the done case continues into the canceled case, so
					// mIsCanceled is set here too and the poller stops.
					finish();
				case mStatusCanceled:
					mIsCanceled = true;
					finish();
					break;
			}
		}
	};
	
	/**
	 * Every exit goes through this override. The result intent only carries mResultKey: RESULT_OK
	 * only when mResult equals "OK", so "" or an error string gives RESULT_CANCELED.
	 * setBlockerResult runs before finishBlockerActivity and super.finish.
	 */
	public void finish() {
		Intent result = new Intent(this, XecureSmartFileUpload.class);
		result.putExtra(mResultKey, mResult);
		
		if(mResult.equals("OK")) mBlockerParam.setBlockerResult(RESULT_OK, result);
		else mBlockerParam.setBlockerResult(RESULT_CANCELED, result);
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_progress_dialog);
		
		Intent intent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, intent);
		// Missing extras give -1 for the session ID and the port; missing string extras stay null.
		mSessionID = intent.getLongExtra(mSessionIDKey, -1);
		mXaddr = intent.getStringExtra(mXaddrKey);
		mPath = intent.getStringExtra(mPathKey);
		mQueryString = intent.getStringExtra(mQueryStringKey);
		mHostName = intent.getStringExtra(mHostNameKey);
		mPort = intent.getIntExtra(mPortKey, -1);
		mInFilePath = intent.getStringExtra(mInFilePathKey); 
		mEncString = intent.getStringExtra(mEncStringKey);
		
		// One instance per activity, shared by the upload thread, the cancel paths and the
		// handler's progress reads.
		mXSFileUpload = new XSFileUpload(mSessionID);
		
		mTextViewMsg = (TextView) findViewById(R.id.file_progress_msg);
		mTextViewMsg.setText(R.string.file_upload_progress);
		mProgressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mTextViewFileName = (TextView) findViewById(R.id.file_progress_name);
		mTextViewPercent = (TextView) findViewById(R.id.file_progress_percent);
		mCancelButton = (Button) findViewById(R.id.file_progress_cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				XecureSmartFileUpload.this.onCancelButtonClick(v);
			}
		});
		
		// Started last because the handler's progress case writes into the views found above.
		runFileUpload();		
	}
}
