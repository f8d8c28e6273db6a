/*
 * Shows a progress screen while a background thread de-envelopes one file through
 * XSFileDeEnvelope, using the certificate data (media ID, subject DN and password) read from the
 * launching Intent. The worker thread first posts a start message, and the handler answers it by
 * spawning a poll thread that posts a refresh every 200 ms. The handler runs on the main thread
 * and copies the engine's current file name and percent into the views. When the engine call
 * returns, the worker posts a status, and the handler stops polling through mIsCanceled and calls
 * finish(), which reports mResult through the blocker parameter.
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
import com.nortevia.xecure.crypto.XSFileDeEnvelope;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class XecureSmartFileDeenvelopWithCert extends Activity {
    /* Whether the progress loop should stop */
    private boolean mIsCanceled = false;
    
    /* The result of xecuresmart */
    private int mResult = -1;
    
    /* status */
    private static final int mStatusStartProgress = 1;
    /**
     * Done and canceled take the same path in the handler, so which one arrives does not decide
     * the outcome; finish() picks OK or canceled from mResult.
     */
    private static final int mStatusOnProgress = 2;
    private static final int mStatusDone = 3;
    private static final int mStatusCanceled = 4;
    
    /* parameter keys */
    public static final String mSessionIDKey            = "session_id_key";
    /**
     * Callers put extras under these keys. onCreate falls back to -1 for a missing session or
     * media ID and gets null for a missing path, subject DN or password.
     */
    public static final String mInFilePathKey           = "infile_path_key";
    public static final String mOutFilePathKey          = "outfile_path_key";
    public static final String mMediaIDKey              = "media_id_key";
    public static final String mSubjectDNKey            = "subject_dn_key";
    public static final String mPasswordKey             = "password_key";
    public static final String mResultKey               = "result_key";

    
    /* ui components */
    private TextView mTextViewMsg;
    private ProgressBar mProgressBar;
    private TextView mTextViewFileName;
    private TextView mTextViewPercent;
    private Button mCancelButton;
    
    /* parameter variable */
    private long mSessionID;
    private String mInFilePath;
    private String mOutFilePath;
    private int mMediaID;
    private String mSubjectDN;
    private byte[] mPassword;
    /**
     * Read from the launching Intent by BlockerActivityUtil.getParam; finish() uses it to set and
     * deliver the result.
     */
    private BlockerActivityResult mBlockerParam;
    
    /* xsfiledeenvleope object */
    private XSFileDeEnvelope mXSFileDeEnvelope;

    /* handler for chaging status */
    private Handler mHandler = new Handler() {
        // The Handler is built without a Looper argument while the activity is created on the main
        // thread, so these cases run there and may touch views. The background threads reach the
        // views only by posting here.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case mStatusStartProgress:
                /* create progress thread */
                new Thread( new setProgressRunnable() ).start();
                break;
            case mStatusOnProgress:
                mTextViewFileName.setText( mXSFileDeEnvelope.getFileName() );
                // The percent is applied directly because the bar's max is 100; for example, 42
                // puts the bar at 42 and the text at 42%.
                int nPercent = mXSFileDeEnvelope.getPercent();
                mProgressBar.setProgress( nPercent );
                mTextViewPercent.setText( String.valueOf(nPercent) + "%" );
                break;
            case mStatusCanceled:
            case mStatusDone:
                // Setting the flag makes the poll loop return at its next check, which comes
                // within about 200 ms.
                mIsCanceled = true;
                finish();
                break;
                
            default:
                break;
            }
        }
    };
    
    /* cancel button click listener */
    private void onCancelButtonClick(View v) {
        // This does not close the screen. Closing happens when the engine call in
        // FileDeenvelopeRunnable returns and its status message reaches the handler.
        mXSFileDeEnvelope.cancel();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so the back key cancels like the button instead of
        // closing the activity directly.
        mXSFileDeEnvelope.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* create view */
        setContentView(R.layout.file_progress_dialog);
        
        /* open parameters */
        Intent intent = getIntent();
        mBlockerParam = BlockerActivityUtil.getParam(this, intent);
        mSessionID = intent.getLongExtra(   mSessionIDKey, -1);
        mInFilePath = intent.getStringExtra(mInFilePathKey);
        mOutFilePath = intent.getStringExtra(mOutFilePathKey);
        mMediaID = intent.getIntExtra(mMediaIDKey, -1);
        mSubjectDN = intent.getStringExtra(mSubjectDNKey);
        mPassword = intent.getByteArrayExtra(mPasswordKey);

        /* XSFileDeEnvelope 객체 생성 */
        mXSFileDeEnvelope = new XSFileDeEnvelope(mSessionID);
        
        /* message text view */
        mTextViewMsg = (TextView)findViewById(R.id.file_progress_msg);
        mTextViewMsg.setText(R.string.file_deenvelope_progress);

        /* progress bar */
        mProgressBar = (ProgressBar)findViewById(R.id.file_progress_bar);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        
        /* file name text view */
        mTextViewFileName = (TextView)findViewById(R.id.file_progress_name);
        
        /* percent text view */
        mTextViewPercent = (TextView)findViewById(R.id.file_progress_percent);
        
        /* cancel button */
        mCancelButton = (Button)findViewById(R.id.file_progress_cancel_btn);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelButtonClick(v);
            }
        });
        
        /* run file deenvelope */
        runFileDeenvelope();
    }
    
    /* start file deenvelope thread */
    private void runFileDeenvelope() {
        // Called last in onCreate, so the engine and every view the handler touches exist before
        // the first message is posted.
        new Thread( new FileDeenvelopeRunnable() ).start();
    }
    
    /* file deenvelope thread runnable */
    private class FileDeenvelopeRunnable implements Runnable
    {
        /**
         * Blocks in the engine call. mResult is stored before the status is posted, so finish()
         * sees it; 0 is posted as done and any other value as canceled.
         */
        public void run() {
            
            /* send message for starting progress */
            mHandler.sendEmptyMessage(mStatusStartProgress);
            
            /* do file deenvelope */
            mResult = mXSFileDeEnvelope.deenvelopeFileWithCert(mInFilePath, mOutFilePath, mMediaID, mSubjectDN, mPassword);
            
            /* if done, send done message */
            if( mResult == 0 ) {
                mHandler.sendEmptyMessage(mStatusDone);
            } else {
                mHandler.sendEmptyMessage(mStatusCanceled);
            }
        }
    };

    /* progress thread runnable */
    private class setProgressRunnable implements Runnable
    {
        /**
         * Posts one refresh every 200 ms until the handler sets mIsCanceled. An interruption is
         * only logged, and the loop keeps running.
         */
        public void run() {
            while(true) {
                if( mIsCanceled == true ) return;
                /* send progress update message */
                mHandler.sendEmptyMessage(mStatusOnProgress);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.d("XecureSmart", "InterruptedException in progress");
                }
            }
        }
    }

    /* finish activity */
    public void finish() {
        // If finish() runs before the worker stores a value, mResult is still -1, which maps to
        // RESULT_CANCELED below.
        Intent resultIntent = new Intent(this, XecureSmartFileDeenvelopWithCert.class);
        resultIntent.putExtra( mResultKey, mResult );
        
        if( mResult == 0 ) {
            mBlockerParam.setBlockerResult(Activity.RESULT_OK, resultIntent);
        } else {
            mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, resultIntent);
        }
        
        // The result is attached to the blocker parameter before finishBlockerActivity runs, and
        // super.finish() closes the activity last.
        BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
        super.finish();
    }
}
