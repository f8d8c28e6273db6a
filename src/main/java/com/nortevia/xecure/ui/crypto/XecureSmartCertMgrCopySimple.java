package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.certificate.CertificateClient;

public class XecureSmartCertMgrCopySimple extends Activity
{
	public static final int mXecureSmartCertMgrCopySimpleID = 72700;
	private ProgressDialog mProgressDialog = null;
	private CertificateClient mKSICRProtocol = null;
	private Handler mHandler = null;
	private String mResultCode = null;
	private String mResultMessage = null;
	private String mCertificateNumber = null;
	
    /**
     * Runs on a worker thread. Results reach the UI thread only as handler messages: 2 is import
     * success, 3 is import failure, 4 is a write error, 5 is an unwritable directory, 6 is a
     * failed certificate request.
     */
    private class ImportRunnable implements Runnable
    {
    	public ImportRunnable ()
    	{
    	}
    	
    	public void run()
    	{
        	// Both paths point at the app's private files directory, so the certificate and key
        	// files end up in the same "nortevia" folder.
        	File lSDCard = getFilesDir();
        	File lRoot = getFilesDir();
        	// 앱 전용 저장소의 경로를 가져온 후 해당 경로 밑에 인증서를 저장 해야하므로 경로 구문 정보가 필요
        	
    		// 인증서 및 개인키 가져오기
        	if(mCertificateNumber != null)
			{
		    	try
		    	{
		    		
			    	Hashtable<String,Object> lResult = mKSICRProtocol.requestR2();

			    	mResultCode = (String)lResult.get("CODE");
					mResultMessage = (String)lResult.get("MESSAGE");

					// Only SC201 counts as a successful certificate delivery. Any other code ends
					// the flow with message 6.
					if(!mResultCode.equals("SC201"))
					{
						Log.d("XecureSmart", "import2 (Import Cert) Fail [ResultCode : ResultMsg] [" + mResultCode + " : " + mResultMessage + "]");
						mHandler.sendMessage(mHandler.obtainMessage(6));
					}					
					else
					{
						Log.d("XecureSmart", "import2 (Import Cert) Success [ResultCode : ResultMsg] [" + mResultCode + " : " + mResultMessage + "]");
				    	
						byte[] lCertificate = (byte[])lResult.get("CERT");
						byte[] lPrivatekey = (byte[])lResult.get("KEY");
						
						if (lSDCard.canWrite()) 
						{//저장 경로 권한 확인
							
							File lFile_Folder = new File(lSDCard, "nortevia");
							
							if(!lFile_Folder.exists())
							{//softforum이라는 폴더가 있는지 유무 check
								boolean lbResultMkDir = lFile_Folder.mkdir();
								// directory 생성 후 결과 값 받음
								
								Log.d("XecureSmart", "Make directory result : " + lbResultMkDir);
							}
							
							File lFile_Cert = new File(lSDCard, "nortevia/SignCert.der");
							//certificate File 생성
					
							File lFile_PrivateKey = new File(lRoot, "nortevia/SignPri.key");
							// key File 생성
					
							FileOutputStream lCertOutStream = new FileOutputStream(lFile_Cert);
							// cert 저장 할 outputstream
							
							FileOutputStream lPrivateKeyOutStream = new FileOutputStream(lFile_PrivateKey);
							// key 저장 할 outputstream
								
							lCertOutStream.write(lCertificate);
							// 실제 저장
									
							lPrivateKeyOutStream.write(lPrivatekey);
							// 실제 저장	
							
							lCertOutStream.close();
							// Both streams are closed before importCert, so the library reads
							// fully written files.
							lPrivateKeyOutStream.close();
							
							int lResultImportCert = CertMgr.getInstance().importCert(1401, null, null, null,
							lFile_Cert.getAbsolutePath(), lFile_PrivateKey.getAbsolutePath(),
							null, null);
							// CertMgr libaray 에 importCert가 존재
							Log.d("XecureSmart", "importCert result : " +  lResultImportCert);
							
							if(lResultImportCert == -1)
							{
								mHandler.sendMessage(mHandler.obtainMessage(3));
								// Cert Import 실패
							}
							else
							{
								mHandler.sendMessage(mHandler.obtainMessage(2));
								// Import Success -> Result push
							}
							
							// The temporary files are removed whatever the import result was. The
							// folder is deleted last because it must be empty for delete to
							// succeed.
							lFile_Cert.delete();
							lFile_PrivateKey.delete();
							lFile_Folder.delete();
							
						}
						else
						{
							mHandler.sendMessage(mHandler.obtainMessage(5));
							// 저장 경로 권한 획득 실패
						}
						
					}
		    	}
		    	catch(IOException ex)
		    	{
		    		Log.d("XecureSmart", "Could not write file");
		    		mHandler.sendMessage(mHandler.obtainMessage(4));
		    		// write file 에러
		    	}
			}
			
		}
    }
    
    /**
     * Must run after mHandler is created, because a failure here sends message 7. On success,
     * SC200 shows the number for the user to confirm against.
     */
    private void getCertificateNumber()
    {
    	TextView lCertificateNumberView = (TextView) findViewById(R.id.simple_cnum);
    	Hashtable<String,Object> lResult = mKSICRProtocol.requestR1();

		mResultCode = (String)lResult.get("CODE");
		mResultMessage = (String)lResult.get("MESSAGE");
		mCertificateNumber = (String) lResult.get("RANDOMNUMBER");
		
		if (mResultCode.equals("SC200"))
		{
			Log.d("XecureSmart", "import1 (Create cnum) Success [ResultCode : ResultMsg] [" + mResultCode +" : " + mResultMessage + "]");
			lCertificateNumberView.setText("인증번호 : " + mCertificateNumber);
		}
		else	
		{
			mHandler.sendMessage(mHandler.obtainMessage(7));
		}
		
    }
    
	/**
	 * The dialog is shown before the thread starts, so a result message always finds it to
	 * dismiss.
	 */
	private void importCertificate(View _view)
	{
		//Thread 동작 -> import
		Thread aImportThread = new Thread(new ImportRunnable());
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.xecure_smart_cert_mgr_copy_copying));
		mProgressDialog.setMessage("인증번호 : " + mCertificateNumber);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface _dialog)
			{
				// Cancelling only interrupts the worker; no result message is sent from here.
				if (aImportThread.isAlive())
				{
					aImportThread.interrupt();
				}
			}
		});

		mProgressDialog.show();

		aImportThread.start();
	}

	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_copy_simple);

		mKSICRProtocol = new CertificateClient(getString(R.string.xecure_server_address), 10500);
		// 인증서 서버와 통신하기 위한 객체 생성

		
		Button lButton = (Button)findViewById(R.id.top_right_button);
		lButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View _view)
			{
				importCertificate(_view);
			}
		});
		
		// Maps internal message codes to the caller's result key: 2→2, 3→3, 4→5, 5→6, 6→7, 7→8.
		// Every path returns RESULT_OK, so the caller must read the key to tell success from
		// failure.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message _msg)
			{
				// Reuses the launching intent as the result data, so its extras go back to the
				// caller along with the key.
				Intent lIntent = getIntent();
				
				if (_msg.what == 2)
				{
					lIntent.putExtra("xecure_smart_result_key", 2);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, lIntent);
					
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
					finish();
				}
				// Import Success 인증서 일 때
				
				else if (_msg.what == 3)
				{
					lIntent.putExtra("xecure_smart_result_key", 3);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, lIntent);
					
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
					finish();
				}
				// 인증서 import 실패

				else if (_msg.what == 4)
				{
					lIntent.putExtra("xecure_smart_result_key", 5);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, lIntent);
					
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
					finish();
				}
				// file write error -> Result push
				
				else if (_msg.what == 5)
				{
					lIntent.putExtra("xecure_smart_result_key", 6);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, lIntent);
					
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
					finish();
				}
				// 저장 경로 file write 권한 얻지 못했을 때
				else if (_msg.what == 6)
				{
					lIntent.putExtra("xecure_smart_result_key", 7);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, lIntent);
					
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
					finish();
				}
				// 서버 인증서 요청 실패
				
				else if (_msg.what == 7)
				{
					lIntent.putExtra("xecure_smart_result_key", 8);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, lIntent);
					
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
					finish();
				}
				// 서버 create cnum 실패
			}	
		};
		
		// Requested during onCreate so the number is already on screen before the user presses
		// import.
		getCertificateNumber();
		// Simple Import 에서는 사용자가 현재 VID에 따른 인증번호를 받고 Import 하기 때문에
		// Cnum절차를 먼저 거치고 Cnum 을 보여주어야 한다.
		

	}
}
