/*
 * Scans QR codes with the camera and hands each decoded text to the main activity's WebView
 * through a JavaScript callback. CaptureManager owns the camera lifecycle, so the pause, resume,
 * destroy and saved-state calls are forwarded to it, while a continuous decode callback handles
 * the results. After each result, scanning is paused and a progress area is shown for
 * resumeDelayMillis, then a handler resumes it. A result that looks like a bracketed list of
 * integers is first turned into bytes and read as UTF-8 text.
 */
package com.mw.Android_KidsLove2.qr;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import app.util.WindowInsetsHelper;

import java.util.List;

import org.json.JSONObject;

import scan.ScanState;

public class QRCodeReaderActivity extends AppCompatActivity {

    CaptureManager captureManager;
    DecoratedBarcodeView barcodeView;
    LinearLayout progressArea;

    ScanState scanState = new ScanState();

    String lastResult = "";

    /**
     * Set while scanning is held after a result, so results that arrive in the meantime are
     * dropped.
     */
    boolean scanPaused = false;

    // 스캔 후 재스캔 시작까지의 딜레이
    int resumeDelayMillis = 3000;

    Handler handler = new Handler();

    /**
     * Turns text like "[12, -3, 7]" into bytes. Brackets and spaces are stripped, and commas are
     * counted to size the array, so 2 commas give 3 slots; then each piece is parsed. Empty text
     * yields one zero byte. A value outside -128..127 or a null input is caught and printed, and
     * the method returns the array as filled so far, or null.
     */
    public static byte[] parseByteList(String input) {
        byte[] result = null;
        try {
            String str = input;
            str = str.replaceAll("\\[", "");
            str = str.replaceAll("\\]", "");
            str = str.replaceAll(" ", "");

            int cnt = 0;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == ',') {
                    cnt++;
                }
            }

            result = new byte[cnt + 1];

            if (str.length() > 0) {
                if (cnt > 0)
                    for (int i = 0; i <= cnt; i++) {
                        result[i] = Byte.parseByte(str.split("[,]")[i]);
                    }
                else
                    result[0] = Byte.parseByte(str);
            } else
                result[0] = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        setContentView(R.layout.act_qrcode_reader);

        WindowInsetsHelper.setEdgeToEdge(getWindow());
        View contentView = findViewById(Window.ID_ANDROID_CONTENT);
        if (contentView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) contentView;
            if (viewGroup.getChildCount() > 0) {
                // Insets are applied to the layout's root view inside the content frame.
                WindowInsetsHelper.applyViewInsets(viewGroup.getChildAt(0));
            }
        }

        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        progressArea = findViewById(R.id.progress_area);

        captureManager = new CaptureManager(this, barcodeView);
        // Restores settings from the launch intent and the saved state, then starts decoding.
        captureManager.initializeFromIntent(getIntent(), saved);
        captureManager.decode();

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        barcodeView.decodeContinuous(new BarcodeCallback() {

            @Override
            public void barcodeResult(BarcodeResult result) {
                try {
                    if (!scanPaused) {

                        String resultString = result.toString();
                        // Matches two or more signed integers inside square brackets, separated by
                        // commas with optional spaces. A single number in brackets is passed on as
                        // plain text.
                        if (resultString.matches("\\[ *[-+]?\\d+( *, *[-+]?\\d+)+ *\\]")) {
                            byte[] myData = parseByteList(resultString);
                            resultString = new String(myData, "utf-8");
                        }

                        // 스캔 내용은 이스케이프된 문자열 리터럴로 전달
                        final String script = "javascript:callQrCodeCallback(" + JSONObject.quote(resultString) + ")";
                        // The script is queued on the WebView through post, so it runs on the
                        // thread that owns that view.
                        Android_KidsLove2Activity.mainWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                Android_KidsLove2Activity.mainWebView.evaluateJavascript(script, null);
                            }
                        });

                        // Raising the flag first makes later results ignored until the delayed
                        // resume clears it.
                        scanPaused = true;
                        progressArea.setVisibility(View.VISIBLE);
                        barcodeView.pause();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanPaused = false;
                                progressArea.setVisibility(View.GONE);
                                barcodeView.resume();
                            }
                        }, resumeDelayMillis);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }

        });
    }

    @Override
    public void onDestroy() {
        // Drops a pending resume so it cannot touch the scanner view after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        try {
            captureManager.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                finish();
                // Zero resource ids turn off the closing animation.
                overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every key is reported as handled, so only Back has an effect and other keys do nothing
        // here.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            captureManager.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            captureManager.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }
}
