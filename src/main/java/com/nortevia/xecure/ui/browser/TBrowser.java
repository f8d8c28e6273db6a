/*
 * Main browser screen: a WebView with JavaScript on, driven by the XNavigator toolbar and exposing
 * the XecureSmart singleton to pages as the JavaScript object XecureWeb. Results from started
 * activities arrive in onActivityResult, which maps the integer under mOperationResultKey to a
 * localized message shown in an alert. Back, from either the key event or onBackPressed, asks for
 * confirmation, then clears cookies, destroys the core and kills the process. An inner Chrome
 * client drives the window progress bar from page load progress.
 */
package com.nortevia.xecure.ui.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrExportSelectWithXCS;
import com.nortevia.xecure.util.XUtil;

public class TBrowser extends Activity {
	/**
	 * onActivityResult reads the result code from the returned Intent under this key.
	 */
	public static final String mOperationResultKey = "xecure_smart_result_key";
	/**
	 * Codes 2 to 13 each map to a message in onActivityResult, and any other value shows nothing.
	 */
	public static final int mResultForImportCertOK = 2;
	public static final int mResultForImportCertFail = 3;
	public static final int mResultForImportCertCancel = 4;
	public static final int mResultForImportCertCopyFail = 5;
	public static final int mResultForImportCertNotExistSDCard = 6;
	public static final int mResultForImportCertCopyingFail = 7;
	public static final int mResultForImportCertCreateCNumFail = 8;
	public static final int mResultForImportCertConnectionDone = 9;
	public static final int mResultForImportCertWrongVID = 10;
	public static final int mResultForImportCertNetworkError = 11;
	public static final int mResultForExportCertOK = 12;
	public static final int mResultForExportCertFail = 13;
	
	ProgressDialog mProgrssBarDialog;

	private WebView mWebView;
	private XNavigator mXNavigator;
	private XecureSmart mXecureSmart;
	/**
	 * Records that the spinner is showing, so it is switched on once per load rather than on every
	 * progress update.
	 */
	private boolean mProgressBarTurnedOn = false;

	private void initializeWebView() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDefaultTextEncodingName("MS949");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// Passing true also deletes cached files on disk, so each launch starts uncached.
		mWebView.clearCache(true);
		mWebView.setWebChromeClient(new BrowserChromeClient());
		// mXecureSmart must already be set here, which onCreate does before calling this method.
		mWebView.addJavascriptInterface(mXecureSmart, "XecureWeb");

		// Starts browsing by firing the home button's click handler, which requires the WebView to
		// have been given to mXNavigator first.
		mXNavigator.getHomeImgBtn().performClick();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays -1 when data is null or lacks the extra. That value matches no code, so only a
		// cancellation can still produce a message.
		int result = -1;
		String message;

		if (data != null) {
			result = data.getIntExtra(mOperationResultKey, result);
		}

		// Cancellation is judged by resultCode alone, before the result extra is considered.
		if (resultCode == Activity.RESULT_CANCELED) {
			// a cancelled request 99111 shows no message
			if (requestCode != XecureSmartCertMgrExportSelectWithXCS.mXecureSmartCertMgrExportID) {
				message = getString(R.string.requested_task_canceled);
			} else {
				message = "";
			}
		} else {
			// Example: RESULT_OK with extra 6 selects the missing SD card message. Fail (3) and
			// CopyFail (5) share one message.
			if (result == mResultForImportCertOK) { 
				message = getString(R.string.xecure_smart_cert_mgr_copy_ok);
			} else if (result == mResultForImportCertFail) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_fail);
			} else if (result == mResultForImportCertCancel) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_cancel);
			} else if (result == mResultForImportCertCopyFail) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_fail);
			} else if (result == mResultForImportCertNotExistSDCard) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_not_exist_sdcard);
			} else if (result == mResultForImportCertCopyingFail) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_copying_fail);
			} else if (result == mResultForImportCertCreateCNumFail) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_create_cnum_fail);
			} else if (result == mResultForImportCertConnectionDone) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_connection_done);
			} else if (result == mResultForImportCertWrongVID) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid);
			} else if (result == mResultForImportCertNetworkError) {
				message = getString(R.string.xecure_smart_cert_mgr_copy_network_error);
			} else if (result == mResultForExportCertOK) {
				message = getString(R.string.export_certificate_ok);
			} else if (result == mResultForExportCertFail) {
				message = getString(R.string.export_certificate_fail);
			} else {
				message = "";
			}
		}
		
		// An empty message means no dialog is shown at all.
		if (message.length() > 0) {
			new AlertDialog.Builder(this).setTitle("알림").setPositiveButton("확인", null).setMessage(message).show();
		}
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.xbrowser_exit_confirm))
			.setPositiveButton(getString(R.string.xbrowser_exit_yes), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cookies are cleared and the core destroyed first, since nothing after
						// killProcess runs.
						CookieManager.getInstance().removeAllCookie();
						XUtil.destroyXecureCore();
						TBrowser.this.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setNegativeButton(getString(R.string.xbrowser_exit_no), null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.browser_layout);
		
		mWebView = (WebView) findViewById(R.id.browser);
		mXNavigator = (XNavigator) findViewById(R.id.xNavigator);
		// setWebView comes before initializeWebView because that method clicks the navigator's
		// home button.
		mXNavigator.setWebView(mWebView);
		mXecureSmart = XecureSmart.getInstance();
		
		initializeWebView();
		XUtil.initializeXecureCoreConfig(getApplicationContext());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here as well, and returning true consumes it. Other keys return false
		// without calling super, so they get no default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return false;
	}

	private class BrowserChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Window progress runs from 0 to 10000, so WebView's 0 to 100 is scaled by 100; for
			// example, 45 becomes 4500.
			setProgress(newProgress * 100);
			// The spinner turns on at the first value strictly between 0 and 100 and off at 100.
			// Progress 0 leaves it unchanged.
			if (newProgress != 0 && newProgress != 100 && !mProgressBarTurnedOn) {
				setProgressBarIndeterminateVisibility(true);
				mProgressBarTurnedOn = true;
			} else if (100 == newProgress) {
				mProgressBarTurnedOn = false;
				setProgressBarIndeterminateVisibility(false);
			}
		}
	}
}
