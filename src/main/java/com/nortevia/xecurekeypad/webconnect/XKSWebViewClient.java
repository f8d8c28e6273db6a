package com.nortevia.xecurekeypad.webconnect;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XKSWebViewClient extends WebViewClient {

	private WebView mWebView = null;
	private XKSWebRequest mXKSWebRequest = null;
	private XKSWebKeypad mXKSWebKeypad = null;
	
	private Activity mActivity;
	
	public XKSWebViewClient(Activity activity)
	{
		mActivity = activity;
	}
	
	// Passes the cancelled input result to the page's callback function
	public void cancelInput()
	{
		mWebView.loadUrl(mXKSWebKeypad.cancelInput());
	}
	
	// Passes the E2E input result to the page's callback function
	public void completeE2EInput()
	{
		mWebView.loadUrl(mXKSWebKeypad.completeE2EInput());
	}
	
	// Passes the input result to the page's callback function
	public void completeInput()
	{
		mWebView.loadUrl(mXKSWebKeypad.completeInput());
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		mWebView = view;
		int result = 0;
		mXKSWebRequest = new XKSWebRequest(url);
		
		result = mXKSWebRequest.checkXKScheme();
		
		if(result != 0)
		{
			return super.shouldOverrideUrlLoading(view, url);
		}
		else
		{
			result = mXKSWebRequest.parseWebRequest();
			
			if(result == 0)
			{
				// Keypad.executeFunction
				String className = mXKSWebRequest.getClassName();
				String str = null;
				if(className.equals("Keypad"))
				{
					mXKSWebKeypad = new XKSWebKeypad(mActivity);
					str = mXKSWebKeypad.executeFunction(mXKSWebRequest);
				}
				view.loadUrl(str);
				
				return true;
			}

			return false;
		}
	}
}
