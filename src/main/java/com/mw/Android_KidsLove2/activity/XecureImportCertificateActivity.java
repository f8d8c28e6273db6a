/*
 * Runs a two-step certificate import. On creation it shows a blocking progress dialog and, on
 * background threads, creates a download client and polls for a 12-character authentication code,
 * which it shows in three 4-character fields. When the import button is pressed, another thread
 * fetches the certificate, writes the signing certificate and key to temporary files in the app's
 * external files directory, passes their paths to the certificate manager's import, then deletes
 * them. Failures go through showResult, which posts a modal dialog whose OK button calls
 * finishWithResult; success flips to a summary page. The handler made in showProgress and the
 * resultSent flag are shared by all these threads.
 */
package com.mw.Android_KidsLove2.activity;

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
import android.widget.ViewFlipper;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

import java.io.File;
import java.io.FileOutputStream;

public class XecureImportCertificateActivity extends MActivity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    Context context;
    Intent intent;
    /**
     * Created in onCreate before any worker thread starts, because showResult reads its last error
     * code.
     */
    XCSError lastError;

    private String authCode;
    private Thread authThread;
    private Thread certThread;
    private Thread connectThread;

    private String serverUrl = "https://www.service.example/";
    String pendingMessage = "";
    /**
     * Created in showProgress on the UI thread, so runnables posted from worker threads by
     * showResult and showAuthCode run on the main looper; those methods must not run before
     * showProgress.
     */
    Handler handler;
    private ViewFlipper viewFlipper;

    /**
     * Expected code length; splitAuthCode fills exactly three 4-character parts at this length.
     */
    private final int authCodeLength = 12;
    /**
     * Set to 1 by the connect thread once the download client exists; volatile so the polling auth
     * thread sees the change. Cleanup releases the client only in that state.
     */
    private volatile int connectState = 0;
    /**
     * Set to 1 when a result has been reported, or while the auth code is checked, so later
     * failures skip their dialog; reset to 0 after a good code so the certificate step can still
     * report.
     */
    private int resultSent = 0;
    private int certState = 0;

    /**
     * Internal outcome codes passed to showResult and mapped to activity results in
     * finishWithResult, where 0 means cancel.
     */
    private final int resultAuthFail = 1;
    private final int resultCertFail = 2;
    private final int resultSuccess = 3;
    private int resultCode;

    /**
     * Read by ErrorDialogRunnable when it builds the dialog, so it must be set before that
     * runnable is posted.
     */
    String dialogMessage = "";
    private String progressMessage = "";
    private String errorMessage = "";

    private byte[] certDer = null;
    private byte[] keyDer = null;
    private byte[] kmCertDer = null;
    private byte[] kmKeyDer = null;
    /**
     * Shared by the connect, auth and cert threads and the UI thread; volatile so a client created
     * on the connect thread is visible to the others.
     */
    private volatile XCSMobileDownload downloader = null;
    private XCSCertificate certificate = null;

    /**
     * Handed to AlertDialog.Builder by ErrorDialogRunnable.
     */
    final Context activityContext = this;

    private String authCodePart1;
    private String authCodePart2;
    private String authCodePart3;

    /**
     * Static, so it outlives this activity instance; set only on the success path of
     * requestCertificate.
     */
    public static boolean certImported = false;
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The left title button cancels: finishWithResult(0) maps to RESULT_CANCELED.
        if (v.getId() == R.id.btn_left) {
            finishWithResult(0);
        }
    }
    
    private void showResult(String message, int resultCode) {

        // The progress dialog is dismissed by whichever thread reports the result, before the
        // message dialog is queued.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        dialogMessage = message;
        // Failure messages get an extra line of the form "Result : " followed by lastError's last
        // error code.
        if (resultCode != resultSuccess) {
            dialogMessage += "\n";
            dialogMessage += "Result : " + lastError.getLastErrorCode();
        }

        // Callers are worker threads, so the dialog is posted to the UI-thread handler instead of
        // being shown directly.
        handler.post(new ErrorDialogRunnable(this, resultCode));
    }
    
    private void showProgress(String message) {
        // A new handler is bound to the calling thread's looper on every call; the caller here
        // runs on the UI thread.
        handler = new Handler();
        // Only the first call creates a dialog; it is indeterminate and not cancelable, so the
        // user waits for the auth thread.
        if (progressDialog == null) {
            try {
                progressDialog = ProgressDialog.show(this, "Waiting", message, true, false);
                progressDialog.setCanceledOnTouchOutside(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    final void finishWithResult(int resultCode) {

        // Stops any worker still running before the shared client and buffers are dropped; an
        // interrupt only breaks blocking calls such as Thread.sleep, so a thread inside a client
        // call may still finish.
        if (authThread != null && authThread.isAlive()) {
            authThread.interrupt();
        }
        if (certThread != null && certThread.isAlive()) {
            certThread.interrupt();
        }
        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
        }

        // The client is released only if the connect thread got as far as creating it.
        if (downloader != null && connectState == 1) {
            downloader.releaseObject();
        }

        // Clearing the certificate and key references lets them be collected; System.gc is only a
        // request.
        downloader = null;
        certificate = null;
        certDer = null;
        keyDer = null;
        kmCertDer = null;
        kmKeyDer = null;

        System.gc();

        Intent intentResult = this.getIntent();
        
        // Auth failure gives 100000, certificate failure 12000, success RESULT_OK with the
        // launching intent, 0 RESULT_CANCELED; any other value leaves the result unset.
        if (resultCode == resultAuthFail) {
            setResult(100000);
        } else if (resultCode == resultCertFail) {
            setResult(12000);
        } else if (resultCode == resultSuccess) {
            setResult(RESULT_OK, intentResult);
        } else if (resultCode == 0) {
            setResult(RESULT_CANCELED, intentResult);
        }

        finish();
    }

    private void showAuthCode() {

        // Called from the auth thread, so the three text views are filled through the handler on
        // the UI thread and made display-only.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView tv1 = (TextView) findViewById(R.id.cert_number1);
                    tv1.setFocusable(false);
                    tv1.setClickable(false);
                    tv1.setText(authCodePart1);
                    TextView tv2 = (TextView) findViewById(R.id.cert_number2);
                    tv2.setFocusable(false);
                    tv2.setClickable(false);
                    tv2.setText(authCodePart2);
                    TextView tv3 = (TextView) findViewById(R.id.cert_number3);
                    tv3.setFocusable(false);
                    tv3.setClickable(false);
                    tv3.setText(authCodePart3);
                } catch (Exception ex) {
                    Log.d("XecureCertShare", "Fail to print screen authentication code.");
                }
            }
        });

    }
    
    private void initNoop() {}

    @Override
    public void onBackPressed() {
        // Back acts like the cancel button, including stopping the workers.
        finishWithResult(0);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    // Splits the code into consecutive 4-character parts.
    private void splitAuthCode(String authCode) {
        // countDigits counts finished groups; result collects the characters of the current group.
        int countDigits = 0;
        String result = "";
        for (int k = 1; k <= authCode.length(); k++) {
            result += authCode.charAt(k-1);
            // k counts from 1, so every fourth character closes a group: for "ABCDEFGHIJKL" the
            // parts become "ABCD", "EFGH" and "IJKL". A trailing partial group or any group after
            // the third is not stored.
            if (k % 4 == 0 && k != 0) {
                if (countDigits == 0) {
                    authCodePart1 = result;
                }
                if (countDigits == 1) {
                    authCodePart2 = result;
                }
                if (countDigits == 2) {
                    authCodePart3 = result;
                }
                result = "";
                countDigits++;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_cert_get);
        context = this;
        intent = getIntent();
        TextView tvTitle = (TextView) findViewById(R.id.text_title);

        tvTitle.setText(R.string.talkback_getcert);

        ((TextView)findViewById(R.id.text_cert_get_1)).setText(Html.fromHtml(getString(R.string.get_cert_explain_1)));
        ((TextView)findViewById(R.id.text_cert_get_2)).setText(Html.fromHtml(getString(R.string.get_cert_explain_2)));
        ((TextView)findViewById(R.id.text_cert_get_3)).setText(Html.fromHtml(getString(R.string.get_cert_explain_3)));
        ((TextView)findViewById(R.id.text_cert_get_4)).setText(Html.fromHtml(getString(R.string.get_cert_explain_4)));
        ((TextView)findViewById(R.id.text_cert_get_5)).setText(Html.fromHtml(getString(R.string.get_cert_explain_5)));

        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        Button btnImportCert = (Button) findViewById(R.id.btn_import_cert);
        // Must exist before requestAuthCode starts, because a failure there calls showResult,
        // which reads it.
        lastError = new XCSError();

        initNoop();

        // Starts the progress dialog, the connect thread and the polling auth thread; the import
        // button later needs the client created here.
        requestAuthCode();

        btnImportCert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestCertificate();
            }
        });
    }
    
    protected void connectDownloader() {
        // connectState becomes 1 only after the client is assigned and its URL extension set, so a
        // reader seeing 1 also sees a non-null client.
        connectThread = new Thread(new Runnable() {
            public void run() {
                try {
                    downloader = new XCSMobileDownload(serverUrl);
                    downloader.setURLExtension(".do");
                    connectState = 1;
                } catch (Exception e) {
                    // On failure connectState stays 0, and the auth thread's polling ends in an
                    // auth failure.
                    Log.d("XecureCertShare", "Fail to connect thread.");
                }
            }
        });

        connectThread.start();
    }

    protected void requestAuthCode() {
        final String statusWaiting = "인증번호를 가져오는 중 입니다.";
        progressMessage = statusWaiting;
        // Must run before the auth thread starts, because it creates the handler that thread posts
        // to.
        showProgress(statusWaiting);

        authThread = new Thread(new Runnable() {
            public void run() {
                try {
                    connectDownloader();
                    // Gives the connect thread a head start before the first check.
                    Thread.sleep(500);

                    // Polls in four rounds, each sleeping one second and then rechecking
                    // connectState, so the wait is at most about 4.5 seconds including the first
                    // 500 ms; on the fourth round (count 3) without a connection the auth failure
                    // is reported.
                    if (connectState != 1) {
                        int count = 0;
                        for (int i = 0; i <= 3; i++) {
                            if (connectState == 1) {
                                authCode = downloader.getAuthenticateCode();
                                break;
                            } else {
                                if (count <= 3) {
                                    Thread.sleep(1000);
                                }
                                if (connectState == 1) {
                                    authCode = downloader.getAuthenticateCode();
                                    break;
                                }

                                // resultSent is set before reporting, so the block after the loop
                                // skips a second report.
                                if (count == 3 && resultSent == 0) {
                                    resultSent = 1;
                                    errorMessage = "인증번호 가져오기에 실패하였습니다.";
                                    resultCode = resultAuthFail;
                                    showResult(errorMessage, resultCode);
                                    count = 0;
                                }

                                count++;
                            }
                        }
                    } else {
                        authCode = downloader.getAuthenticateCode();
                    }
                } catch (Exception e) {
                    if (resultSent == 0) {
                        resultSent = 1;
                        errorMessage = "인증번호 가져오기에 실패하였습니다.";
                        resultCode = resultAuthFail;
                        showResult(errorMessage, resultCode);
                    }
                }

                // Reached after a fetch or with a null code; the flag stays raised while the code
                // is checked.
                if (resultSent == 0) {

                    resultSent = 1;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (authCode == null) {
                        errorMessage = "인증번호 가져오기에 실패하였습니다.";
                        resultCode = resultAuthFail;
                        showResult(errorMessage, resultCode);
                    } else {
                        // Only a 12-character code is shown; the flag is then cleared so the
                        // certificate step can report its own outcome.
                        if (authCode.length() == authCodeLength) {
                            splitAuthCode(authCode);
                            showAuthCode();
                            resultSent = 0;
                        } else {
                            errorMessage = "인증번호 가져오기에 실패하였습니다.";
                            resultCode = resultAuthFail;
                            showResult(errorMessage, resultCode);
                        }
                    }
                }
            }
        });
        authThread.start();
    }

    protected void requestCertificate() {
        final String statusWaiting = "인증서를 가져오는 중입니다.";
        progressMessage = statusWaiting;
        // Unlike the auth progress, this dialog is cancelable; it replaces the field's earlier
        // dialog, and showResult or the success path dismisses it.
        progressDialog = ProgressDialog.show(this, "Waiting", statusWaiting, true, true);

        certThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // If the connect thread never created the client, downloader is null here and
                    // the handler below reports a certificate failure.
                    certificate = new XCSCertificate();
                    certificate = downloader.getCertificate();

                    certificate.getSerialAsString();
                    certificate.getIssuerRDN();

                    // Kept in fields so finishWithResult and the success path can clear them.
                    certDer = certificate.getCertificateDER();
                    keyDer = certificate.getKeyDER();
                    kmCertDer = certificate.getKMCertificateDER();
                    kmKeyDer = certificate.getKMKeyDER();

                    // Proceeds when either the signing pair or the KM pair is complete, since &&
                    // binds tighter than ||.
                    if (certDer != null && keyDer != null || kmCertDer != null && kmKeyDer != null) {
                        certState = 1;

                        // Both directories are the app-specific external files directory; the
                        // files go in a subfolder, created if missing.
                        final File certDirectory = getExternalFilesDir(null);
                        final File keyDirectory = getExternalFilesDir(null);
                        String path = getExternalFilesDir(null).getAbsolutePath() + "/nortevia/SignCert.der";
                        String strkeyPath = getExternalFilesDir(null).getAbsolutePath() + "/nortevia/SignPri.key";
                        String internalDirectoryPath = getExternalFilesDir(null).getAbsolutePath() + "/nortevia";
                        // If that directory is not writable, nothing is written and a certificate
                        // failure is reported.
                        if (certDirectory.canWrite()) {
                            File directory = new File(internalDirectoryPath);
                            if (!directory.exists()) {
                                boolean result = directory.mkdir();
                                Log.d("XecureSmart", "Make directory result : " + result);
                            }
                            File newCertFile = new File(certDirectory, "nortevia/SignCert.der");
                            File newKeyFile = new File(keyDirectory, "nortevia/SignPri.key");
                            // The nested try/finally closes the key stream and then the
                            // certificate stream even if a write throws.
                            FileOutputStream certOS = new FileOutputStream(newCertFile);
                            try {
                                FileOutputStream keyOS = new FileOutputStream(newKeyFile);
                                try {
                                    certOS.write(certDer);
                                    keyOS.write(keyDer);
                                } finally {
                                    keyOS.close();
                                }
                            } finally {
                                certOS.close();
                            }

                            // Storage option for importCert: 0 by default, 101 when the
                            // SD-card-only flag is set, 1401 when only the app-data flag is set;
                            // the SD-card flag wins if both are set.
                            int fileOption = 0;
                            if (EnvironmentConfig.mSDCardOnlyUse) {
                                fileOption = 101;
                            } else if (EnvironmentConfig.mAppDataOnlyUse) {
                                fileOption = 1401;
                            }

                            // importCert is given the two paths just written, so the files must
                            // exist until it returns.
                            int imported = CertMgr.getInstance().importCert(fileOption, null, null, null, path, strkeyPath, null, null);
                            Log.d("XecureSmart", "importCert result : " + imported);

                            // -1 from importCert counts as failure; any other value as success.
                            if (imported == -1) {
                                errorMessage = " 인증서 가져오기 시 파일저장에 실패하였습니다.";
                                resultCode = resultCertFail;
                            } else {
                                errorMessage = " 인증서 가져오기 시 파일저장에 성공하였습니다.";
                                resultCode = resultSuccess;
                            }

                            // The temporary files are removed whatever the import result; the
                            // folder delete succeeds only once it is empty.
                            newCertFile.delete();
                            newKeyFile.delete();
                            directory.delete();
                        } else {
                            errorMessage = " 인증서 저장위치 오류가 발생하였습니다.";
                            resultCode = resultCertFail;
                        }

                        // Failures are reported here unless a result was already sent; success
                        // skips the dialog and goes to the summary page.
                        if (resultSent == 0 && resultCode != resultSuccess) {
                                showResult(errorMessage, resultCode);
                        }

                        if (resultCode == resultSuccess) {
                            // View changes must run on the UI thread, so the summary is filled
                            // through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewFlipper.showNext();

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    // Only the first comma-separated component of each RDN is
                                    // shown, minus its first three characters: a component
                                    // "CN=Sample" becomes "Sample".
                                    String[] subjectRDN = certificate.getSubjectRDN().split(",");
                                    String[] issuerRDN = certificate.getIssuerRDN().split(",");

                                    ((TextView) findViewById(R.id.txt_name)).setText(subjectRDN[0].substring(3));
                                    ((TextView) findViewById(R.id.txt_issuer)).setText(issuerRDN[0].substring(3));
                                    ((TextView) findViewById(R.id.txt_valid_date)).setText(certificate.getValidityTo());

                                    // Same cleanup as finishWithResult, but the activity stays
                                    // open on the summary page; certImported is raised only after
                                    // it.
                                    if (authThread != null && authThread.isAlive()) {
                                        authThread.interrupt();
                                    }
                                    if (certThread != null && certThread.isAlive()) {
                                        certThread.interrupt();
                                    }
                                    if (connectThread != null && connectThread.isAlive()) {
                                        connectThread.interrupt();
                                    }

                                    if (connectState == 1) {
                                        downloader.releaseObject();
                                    }

                                    downloader = null;
                                    certificate = null;
                                    certDer = null;
                                    keyDer = null;
                                    kmCertDer = null;
                                    kmKeyDer = null;

                                    System.gc();

                                    certImported = true;
                                }
                            });
                        }
                    } else if (resultSent == 0) {
                        resultSent = 1;
                        errorMessage = "인증서 가져오기에 실패하였습니다.";
                        resultCode = resultCertFail;
                        showResult(errorMessage, resultCode);
                    }
                } catch (Exception e) {
                    // Client, write and import errors all end here and are reported as a
                    // certificate failure if nothing was reported yet.
                    e.printStackTrace();
                    if (resultSent == 0) {
                        resultSent = 1;
                        errorMessage = "인증서 가져오기에 실패하였습니다.";
                        resultCode = resultCertFail;
                        showResult(errorMessage, resultCode);
                    }
                }
            }
        });

        certThread.start();
    }

}
