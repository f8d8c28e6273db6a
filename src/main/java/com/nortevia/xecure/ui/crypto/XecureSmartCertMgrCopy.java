/*
 * Runs a screen that asks a server for an authentication number, shows it, and after the user
 * confirms, receives certificate and private key bytes, imports them through CertMgr and removes
 * the temporary files. onCreate builds the UI-thread Handler and calls getCNum, whose background
 * GetCNNumRunnable creates the shared AuthClient and fills mCnum. The button starts CopyRunnable
 * together with a three-minute countdown. Worker threads never touch views directly; they post
 * Message codes to mHandler, which shows the number or records an outcome and finishes.
 * mCancelFlag and mCompleteGetCNum pass cancel and progress state between the dialog, back press
 * and the workers.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.auth.RecordException;
import app.auth.AuthClient;

public class XecureSmartCertMgrCopy extends Activity
{
    private ProgressDialog mProgressBarDialog;
    private Handler mHandler;
    private TextView mTextview;
    /**
     * Intent extra holding the vid string that GetCNNumRunnable passes to the AuthClient
     * constructor.
     */
    public static final String mVidKey = "vid_key";
    public static final int mXecureSmartCertMgrCopyID = 72500;

    private int mProgressStatus = 0;
    private AuthClient mHsa = null;
    private String mCnum = null;
    /**
     * 180*1000 ms is three minutes; with one-second ticks this gives the progress bar a maximum of
     * 180 steps.
     */
    private long mTotalTime = 180*1000;
    private long mCountDownInterval = 1*1000;
    private RestTimeCountDownTimer mRestTimeCountDownTimer;
    private ProgressBar mProgressBar;
    /**
     * Set by the dialog's cancel listener or by a back press; workers check it after their
     * blocking calls return so a cancelled run posts no result, or only Cancel.
     */
    private boolean mCancelFlag = false;
    /**
     * True only after requestAuthNumber succeeds; onOKButtonClick refuses to start copying until
     * then.
     */
    private boolean mCompleteGetCNum = false;

    private int mGetCNumResult = 0;
    private int mGetCertificateResult = 0;

    /**
     * Message.what codes posted to mHandler; the result extra the handler writes is not always the
     * same number, e.g. 7 gives 8, 8 gives 10, 9 gives 6 and 10 gives 9.
     */
    private int mResultForImportCertOK = 2;
    private int mResultForImportCertFail = 3;
    private int mResultForImportCertCancel = 4;
    private int mResultForImportCertCopyFail = 5;
    private int mResultForImportCertCreateCNumOK = 6;
    private int mResultForImportCertCreateCNumFail = 7;
    private int mResultForImportCertWrongVID = 8;
    private int mResultForImportCertNotExistSDCard = 9;
    private int mResultForImportCertConnectionDone = 10;
    private int mResultForImportCertNetworkError = 11;

    /**
     * Kept as a field so onBackPressed can check whether copying is running and interrupt it.
     */
    private Thread mCopyThread;

    @SuppressWarnings("deprecation")
    private void getCNum(){
	    Thread getCNumThread = new Thread(new GetCNNumRunnable());

        mProgressBarDialog = new ProgressDialog(XecureSmartCertMgrCopy.this);
		mProgressBarDialog.setTitle(getString(R.string.xecure_smart_cert_mgr_copy_copying));
		mProgressBarDialog.setMessage("인증번호를 가져오는 중입니다.");
		mProgressBarDialog.setIndeterminate(true);
		mProgressBarDialog.setCancelable(true);
		mProgressBarDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
			    // A non-null mCnum implies mHsa was already assigned, so disconnect cannot hit a
			    // null client here.
			    if(mCnum != null){
			    	mHsa.disconnect();
			    }
			    if(getCNumThread.isAlive()){
			        // After the number is obtained, cancelling just closes the dialog; the thread
			        // is neither flagged nor interrupted.
			        if(!mCompleteGetCNum){
						mCancelFlag = true;
				        getCNumThread.interrupt();
			        }
			    }
			}
		});
		mProgressBarDialog.show();
		getCNumThread.start();
    }

    @SuppressWarnings("deprecation")
    private void onOKButtonClick(View view){
	    if(mCompleteGetCNum){
	        View rest_time_layout = findViewById(R.id.rest_time_layout);
	        rest_time_layout.setVisibility(View.VISIBLE);
	        
	        Button top_right_button = (Button)findViewById(R.id.top_right_button);
	        top_right_button.setVisibility(View.INVISIBLE);

			// The timer is created here but started inside CopyRunnable, so the countdown begins
			// on the worker thread.
			mRestTimeCountDownTimer = new RestTimeCountDownTimer(mTotalTime, mCountDownInterval);
			mProgressBar = (ProgressBar)findViewById(R.id.rest_time_progressbar);
			mProgressBar.setMax((int) (mTotalTime/1000));

			mCopyThread = new Thread(new CopyRunnable());
			mCopyThread.start();
	    }
	    else{
	        mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertCreateCNumFail));
	    }
    }

    /**
     * Every terminal handler branch ends here, so the timer is stopped and the server connection
     * closed on each outcome.
     */
    public void finish(){
        super.finish();
        if(mRestTimeCountDownTimer != null){
        	mRestTimeCountDownTimer.cancel();
        }
        if(mHsa != null){
        	mHsa.disconnect();
        }
    }

    public void onBackPressed(){
        super.onBackPressed();

        if(mHsa != null){
        	mHsa.disconnect();
        }

        // The timer field is non-null whenever mCopyThread exists, because both are set together
        // in onOKButtonClick.
        if(mCopyThread!= null && mCopyThread.isAlive()){
        	mCancelFlag = true;
        	mRestTimeCountDownTimer.cancel();
            mCopyThread.interrupt();
        }
    }
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_cert_mgr_copy);
		Button top_right_button = (Button)findViewById(R.id.top_right_button);
		top_right_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onOKButtonClick(view);
			}
			
		});
        // Created in onCreate on the main thread, so handleMessage runs on the UI thread and may
        // update views and finish.
        mHandler = new Handler(){
			public void handleMessage(Message msg){
				Intent intent = getIntent();
				// Each terminal branch follows one pattern: put the outcome in
				// "xecure_smart_result_key", set RESULT_OK even for failures, dismiss the dialog
				// and finish.
				if(msg.what == mResultForImportCertOK){
					intent.putExtra("xecure_smart_result_key", 2);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
				else if(msg.what == mResultForImportCertFail){
					intent.putExtra("xecure_smart_result_key", 3);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
				else if(msg.what == mResultForImportCertCancel){
					intent.putExtra("xecure_smart_result_key", 4);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
				else if(msg.what == mResultForImportCertCopyFail){
					intent.putExtra("xecure_smart_result_key", 5);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
				else if(msg.what == mResultForImportCertCreateCNumOK){
					mTextview = (TextView)findViewById(R.id.cnum);
					mTextview.setText("인증번호 : " + mCnum);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}
				}
				else if(msg.what == mResultForImportCertCreateCNumFail){
					intent.putExtra("xecure_smart_result_key", 8);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
				else if(msg.what == mResultForImportCertWrongVID){
					intent.putExtra("xecure_smart_result_key", 10);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
				else if(msg.what == mResultForImportCertNotExistSDCard){
					intent.putExtra("xecure_smart_result_key", 6);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
				else if(msg.what == mResultForImportCertConnectionDone){
					intent.putExtra("xecure_smart_result_key", 9);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
				else if(msg.what == mResultForImportCertNetworkError){
					intent.putExtra("xecure_smart_result_key", 11);
					setResult(RESULT_OK, intent);

					if(mProgressBarDialog != null){
						mProgressBarDialog.dismiss();
					}

					finish();
				}
			}
		};

		// Called last so the handler and button listener are ready before any worker message can
		// arrive.
		getCNum();
    }

    /**
     * Counts down the copy wait; when it runs out, onFinish posts the ConnectionDone code, giving
     * result extra 9.
     */
    private class RestTimeCountDownTimer extends CountDownTimer{

    	public RestTimeCountDownTimer(long millisInFuture, long countDownInterval){
    		super(millisInFuture, countDownInterval);
    	}

		public void onFinish(){
			mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertConnectionDone));
		}

		public void onTick(long millisUntilFinished){
			TextView restTimeView = (TextView)findViewById(R.id.rest_time_text);
			restTimeView.getText().toString();

			// Example: 125000 ms left gives remainTime 125, minutes 2 and seconds 5, shown
			// zero-padded as 2분 05초; below one minute only seconds are shown.
			int remainTime = (int)(millisUntilFinished/1000);
			int minutes = remainTime/60;
			int seconds = remainTime%60;

			if(minutes != 0){
				restTimeView.setText("인증서를 가져오고 있는 중입니다.\n" + "남은 시간 : " + minutes + "분 " + ((seconds < 10) ? ("0" + seconds + "초") : (seconds + "초")));
			}
			else{
				restTimeView.setText("인증서를 가져오고 있는 중입니다.\n" + "남은 시간 : " + ((seconds < 10) ? ("0" + seconds + "초") : (seconds + "초")));
			}

		    // Increments once per tick, so the bar shows elapsed seconds against the maximum of
		    // 180.
		    mProgressStatus = mProgressStatus+1;
			mProgressBar.setProgress(mProgressStatus);
		}
    }

    private class CopyRunnable implements Runnable{
    	public void run(){
    	    // Started before the blocking authenticate call, so the countdown covers the whole
    	    // wait for the server.
    	    mRestTimeCountDownTimer.start();
    	    
            byte[] caCertBytes;
            byte[] privKey;

    	    File sdcardDirectory = XecureSmartCertMgrCopy.this.getFilesDir();
    	    Message msg;

    	    // authenticate blocks; a back press during the wait sets mCancelFlag, and the thread
    	    // then returns without posting anything.
    	    mGetCertificateResult = mHsa.authenticate();
    	    if(mCancelFlag){
    	    	return;
    	    }
    	    
    	    if(mGetCertificateResult == 0){
    	    	try{
    	    		// The receive buffer is written as the DER certificate and the send buffer as
    	    		// the private key.
    	    		caCertBytes = mHsa.getReceiveBuffer();
    	    		privKey = mHsa.getSendBuffer();

    	    		// The target is the app's files directory from getFilesDir; if it is not
    	    		// writable, the NotExistSDCard code gives result extra 6.
    	    		if(sdcardDirectory.canWrite()){
    	    			File norteviaDirectory = new File(sdcardDirectory, "nortevia");
    	    			if(!norteviaDirectory.exists()){
    	    				norteviaDirectory.mkdir();
    	    				Log.d("XecureSmart", "Directory does not exists. Make directory.");
    	    			}

    	    			File tempFile = new File(sdcardDirectory, "nortevia/SignCert.der");
    	    			File privKeyFile = new File(sdcardDirectory, "nortevia/SignPri.key");

    	    			FileOutputStream fos = new FileOutputStream(tempFile);
    	    			FileOutputStream keyFos = new FileOutputStream(privKeyFile);

    	    			fos.write(caCertBytes);
    	    			keyFos.write(privKey);

    	    			fos.close();
    	    			keyFos.close();

    	    			// An import result of 0 counts as success; any other value posts
    	    			// ImportCertFail, giving result extra 3.
    	    			int iRet = CertMgr.getInstance().importCertificateWithDer(1401, null, tempFile.getAbsolutePath(), privKeyFile.getAbsolutePath(), null, null, 1);

    	    			Log.d("XecureSmart", "importCert result : " + iRet);

    	    			if(iRet == 0){
    	    				msg = mHandler.obtainMessage(mResultForImportCertOK);
    	    			}
    	    			else{
    	    				msg = mHandler.obtainMessage(mResultForImportCertFail);
    	    			}

    	    			// Both files are deleted after the import whatever its result; File.delete
    	    			// removes the directory only if it is then empty.
    	    			tempFile.delete();
    	    			privKeyFile.delete();
    	    			norteviaDirectory.delete();
    	    		}
    	    		else{
    	    			msg = mHandler.obtainMessage(mResultForImportCertNotExistSDCard);
    	    		}
    	    	}
    	    	catch(IOException e){
    	    		Log.d("XecureSmart", "Could not write file");
    	    		// A write or close failure is reported with the same CopyFail code, result
    	    		// extra 5, as a failed authenticate.
    	    		msg = mHandler.obtainMessage(mResultForImportCertCopyFail);
    	    	}
    	    }
    	    else{
    	    	msg = mHandler.obtainMessage(mResultForImportCertCopyFail);
    	    }

    	    mHandler.sendMessage(msg);
    	}
    }

    private class GetCNNumRunnable implements Runnable{
	    public void run(){
            Intent intent = getIntent();
            String vidValue = intent.getStringExtra(mVidKey);

            mHsa = new AuthClient(getString(R.string.xecure_server_address), 9500,
            		getString(R.string.xecure_server_address), 9500,
            		vidValue);

            // Return code 0 leads to requestAuthNumber; -211 and -209 map to the WrongVID and
            // ConnectionDone codes, and every other value maps to NetworkError, result extra 11.
            mGetCNumResult = mHsa.fetchAuthNumberCode();
    		Log.d("XecureSmart", "putIDV return value : " + mGetCNumResult);

            // Cancel is checked before the return code, so a cancelled request reports Cancel,
            // result extra 4, whatever the server returned.
            if(mCancelFlag){
            	mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertCancel));
            }
            else if(mGetCNumResult == 0){
                try {        	
                    mCnum = mHsa.requestAuthNumber();

                    mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertCreateCNumOK));
    	    		// Set after the OK message is posted; the button checks this flag, not mCnum,
    	    		// before copying.
    	    		mCompleteGetCNum = true;
                } catch (RecordException e) {
                	Log.d("XecureSmart", "KSException Error : " + e.getMessage());
                    mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertCreateCNumFail));
                }
            }
            else if(mGetCNumResult == -211){
                mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertWrongVID));
            }
            else if(mGetCNumResult == -209){
                mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertConnectionDone));
            }
            else{
            	mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertNetworkError));
            }
    	}
    }
}
