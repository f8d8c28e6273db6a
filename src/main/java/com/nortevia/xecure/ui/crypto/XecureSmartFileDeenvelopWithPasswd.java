/*
 * Runs a password-based file de-envelope through XSFileDeEnvelope on a worker thread while showing
 * its progress. The in and out paths and the password come from the launching Intent. The worker
 * posts a start message, and the handler then launches a poll thread that posts a refresh every
 * 200 ms so the main thread can read the engine's file name and percent. When the engine call
 * returns, the worker posts done or canceled; the handler sets mIsCanceled to end polling and
 * calls finish(), which passes mResult back through the blocker parameter.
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

public class XecureSmartFileDeenvelopWithPasswd extends Activity {
    /* Whether the progress loop should stop */
    private boolean mIsCanceled = false;
    
    /* The result of xecuresmart */
    private int mResult = -1;
    
    /* status */
    private static final int mStatusStartProgress = 1;
    /**
     * Codes 3 and 4 share one handler branch, so the OK or canceled outcome comes from mResult
     * inside finish(), not from which code was sent.
     */
    private static final int mStatusOnProgress = 2;
    private static final int mStatusDone = 3;
    private static final int mStatusCanceled = 4;
    
    /* parameter keys */
    public static final String mSessionIDKey            = "session_id_key";
    /**
     * Extras are read under these keys. A missing session ID becomes -1, and a missing path or
     * password becomes null.
     */
    public static final String mInFilePathKey           = "infile_path_key";
    public static final String mOutFilePathKey          = "outfile_path_key";
    public static final String mPasswordKey             = "password_key";
    /**
     * finish() stores mResult in the result Intent under this key.
     */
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
    private byte[] mPassword;
    /**
     * Taken from the launching Intent by BlockerActivityUtil.getParam; finish() needs it to return
     * the result.
     */
    private BlockerActivityResult mBlockerParam;
    
    /* xsfiledeenvleope object */
    private XSFileDeEnvelope mXSFileDeEnvelope;

    /* handler for chaging status */
    private Handler mHandler = new Handler() {
        // This handler is bound to the main thread's Looper because it is constructed during
        // activity creation, so view updates happen here rather than in the worker or poll thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case mStatusStartProgress:
                /* create progress thread */
                new Thread( new setProgressRunnable() ).start();
                break;
            case mStatusOnProgress:
                mTextViewFileName.setText( mXSFileDeEnvelope.getFileName() );
                // File name and percent are read fresh on every tick; with the bar's max at 100, a
                // percent of 75 shows as a three-quarter bar and the text 75%.
                int nPercent = mXSFileDeEnvelope.getPercent();
                mProgressBar.setProgress( nPercent );
                mTextViewPercent.setText( String.valueOf(nPercent) + "%" );
                break;
            case mStatusCanceled:
            case mStatusDone:
                // The poll loop checks this flag before each post, so it stops within roughly one
                // 200 ms sleep.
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
        // This only forwards the request to the engine. The activity stays up until
        // deenvelopeFileWithPasswd returns and the worker posts its status.
        mXSFileDeEnvelope.cancel();
    }

    /* back key behaves like the cancel button; the worker thread closes the activity */
    @Override
    public void onBackPressed() {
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
        // Started at the end of onCreate, after the engine and views are set up, so early handler
        // messages find them ready.
        new Thread( new FileDeenvelopeRunnable() ).start();
    }
    
    /* file deenvelope thread runnable */
    private class FileDeenvelopeRunnable implements Runnable
    {
        /**
         * Posts the start message first, then blocks in the engine call. A return of 0 becomes a
         * done message and anything else a canceled message; mResult is written before either is
         * posted.
         */
        public void run() {
            
            /* send message for starting progress */
            mHandler.sendEmptyMessage(mStatusStartProgress);
            
            /* do file deenvelope */
            mResult = mXSFileDeEnvelope.deenvelopeFileWithPasswd(mInFilePath, mOutFilePath, mPassword);
            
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
         * Loops until mIsCanceled is set, posting one refresh and then sleeping 200 ms each pass.
         * An interrupt is logged and does not end the loop.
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
        // mResult keeps its initial -1 if nothing was stored, and any nonzero value is reported as
        // RESULT_CANCELED.
        Intent resultIntent = new Intent(this, XecureSmartFileDeenvelopWithPasswd.class);
        resultIntent.putExtra( mResultKey, mResult );
        
        if( mResult == 0 ) {
            mBlockerParam.setBlockerResult(Activity.RESULT_OK, resultIntent);
        } else {
            mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, resultIntent);
        }
        
        // The blocker result is set first, then finishBlockerActivity is called, then
        // super.finish() closes this activity.
        BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
        super.finish();
    }
}
