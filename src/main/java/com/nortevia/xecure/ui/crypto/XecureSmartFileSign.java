/*
 * Shows a progress screen while one file is signed, then returns the signing result string and an
 * OK or canceled code to the caller. onCreate reads the sign option, address, paths, media id,
 * subject DN and password from the Intent. It then starts a worker that posts a start message and
 * makes the blocking fileSign call. The start message launches a poller that every 200 ms has the
 * UI-thread handler show the phase text, file name and percent from the same XSFileSign. The
 * worker posts canceled when the result is "CANCEL" or empty, and done otherwise. The handler then
 * calls finish(int), which stops the poller and hands back the result.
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
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.XSFileSign;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class XecureSmartFileSign extends Activity {

	public static final String mSessionIDKey = "session_id_key";
	public static final String mInFilePathKey = "infile_path_key";
	/**
	 * The value read under this key is stored in mOutFilePath and passed to fileSign as its output
	 * argument.
	 */
	public static final String mOutDirKey = "out_dir_key";
	public static final String mSignOptionKey = "sign_option_key";
	public static final String mXaddrKey = "xaddr_key";
	public static final String mMediaIDKey = "media_id_key";
	public static final String mSubjectDNKey = "subject_dn_key";
	public static final String mPasswordKey = "password_key";
	/**
	 * The result Intent carries the String returned by fileSign under this key.
	 */
	public static final String mResultKey = "result_key";

	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;

	private BlockerActivityResult mBlockerParam;
	private long mSessionID;
	private String mInFilePath;
	private String mOutFilePath;
	private int mSignOption;
	private String mXaddr;
	private int mMediaID;
	private String mSubjectDN;
	private byte[] mPassword;

	private XSFileSign mXSFileSign;

	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;

	/**
	 * Set only in finish(int). The poller thread checks it before each refresh.
	 */
	private boolean mStopProgressFlag = false;
	
	/**
	 * Replaced by the string that fileSign returns, and sent back under mResultKey.
	 */
	private String mResult = "";

	private class setProgressRunnable implements Runnable {
		public void run() {
			// Posts one refresh every 200 ms until finish(int) raises the stop flag. Interrupts
			// are logged and ignored.
			while (mStopProgressFlag == false) {
				mHandler.sendEmptyMessage(mStatusOnProgress);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.d("XecureSmart", "InterruptedException in progress");
				}
			}
		}
	}

	private class FileSignRunnable implements Runnable {
		public void run() {
			mHandler.sendEmptyMessage(mStatusStartProgress);
			// Blocks until signing ends. For example, "CANCEL" or an empty string posts canceled,
			// and any other string, such as a signature result, posts done.
			mResult = mXSFileSign.fileSign(mSignOption, mXaddr, mInFilePath,
					mOutFilePath, mMediaID, mSubjectDN, mPassword);

			if (mResult.equals("CANCEL") || mResult.length() == 0) {
				mHandler.sendEmptyMessage(mStatusCanceled);
			} else {
				mHandler.sendEmptyMessage(mStatusDone);
			}
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case mStatusStartProgress:
				new Thread(new setProgressRunnable()).start();
				break;

			// The message text changes only for phases 1 and 2. Any other phase leaves the text
			// already shown, and onCreate sets no initial text.
			case mStatusOnProgress:
				// progress status 1: making digest, 2: saving file
				if (mXSFileSign.getProgressStatus() == 1)
					mTextViewMsg.setText(R.string.file_sign_progress_make_digest);
				else if (mXSFileSign.getProgressStatus() == 2)
					mTextViewMsg.setText(R.string.file_sign_progress_save_file);

				mTextViewFileName.setText(mXSFileSign.getFileName());
				int progress_percent = mXSFileSign.getPercent();
				mProgressBar.setProgress(progress_percent);
				mTextViewPercent.setText(String.valueOf(progress_percent) + "%");
				break;

			// The result code comes from the message type here, not from a check on mResult.
			case mStatusDone:
				finish(Activity.RESULT_OK);
				break;
			case mStatusCanceled:
				finish(Activity.RESULT_CANCELED);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Asks the signer to stop. The worker's return then posts canceled, and the screen closes.
	 */
	private void onCancelButtonClick(View view) {
		mXSFileSign.cancel();
	}

	@Override
	public void onBackPressed() {
		mXSFileSign.cancel();
	}

	private void runFileSign() {
		new Thread(new FileSignRunnable()).start();
	}

	/**
	 * Stops the poller, attaches mResult to the result Intent with the given code, and releases
	 * the blocker before finishing.
	 */
	public void finish(int resultCode) {
		mStopProgressFlag = true;
		Intent intent = new Intent(this, XecureSmartFileSign.class);
		intent.putExtra(mResultKey, mResult);
		mBlockerParam.setBlockerResult(resultCode, intent);

		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_progress_dialog);

		Intent intent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, intent);
		
		// Defaults when extras are absent: session id -1, sign option 0, and media id
		// XecureSmart.mDefaultMediaID. Strings and the password stay null.
		mSessionID = intent.getLongExtra(mSessionIDKey, -1);
		mXaddr = intent.getStringExtra(mXaddrKey);
		mInFilePath = intent.getStringExtra(mInFilePathKey);
		mOutFilePath = intent.getStringExtra(mOutDirKey);
		mSignOption = intent.getIntExtra(mSignOptionKey, 0);
		mMediaID = intent.getIntExtra(mMediaIDKey, XecureSmart.mDefaultMediaID);
		mSubjectDN = intent.getStringExtra(mSubjectDNKey);
		mPassword = intent.getByteArrayExtra(mPasswordKey);

		mXSFileSign = new XSFileSign(mSessionID);

		// Left without text; the progress handler fills it in once the phase is known.
		mTextViewMsg = (TextView) findViewById(R.id.file_progress_msg);

		mProgressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		mTextViewFileName = (TextView) findViewById(R.id.file_progress_name);
		mTextViewPercent = (TextView) findViewById(R.id.file_progress_percent);

		mCancelButton = (Button) findViewById(R.id.file_progress_cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancelButtonClick(v);
			}
		});

		// Started after all views are bound, because its messages drive the view updates.
		runFileSign();
	}
}
