/*
 * Catches page navigations whose address starts with userscheme and opens the secure keypad in
 * their place. Later it calls a JavaScript callback on the page with the number of characters
 * typed. shouldOverrideUrlLoading stores the WebView and the callback name that completeInput
 * uses, so completeInput depends on a userscheme navigation having happened first. isFunctionName
 * checks the name before it goes into a javascript: URL.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortevia.xecurekeypad.XKEditText;

import java.util.Locale;

public class XKSLocalWebViewClient extends WebViewClient {

	private WebView mWebView = null;
	
	private String mFunctionName = null;
	private String mCallbackFunctionName = null;
	
	private Activity mActivity;
	
	XKEditText mXKEditText = null;
	
	public XKSLocalWebViewClient(Activity activity)
	{
		mActivity = activity;
	}
	
	// Passes the entered count to the page's callback function
	public void completeInput(int count)
	{
		// Only dotted identifiers reach the javascript: URL, so the name cannot add other script
		// to it.
		if(!isFunctionName(mCallbackFunctionName))
			return;
		
		mWebView.loadUrl("javascript:" + mCallbackFunctionName + "(\"" + count + "\");");
	}
	
	/**
	 * A name passes only if every dot-separated part is a non-empty Java identifier. For example,
	 * app.getCount passes, while getCount() fails, and so does a.b. because the -1 limit keeps the
	 * empty part after the last dot.
	 */
	private static boolean isFunctionName(String name)
	{
		if(name == null || name.length() == 0)
			return false;
		
		for(String part : name.split("\\.", -1))
		{
			if(part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0)))
				return false;
			for(int i = 1; i < part.length(); i++)
			{
				if(!Character.isJavaIdentifierPart(part.charAt(i)))
					return false;
			}
		}
		return true;
	}
	
	/*
	 Parses URLs of the form
	 userscheme://funcName.callbackFuncName
	*/
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		mWebView = view;		
		
		// userscheme://openKeypad.getCount
		// funcName : openKeypad mCallbackFunctionName : getCount
		if (url.toLowerCase(Locale.getDefault()).startsWith("userscheme"))
		{
			String temp = url.split("://")[1];
			String arrFunctName[] = temp.split("\\.");
			mFunctionName = arrFunctName[0];
			mCallbackFunctionName = arrFunctName[1];
			
			// Opens the secure keypad; when it closes, XKSLocalWebView.onActivityResult passes the count typed to completeInput
			mXKEditText = new XKEditText(mActivity);
			mXKEditText.setXKViewType(1);
			mXKEditText.setSubTitle("비밀번호");
			mXKEditText.startKeypad();
			
			// Returning true stops the WebView from loading the userscheme address itself.
			return true;
		}
		
		return super.shouldOverrideUrlLoading(view, url);
	}
}
