/*
 * Envelopes one file through XSFileEnvelope on a worker thread, using a media ID list and a
 * subject DN list passed as strings in the launching Intent, while a progress screen tracks it.
 * The worker posts a start message, and the handler responds by starting a poll thread that posts
 * a refresh every 200 ms. Each refresh copies the engine's file name and percent into the views on
 * the main thread. When envelopeFileWithCert returns, the worker posts done or canceled; the
 * handler then stops polling via mIsCanceled and calls finish(), which returns mResult through the
 * blocker parameter.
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

public class XecureSmartFileEnvelopWithCert extends Activity {
    /* Whether the progress loop should stop */
    private boolean mIsCanceled = false;
    
    /* The result of xecuresmart */
    private int mResult = -1;
    
    /* status */
    private static final int mStatusStartProgress = 1;
    /**
     * The handler treats done and canceled identically; finish() uses mResult to choose between
     * RESULT_OK and RESULT_CANCELED.
     */
    private static final int mStatusOnProgress = 2;
    private static final int mStatusDone = 3;
    private static final int mStatusCanceled = 4;
    
    /* parameter keys */
    public static final String mSessionIDKey            = "session_id_key";
    public static final String mInFilePathKey           = "infile_path_key";
    public static final String mOutFilePathKey          = "outfile_path_key";
    /**
     * Both lists are read as single strings and passed unchanged to envelopeFileWithCert. A
     * missing list, path or session ID becomes null, null or -1 respectively.
     */
    public static final String mMediaIDListKey          = "media_id_list_key";
    public static final String mSubjectDNListKey        = "subject_dn_list_key";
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
    private String mMediaIDList;
    private String mSubjectDNList;
    /**
     * Obtained by BlockerActivityUtil.getParam from the launching Intent; finish() sets the result
     * on it and then hands it to finishBlockerActivity.
     */
    private BlockerActivityResult mBlockerParam;
    
    /* xsfileenvelope object */
    private XSFileEnvelope mXSFileEnvelope;
    
    /* handler for chaging status */
    private Handler mHandler = new Handler() {
        // Created with the main thread's Looper during activity construction, so view changes
        // happen here and the two background threads never touch views themselves.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case mStatusStartProgress:
                /* create progress thread */
                new Thread( new setProgressRunnable() ).start();
                break;
            case mStatusOnProgress:
                mTextViewFileName.setText( mXSFileEnvelope.getFileName() );
                // The percent goes straight to the bar, whose max is 100, and to the label; a
                // value of 10 gives a bar at 10 and the text 10%.
                int nPercent = mXSFileEnvelope.getPercent();
                mProgressBar.setProgress( nPercent );
                mTextViewPercent.setText( String.valueOf(nPercent) + "%" );
                break;
            case mStatusCanceled:
            case mStatusDone:
                // The poll loop sees this flag at its next check and returns, ending refresh posts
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
        // Cancellation is left to the engine. The activity closes once envelopeFileWithCert
        // returns and its status reaches the handler.
        mXSFileEnvelope.cancel();
    }

    @Override
    public void onBackPressed() {
        // Without a call to super.onBackPressed(), the back key cancels the work instead of
        // closing the activity directly.
        mXSFileEnvelope.cancel();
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
        mMediaIDList = intent.getStringExtra(mMediaIDListKey);
        mSubjectDNList = intent.getStringExtra(mSubjectDNListKey);
        
        /* XSFileEnvelope 객체 생성 */
        mXSFileEnvelope = new XSFileEnvelope(mSessionID);
        
        /* message text view */
        mTextViewMsg = (TextView)findViewById(R.id.file_progress_msg);
        mTextViewMsg.setText(R.string.file_envelope_progress);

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
        
        /* run file envelope */
        runFileEnvelope();
    }
    
    /* start file envelope thread */
    private void runFileEnvelope() {
        // Runs at the end of onCreate, so the engine and the views that the handler updates are
        // already set when messages start to arrive.
        new Thread( new FileEnvelopeRunnable() ).start();
    }
    
    /* file envelope thread runnable */
    private class FileEnvelopeRunnable implements Runnable
    {
        /**
         * The engine call blocks this thread. Its return value is saved to mResult before the
         * status is posted: 0 becomes done, and any other value becomes canceled.
         */
        public void run() {
            
            /* send message for starting progress */
            mHandler.sendEmptyMessage(mStatusStartProgress);
            
            /* do file envelope */
            mResult = mXSFileEnvelope.envelopeFileWithCert(mInFilePath, mOutFilePath, mMediaIDList, mSubjectDNList);
            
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
         * Repeats post-then-sleep every 200 ms until mIsCanceled is true. An InterruptedException
         * is logged and the loop continues.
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
        // A value of 0 yields RESULT_OK; the initial -1 or any other nonzero code yields
        // RESULT_CANCELED. In both cases the code itself travels under mResultKey.
        Intent resultIntent = new Intent(this, XecureSmartFileEnvelopWithCert.class);
        resultIntent.putExtra( mResultKey, mResult );
        
        if( mResult == 0 ) {
            mBlockerParam.setBlockerResult(Activity.RESULT_OK, resultIntent);
        } else {
            mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, resultIntent);
        }
        
        // The result is placed on the blocker parameter before finishBlockerActivity, and
        // super.finish() comes last to close this activity.
        BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
        super.finish();
    }

}
