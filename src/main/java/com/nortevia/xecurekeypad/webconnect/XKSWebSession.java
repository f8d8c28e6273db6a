/*
 * Keeps keypad objects under string session keys in one static HashMap for the whole process,
 * reached through getInstance. setObject either stores under a given key or makes a key from four
 * random digits followed by the current minute and second, retrying on a collision. getObject
 * returns null for unknown keys.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class XKSWebSession {
	private static volatile XKSWebSession mXKSWebSession = null;
	private static Map<String, Object> mWebSessionIDMap = new HashMap<String, Object>();
	
	public void setObject(String id, Object object)
	{
		// An entry already stored under the key is kept, not replaced.
		if(mWebSessionIDMap.get(id) == null)
			mWebSessionIDMap.put(id, object);
	}
	
	public String setObject(Object object)
	{
		String hash = null;
		String hour = null;
				
		Random rand = new Random();
		// For example, 42 is padded to 0042, and at minute 9, second 30 the key becomes 00420930.
		hash = String.valueOf(rand.nextInt(10000));

		// Pad the random part to four digits
		if(hash.length() != 4)
		{
			StringBuffer temp = new StringBuffer();
			for(int i=hash.length(); i<4; i++)
				temp.append("0");
			
			temp.append(hash);
			hash = temp.toString();
		}
		
		hour = DateFormat.format("mmss", System.currentTimeMillis()).toString();
		
		StringBuffer token = new StringBuffer();
		token.append(hash);
		token.append(hour);
		
		// A clash draws a new random part through recursion until the key is free.
		if(mWebSessionIDMap.get(token.toString()) != null)
			return setObject(object);
		mWebSessionIDMap.put(token.toString(), object);
		
		return token.toString();
	}
	
	public static XKSWebSession getInstance()
	{
		// Double-checked locking on a volatile field creates the single instance once, even under
		// concurrent first calls.
		if(mXKSWebSession == null)
		{
			synchronized (XKSWebSession.class)
			{
				if(mXKSWebSession == null)
				{
					mXKSWebSession = new XKSWebSession();
				}
			}
		}
		return mXKSWebSession;
	}
	
	public int deleteObject(String sessionID)
	{
		int result = -1;
		// The result is 0 whenever the key is gone afterwards, whether or not it was there before.
		mWebSessionIDMap.remove(sessionID);
		
		if(mWebSessionIDMap.get(sessionID) == null)
			result = 0;
		else
			result = -1;
		
		return result;
	}
	
	public Object getObject(String sessionID)
	{
		return mWebSessionIDMap.get(sessionID);
	}
}
