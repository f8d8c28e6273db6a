/*
 * Runs one bridge request from a web page against keypad edit texts kept in XKSWebSession, and
 * builds the javascript: URL that answers it. executeFunction stores the request and dispatches on
 * the function name. The helpers look up the edit text by the request's session ID and finish in
 * completeCreate, completeDeleteObject or completeExcuteFunction. Those escape the values and
 * return null when the callback is not a dotted identifier. completeInput, cancelInput and
 * completeE2EInput read the stored request, so executeFunction must have run on this instance
 * first.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.app.Activity;
import android.text.Editable;

import com.nortevia.xecurekeypad.XKEditText;

import java.util.ArrayList;

public class XKSWebKeypad {
	
	private Activity mActivity = null;
	private XKSWebRequest mXKSWebRequest = null;

	public XKSWebKeypad(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Answers Construct with the new session ID, escaped by replaceString, as the callback's only
	 * argument.
	 */
	private String completeCreate(String sessionID)
	{
		String temp = replaceString(sessionID);

		if(!isFunctionName(mXKSWebRequest.getCallback()))
			return null;

		return "javascript:" + mXKSWebRequest.getCallback() + "(\"" + temp + "\");";
	}
	
	private String completeDeleteObject(String sessionID)
	{
		String temp = replaceString(sessionID);

		if(!isFunctionName(mXKSWebRequest.getCallback()))
			return null;

		return "javascript:" + mXKSWebRequest.getCallback() + "(\"" + temp + "\");";		
	}
	
	/**
	 * Builds a three-argument callback call. For example, callback cb.done, session 00420930, user
	 * callback onDone and result ({'count': '3'}) give
	 * javascript:cb.done("00420930","onDone","({'count': '3'})");
	 */
	private String completeExcuteFunction(String result)
	{
		String temp = replaceString(result);
		
		String callback = mXKSWebRequest.getCallback();
		String userCallback = replaceString(mXKSWebRequest.getUserCallbackName());
		
		String sessionID = replaceString(mXKSWebRequest.getSessionID());

		if(!isFunctionName(callback))
			return null;

		return "javascript:" + callback + "(\"" + sessionID + "\",\"" + userCallback + "\",\"" + temp + "\");";
	}
	
	/**
	 * Same rule as in XKSLocalWebViewClient: every dot-separated part must be a non-empty Java
	 * identifier.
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
	
	/**
	 * Without an E2E address (null, or the text "null"), the edit text's own keypad ID becomes the
	 * session key, and an entry already stored under that key is kept. With an address, the
	 * address is set on the edit text and XKSWebSession makes a fresh key.
	 */
	private String construct(String url)
	{
		XKSWebSession session = XKSWebSession.getInstance();
		final XKEditText editText = new XKEditText(mActivity);
		String sessionID = null;

		if(url == null || url.equals("null"))
		{
			sessionID = editText.getKeypadID();
			session.setObject(sessionID, editText);
		}
		else
		{
			editText.setE2EURL(url);
			sessionID = session.setObject(editText);
		}
		
		if(sessionID != null)
			return completeCreate(sessionID);
		else
			return null;
	}
	
	private String deleteObject()
	{		
		String sessionID = null;
		XKSWebSession session = XKSWebSession.getInstance();
		sessionID = mXKSWebRequest.getSessionID();
		// deleteObject reports 0 once the key is absent, which also holds for an ID that was never
		// stored.
		int result = session.deleteObject(sessionID);
		
		if(result == 0)
			return completeDeleteObject(sessionID);
		else
			return null;
	}
	
	private String getData()
	{
		String JSONString = null;
		String data = null;
		
		XKSWebSession webSession = XKSWebSession.getInstance();
		String sessionID = mXKSWebRequest.getSessionID();
		
		XKEditText editText = (XKEditText)webSession.getObject(sessionID);
		data = editText.getData();
		
		// Wraps the data in a script object literal; completeExcuteFunction then escapes the whole
		// string for its double-quoted argument.
		JSONString = "({'data': '" + data + "'})" ;
		return completeExcuteFunction(JSONString);
	}
	
	/**
	 * Fits a value inside a double-quoted JavaScript string. Backslashes are doubled first, so the
	 * escapes added after them are not doubled again; then carriage returns are dropped, newlines
	 * become \n and double quotes get a backslash. For example, a"b, a newline, then c becomes
	 * a\"b\nc.
	 */
	private String replaceString(String target)
	{
		String temp = target;
		
		temp = temp.replace("\\", "\\\\");
		temp = temp.replace("\r", "");
		temp = temp.replace("\n", "\\n");
		temp = temp.replace("\"", "\\\"");
		
		return temp;
	}
	
	private void startKeypad()
	{
		XKSWebSession webSession = XKSWebSession.getInstance();
		String sessionID = mXKSWebRequest.getSessionID();
		
		XKEditText editText = (XKEditText)webSession.getObject(sessionID);
		editText.setXKViewType(1);

		// Any type other than qwerty picks the number keypad, including the empty string that
		// setKeypadType gives for a single null argument.
		if(mXKSWebRequest.getKeypadType().equals("qwerty"))
			editText.setXKKeypadType(XKEditText.XK_KEYPAD_TYPE_QWERTY);
		else
			editText.setXKKeypadType(XKEditText.XK_KEYPAD_TYPE_NUMBER);
		
		editText.setSubTitle("비밀번호");
		
		editText.startKeypad();
	}
	
	/**
	 * A cancel is answered in the same form as a completed input: session ID and count.
	 */
	public String cancelInput()
	{
		return completeInput();
	}
	
	/**
	 * Reports the E2E session ID, token and E2E data along with the typed length. Unlike
	 * completeInput, sessionid here comes from getE2ESessionID.
	 */
	public String completeE2EInput()
	{
		String JSONString = null;
		String token = null;
		String sessionID = null;
		String data_E2E = null;
		int count = 0;
		XKSWebSession webSession = XKSWebSession.getInstance();
		String specificSessionID = mXKSWebRequest.getSessionID();
		
		XKEditText editText = (XKEditText)webSession.getObject(specificSessionID);
		data_E2E = editText.getDataE2E();
		sessionID = editText.getE2ESessionID();
		token = editText.getE2EToken();
		Editable e = editText.getText();
		count = e.length();
		
		JSONString = "({'sessionid': '" + sessionID + "'";
		JSONString += " ,'token': '" + token + "'";
		JSONString += " ,'e2edata': '" + data_E2E + "'";
		JSONString += " ,'count': '" + count + "'})" ;
		return completeExcuteFunction(JSONString);
	}
	
	public String completeInput()
	{
		String JSONString = null;
		String sessionID = null;
		
		int count = 0;
		XKSWebSession webSession = XKSWebSession.getInstance();
		String specificSessionID = mXKSWebRequest.getSessionID();
		
		XKEditText editText = (XKEditText)webSession.getObject(specificSessionID);
		// sessionid is the edit text's keypad ID, not the request's session key; the two match
		// only for objects built without an E2E address.
		sessionID = editText.getKeypadID();
		
		Editable e = editText.getText();
		count = e.length();
		
		JSONString = "({'sessionid': '" + sessionID + "'";
		JSONString += " ,'count': '" + count + "'})" ;
		return completeExcuteFunction(JSONString);
	}
	
	/**
	 * Construct reads the first query argument, so it needs at least one. startKeypad sends
	 * nothing back at once and returns null. Unknown names also return null.
	 */
	public String executeFunction(XKSWebRequest xkswebRequest)
	{
		mXKSWebRequest = xkswebRequest;
		
		String functionName = mXKSWebRequest.getFunctionName();
		ArrayList<String> arguments = mXKSWebRequest.getArguments();
		
		if (functionName.equals("Construct"))
			return construct(arguments.get(0));
		else if (functionName.equals("startKeypad"))
			startKeypad();
		else if (functionName.equals("deleteObject"))
			return deleteObject();
		else if (functionName.equals("getData"))
			return getData();
		else
			return null;
		return null;
	}
}
