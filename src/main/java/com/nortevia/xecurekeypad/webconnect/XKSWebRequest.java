/*
 * Parses an xecurekeypad address from a web page into class, function, callback, user callback,
 * session ID and decoded query arguments. checkXKScheme tests the prefix, and parseWebRequest must
 * run before the getters return anything but null. Parsing also derives the keypad type from the
 * arguments.
 */
package com.nortevia.xecurekeypad.webconnect;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class XKSWebRequest {
	
	private String mClassName = null;
	private String mFunctionName = null;
	private String mSessionID = null;
	private String mCallback = null;
	private String mUserCallbackName = null;
	private String mURL = null;
	private ArrayList<String> mArguments = null;
	
	private String mKeyPadType = null;
	
	public XKSWebRequest(String aURL)
	{
		mURL = aURL;
	}
	
	/**
	 * Keeps only the characters a to z from the list's printed form. For example, [qwerty] gives
	 * qwerty, [Qwerty] gives werty, [qwerty, x] gives qwertyx and [123] gives the empty string.
	 */
	private String setKeypadType()
	{
		String str = mArguments.toString();
		// A single "null" argument gives "[null]"
		if (!str.equals("[null]"))
		{
			// Keep only the lowercase letters a~z
			String temp = "";
	
			for(int i = 0; i < str.length(); i++)
			{
				if(str.charAt(i) >= 'a' && str.charAt(i) <= 'z')
				{
					temp += str.charAt(i); 
				}
			}
			
			return temp;
		}
		else
		{
			return "";
		}
	}
	

	
	public int checkXKScheme()
	{
		int result = 0;
		
		result = -1;
		// The prefix test ignores case and gives 0 on a match, otherwise -1.
		if(mURL.toLowerCase(Locale.getDefault()).startsWith("xecurekeypad"))
		{
			result = 0;
		}
		
		return result;
	}
	
	/*
		Parses URLs of the form
		xecurekeypad://Class.function.callback/callbackSuffix/userCallback/sessionID?name=value&...
		
		Returns 0 on success, -1 on failure.
	*/
	public int parseWebRequest()
	{
		String className = null;
		String functionName = null;
		String callback = null;
		String sessionID = null;
		String userCB = null;
		
		// nextToken throws NoSuchElementException when the address has no query part after ?.
		StringTokenizer stToken = new StringTokenizer(mURL, "?");
		
		String path = stToken.nextToken();
		String query = stToken.nextToken();
		
		String[] pathParts = path.split("/", 6);
		
		//sessionID
		sessionID = pathParts[5];
		//usercallback
		userCB = pathParts[4];
		
		mSessionID = sessionID;
		mUserCallbackName = userCB;
		
		//Class.function.callback
		String[] functionParts = pathParts[2].split("\\.");
		//Did not find a valid scheme
		if(functionParts.length != 3)
		{
			return -1;
		}
		className = functionParts[0];
		functionName = functionParts[1];
		// In that example the callback becomes cb.done: the third dotted part joined to the next
		// path segment.
		callback = functionParts[2] + "." + pathParts[3];

		mClassName = className;
		mFunctionName = functionName;
		mCallback = callback;

		// Argument values are percent-encoded and are decoded as UTF-8
		String[] queryParams = query.split("&");
		
		mArguments = new ArrayList<String>();
		
		for(int i = 0; i < queryParams.length; i++)
		{
			// Parameter names are dropped and only the values are kept, in order; a pair without =
			// has no second element and throws.
			String[] param = queryParams[i].split("=",2);
			try {
				mArguments.add(URLDecoder.decode(param[1], "utf-8"));
			} catch (UnsupportedEncodingException e) {
				return -1;
			}
		}
		
		mKeyPadType = setKeypadType();
		
		
		return 0;
	}
	
	public ArrayList<String> getArguments()
	{
		return mArguments;
	}
	
	public String getCallback()
	{
		return mCallback;
	}
	
	public String getClassName()
	{
		return mClassName;
	}
	
	public String getFunctionName()
	{
		return mFunctionName;
	}
	
	public String getKeypadType()
	{
		return mKeyPadType;
	}
	
	public String getSessionID()
	{
		return mSessionID;
	}
	
	public String getUserCallbackName()
	{
		return mUserCallbackName;
	}
}
