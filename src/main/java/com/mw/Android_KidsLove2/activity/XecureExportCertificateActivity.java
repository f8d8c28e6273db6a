/*
 * Fetches a 12-character authentication code from a certificate-sharing server and shows it in
 * three groups; a button tap then uploads the certificate, key and password received in the
 * launching intent. requestAuthCode builds the connection on one thread and polls for it from
 * another, and exportCertificate runs the upload on a third. Each outcome goes through showResult,
 * which posts a ResultDialogRunnable to the handler. That dialog's button calls closeWithResult,
 * which releases library objects, stops threads and finishes with a result.
 */
package com.mw.Android_KidsLove2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileUpload;
import com.nortevia.xecurecertshare.util.XCSError;

public class XecureExportCertificateActivity extends MActivity implements
		View.OnClickListener {
	private String serverUrl = "https://www.childcare.go.kr/";

	private ProgressDialog progressDialog;
	String unusedText = "";
	private XCSCertificate certificate = null;
	/**
	 * Written by the connect thread and read by the auth and export threads, hence volatile; it
	 * stays null until construction succeeds.
	 */
	private volatile XCSMobileUpload mobileUpload = null;
	private String password = "";

	private String authCode = null;
	private final int authCodeLength = 12; // 인증번호 길이는 12자리이며 변경하지 마세요.
	private String certNumber1;
	private String certNumber2;
	private String certNumber3;
	/**
	 * Becomes 1 once the upload object exists; the auth thread polls it, and closeWithResult
	 * checks it before releasing mobileUpload.
	 */
	private volatile int connectState = 0;
	private byte[] certDer = null;
	private byte[] keyDer = null;
	private byte[] kmCertDer = null;
	private byte[] kmKeyDer = null;

	/**
	 * Set to 1 once an outcome has been reported, so a later path shows no second dialog; reset to
	 * 0 after the code is displayed so the export success path can still report.
	 */
	private int finishedFlag = 0;
	private int certReadyFlag = 0;
	private Thread authThread;
	private Thread connectThread;
	private Thread exportThread;
	/**
	 * Internal outcome codes, all distinct from Activity.RESULT_CANCELED (0), which back and the
	 * left button use.
	 */
	private final int resultAuthFail = 1;
	private final int resultExportFail = 2;
	private final int resultSuccess = 3;
	String message = "";
	Handler handler;
	XCSError xcsError;
	private String errorMessage = "";

	private String statusText = "";
	private int resultCode;

	final Context context = this;

	/**
	 * Called from worker threads; it dismisses the waiting dialog, appends the library's last
	 * error code to non-success messages, and posts the dialog so it is built on the UI thread.
	 */
	private void showResult(String msg, int res) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		message = msg;
		if (res != resultSuccess) {
			message += "\n";
			message += ("Result : " + xcsError.getLastErrorCode());
		}

		handler.post(new ResultDialogRunnable(this, res));
	}

	/**
	 * Creates the handler on the calling thread, the main thread via onCreate; this must happen
	 * before any worker calls showResult or showAuthCode, since both post through it.
	 */
	private void showWaitingDialog(String msg) {
		handler = new Handler();
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "Waiting", msg, true,
					false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Releases library objects only if they were created, interrupts live workers and drops key
	 * material, then maps the internal code to an activity result; an unrecognized code finishes
	 * without calling setResult.
	 */
	final void closeWithResult(int res) {
		if (connectState == 1) {
			if (mobileUpload != null) {
				mobileUpload.releaseObject();
			}
		}

		if (certReadyFlag == 1) {
			if (certificate != null) {
				certificate.releaseObject();
			}
		}

		if (authThread != null) {
			if (authThread.isAlive()) {
				// 실행 중인 thread 종료
				authThread.interrupt();
			}
		}

		if (connectThread != null) {
			if (connectThread.isAlive()) {
				// 실행 중인 thread 종료
				connectThread.interrupt();
			}
		}

		if (exportThread != null) {
			if (exportThread.isAlive()) {
				// 실행 중인 thread 종료
				exportThread.interrupt();
			}
		}

		mobileUpload = null;
		certificate = null;
		certDer = null;
		keyDer = null;
		kmCertDer = null;
		kmKeyDer = null;

		System.gc();

		Intent intent = getIntent();

		if (res == resultAuthFail) {
			setResult(100000);
		} else if (res == resultExportFail) {
			setResult(11000);
		} else if (res == resultSuccess) {
			setResult(Activity.RESULT_OK, intent);
		} else if (res == Activity.RESULT_CANCELED) {
			setResult(Activity.RESULT_CANCELED, intent);
		}

		finish();
	}

	/**
	 * Posts to the UI thread because it is called from the auth thread; the views are made
	 * non-focusable and non-clickable so the code is only displayed.
	 */
	private void showAuthCode() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {

					TextView tv = (TextView) findViewById(R.id.cert_number1);
					tv.setFocusable(false);
					tv.setClickable(false);
					tv.setText(certNumber1);
					tv = (TextView) findViewById(R.id.cert_number2);
					tv.setFocusable(false);
					tv.setClickable(false);
					tv.setText(certNumber2);
					tv = (TextView) findViewById(R.id.cert_number3);
					tv.setFocusable(false);
					tv.setClickable(false);
					tv.setText(certNumber3);


				} catch (Exception e) {
					Log.d("XecureCertShare", "Fail to print screen authentication code.");
				}
			}
		});

	}

	/**
	 * Cuts the code into consecutive four-character groups, e.g. "123456789012" gives "1234",
	 * "5678", "9012"; a trailing partial group or any group after the third is not stored.
	 */
	private void splitAuthCode(String code) {
		String unit = "";
		int unitcnt = 0;


		for (int i = 1; i <= code.length(); i++) {
			unit += (code.charAt(i - 1));


			if (i % 4 == 0 && i != 0) {
				if (unitcnt == 0) {
					certNumber1 = unit;
				}
				if (unitcnt == 1) {
					certNumber2 = unit;
				}
				if (unitcnt == 2) {
					certNumber3 = unit;
				}

				unitcnt++;
				unit = "";
			}
		}
	}
	/**
	 * A failure here is only logged and leaves connectState at 0, so the poll in requestAuthCode
	 * runs out and reports an auth failure.
	 */
	protected void connectServer() {
		connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mobileUpload = new XCSMobileUpload(serverUrl);
					connectState = 1;
				} catch (Exception e) {
					Log.d("XecureCertShare", "Fail to connect thread.");
				}
			}
		});

		connectThread.start();
	}

	/**
	 * A second tap while an export is running is ignored; this progress dialog, unlike the waiting
	 * one, is cancelable.
	 */
	protected void exportCertificate() {
		if (exportThread != null && exportThread.isAlive()) {
			return;
		}
		statusText = "인증서를 내보내는 중입니다.";
		progressDialog = ProgressDialog.show(this, "Waiting", "인증서를 내보내는 중입니다.", true, true);
		exportThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("KSO","expoertCertificate mCertificateDER : " + certDer);
					Log.d("KSO","expoertCertificate mKeyDER : " + keyDer);
					Log.d("KSO","expoertCertificate mKMCertificateDER : " + kmCertDer);
					Log.d("KSO","expoertCertificate mKMKeyDER : " + kmKeyDer);
					if (certificate != null) {
						certificate.releaseObject();
					}
					certificate = new XCSCertificate();
					certificate.initialize(certDer, keyDer, kmCertDer, kmKeyDer);

					if (certificate != null)
						certReadyFlag = 1;
					Log.d("KSO","export cert mXCSCertificate : " + certificate);
					// A nonzero return means failure; if no connection was made, mobileUpload is
					// null and the catch below reports an export failure.
					if (mobileUpload
							.exportCertificate(password, certificate) != 0) {
						finishedFlag = 1;
						errorMessage = "인증서 내보내기에 실패하였습니다.";
						resultCode = resultExportFail;
						showResult(errorMessage, resultCode);
					} else {
						if (finishedFlag == 0) {
							finishedFlag = 1;
							errorMessage = certificate.getSubjectRDN()
									+ "\n"
									+ "내보내기에 성공하였습니다." + "\n" + "이제 PC에서 인증서 가져오기 동작을 수행해 주세요.";
							resultCode = resultSuccess;
							showResult(errorMessage, resultCode);
						}
					}
				} catch (Throwable e) {
					finishedFlag = 1;
					errorMessage = "인증서 내보내기에 실패하였습니다.";
					resultCode = resultExportFail;
					showResult(errorMessage, resultCode);
				}
			}
		});
		exportThread.start();
	}

	/**
	 * Shows the waiting dialog, which also creates the handler, then on a worker thread starts the
	 * connection, waits for it, fetches the code and displays it or reports failure.
	 */
	protected void requestAuthCode() {

		statusText = "인증번호를 가져오는 중 입니다.";
		showWaitingDialog("인증번호를 가져오는 중 입니다.");
		authThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connectServer();

					Thread.sleep(500);

					int connectTimeout;
					if (connectState != 1) {
						connectTimeout = 0;
						// Up to four passes, each sleeping one second between two checks; on the
						// fourth, connectTimeout is 3 and a failure is reported if none has been,
						// so the total wait is about 4.5 seconds.
						for (int i = 0; i <= 3; i++) {
							if (connectState == 1) {
								authCode = mobileUpload.getAuthenticateCode();
								break;
							}

							if (connectTimeout > 3)
							{
							}
							else
							{
								Thread.sleep(1000);
							}
							if (connectState == 1) {
								authCode = mobileUpload.getAuthenticateCode();
								break;
							}

							if (connectTimeout == 3) {
								if (finishedFlag == 0) {
									finishedFlag = 1;
									errorMessage = "인증번호 가져오기에 실패하였습니다.";
									resultCode = resultAuthFail;
									showResult(errorMessage, resultCode);
								}
								connectTimeout = 0;
							}
							connectTimeout++;
						}
					} else {
						authCode = mobileUpload.getAuthenticateCode();
					}
				} catch (Exception e) {
					if (finishedFlag == 0) {
						finishedFlag = 1;
						errorMessage = "인증번호 가져오기에 실패하였습니다.";
						resultCode = resultAuthFail;
						showResult(errorMessage, resultCode);
					}
				}
				// Skipped when a failure was already reported above, since finishedFlag is then 1.
				if (finishedFlag == 0) {
					finishedFlag = 1;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					if (authCode != null) {
						// Any length other than authCodeLength counts as failure, so splitAuthCode
						// always fills all three groups.
						if (authCode.length() != authCodeLength) {
							errorMessage = "인증번호 가져오기에 실패하였습니다.";
							resultCode = resultAuthFail;
							showResult(errorMessage, resultCode);
						} else {
							splitAuthCode(authCode);	//인증번호 12자리 -> 3개로 변경
							showAuthCode();
							finishedFlag = 0;
						}
					} else {
						errorMessage = "인증번호 가져오기에 실패하였습니다.";
						resultCode = resultAuthFail;
						showResult(errorMessage, resultCode);
					}
				}
			}


		});

		authThread.start();
	}

	// =========== event override =================

	@Override
	public void onBackPressed() {
		closeWithResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		if (view.getId() == R.id.btn_left) {
			closeWithResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_cert_send);

		((TextView) findViewById(R.id.text_title)).setText(R.string.talkback_sendcert);
		((TextView) findViewById(R.id.text_cert_send_1)).setText(Html.fromHtml(getString(R.string.send_cert_explain_1)));
		((TextView) findViewById(R.id.text_cert_send_2)).setText(Html.fromHtml(getString(R.string.send_cert_explain_2)));
		((TextView) findViewById(R.id.text_cert_send_3)).setText(Html.fromHtml(getString(R.string.send_cert_explain_3)));
		((TextView) findViewById(R.id.text_cert_send_4)).setText(Html.fromHtml(getString(R.string.send_cert_explain_4)));

		Button btnExportCertificate = (Button) findViewById(R.id.btn_export_cert);

		xcsError = new XCSError();

		// A missing extra reads as null.
		Intent intent = getIntent();
		certDer = intent.getByteArrayExtra("mCertificateDER");
		keyDer = intent.getByteArrayExtra("mKeyDER");
		kmCertDer = intent.getByteArrayExtra("mKMCertificateDER");
		kmKeyDer = intent.getByteArrayExtra("mKMKeyDER");
		password = intent.getStringExtra("mPassword");

		requestAuthCode();

		btnExportCertificate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportCertificate();
			}
		});
	}
}
