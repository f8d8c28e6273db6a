/*
 * Hosts a JavaScript-enabled WebView that loads a demo page from the base address in the
 * edit_xcsurl extra, and routes the page's navigations through XKSLocalWebViewClient. When the
 * keypad activity answers the keypad request code with RESULT_OK, it reads how many characters the
 * client's edit text holds. The client then passes that count back to the page.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecurekeypad.XKConstants;

public class XKSLocalWebView extends Activity {
	
	String edit_xcsurl = "";
	
	public static final int XKSLocalWebViewRequestCode = 70010;
	
	public static final String XKSLocalWebViewResultKey = "LocalWebViewResultKey";
	
	private XKSLocalWebViewClient mXKSLocalWebViewClient = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == XKConstants.XKKeypadRequestCode)
		{
			if(resultCode == RESULT_OK)
			{
				// Only the length goes back, never the text; the client sets mXKEditText when the
				// page opens the keypad.
				int count = mXKSLocalWebViewClient.mXKEditText.getText().length();
				
				mXKSLocalWebViewClient.completeInput(count);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.xks_local_webview);		

		WebView localWebView = (WebView)findViewById(R.id.local_webview_page);
		
		mXKSLocalWebViewClient = new XKSLocalWebViewClient(this);
		
		WebSettings webSettings = localWebView.getSettings();
		webSettings.setDefaultTextEncodingName("MS949");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		
		// Clearing the cache, including disk files, makes the page load fresh from the server.
		localWebView.clearCache(true);
	
		localWebView.setWebChromeClient(new WebChromeClient());
		
		localWebView.setWebViewClient(mXKSLocalWebViewClient);
		
		Intent intent = getIntent();
		edit_xcsurl = intent.getStringExtra("edit_xcsurl");
		
		// The extra is a base address and the demo page path is appended to it.
		localWebView.loadUrl(edit_xcsurl+"/demo/local_webview.html");
	}
}
