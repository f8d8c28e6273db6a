/*
 * Maps each keypad key to a random, distinct, non-negative int, so typed input is stored only as
 * those ints and turned back into characters in getData. makeIndex must run first: it fills the
 * caller's array and installs the lookup table that getIndexText, addIndex and getData read.
 * Calling it again replaces the table without clearing input already recorded.
 */
package com.nortevia.xecurekeypad;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 보안 키패드 코어: 키마다 임의의 인덱스 값을 만들고, 입력은 그 인덱스 값으로만 보관함.
 * 입력 문자는 getData() 를 부를 때 인덱스 표로 풀어냄.
 */
public class XKCoreWrapper
{
	// 인덱스 순서: 숫자 10개, 소문자 26개(쿼티 순서), 대문자 26개, 특수문자 32개(ASCII 순서), 스페이스
	private static final String NUMBER_KEYS = "1234567890";
	private static final String QWERTY_KEYS = "qwertyuiopasdfghjklzxcvbnm";
	private static final String SYMBOL_KEYS = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
	private static final String QWERTY_SYMBOL_KEYS =
			NUMBER_KEYS + QWERTY_KEYS + QWERTY_KEYS.toUpperCase() + SYMBOL_KEYS + " ";

	private static final int XK_ERROR_INVALID_COUNT = -1;
	private static final int XK_ERROR_NO_INDEX = -2;
	private static final int XK_ERROR_INVALID_INDEX = -3;
	private static final int XK_ERROR_E2E = -4;

	private final SecureRandom mRandom = new SecureRandom();
	private HashMap<Integer, Character> mIndexTable = null;
	private int[] mIndexOrder = null;
	private final ArrayList<Integer> mInputIndex = new ArrayList<Integer>();
	private String mKeypadID = null;

	// 키 개수(10: 숫자, 95: 쿼티+특수문자)만큼 서로 다른 임의의 인덱스를 만듦
	public synchronized int makeIndex(int[] index, int count, int option)
	{
		String keys;
		// Only two key counts are accepted: 10 selects the digit set and 95 the full set (10
		// digits, 52 letters, 32 symbols and a space). Any other count returns -1 and leaves the
		// current table untouched.
		if(count == NUMBER_KEYS.length())
			keys = NUMBER_KEYS;
		else if(count == QWERTY_SYMBOL_KEYS.length())
			keys = QWERTY_SYMBOL_KEYS;
		else
			return XK_ERROR_INVALID_COUNT;

		if(index == null || index.length < count)
			return XK_ERROR_INVALID_COUNT;

		HashMap<Integer, Character> table = new HashMap<Integer, Character>();
		for(int i = 0; i < count; i++)
		{
			int value;
			// Redraws until the value is not already a key in the table, so no two keys share an
			// index value.
			do {
				value = mRandom.nextInt(Integer.MAX_VALUE);
			} while(table.containsKey(value));

			table.put(value, keys.charAt(i));
			index[i] = value;
		}

		mIndexTable = table;
		mIndexOrder = Arrays.copyOf(index, count);
		return 0;
	}

	// E2E 는 키패드 E2E 서버의 세션이 있어야 함. 서버 없이 만들 인덱스는 없음
	public synchronized int makeIndexE2E(int[] index, int count, int option, String url)
	{
		mIndexTable = null;
		mIndexOrder = null;
		return XK_ERROR_E2E;
	}

	// 각 키의 접근성 문자열 (인덱스 순서)
	public synchronized int getIndexText(String[] text, int count, int option)
	{
		if(mIndexTable == null)
			return XK_ERROR_NO_INDEX;
		if(text == null || count != mIndexOrder.length || text.length < count)
			return XK_ERROR_INVALID_COUNT;

		for(int i = 0; i < count; i++)
			text[i] = String.valueOf(mIndexTable.get(mIndexOrder[i]));

		return 0;
	}

	public synchronized int addIndex(int index)
	{
		if(mIndexTable == null)
			return XK_ERROR_NO_INDEX;
		// Rejects any value not present in the current table, so only values handed out by the
		// last makeIndex are recorded.
		if(!mIndexTable.containsKey(index))
			return XK_ERROR_INVALID_INDEX;

		mInputIndex.add(index);
		return 0;
	}

	public synchronized void deleteIndex()
	{
		if(!mInputIndex.isEmpty())
			mInputIndex.remove(mInputIndex.size() - 1);
	}

	public synchronized void clearIndex()
	{
		mInputIndex.clear();
	}

	public synchronized int getIndexCount()
	{
		return mInputIndex.size();
	}

	public synchronized String getData()
	{
		StringBuilder data = new StringBuilder();
		// Characters are appended in input order; with no table, or no input, the result is an
		// empty string.
		if(mIndexTable != null)
		{
			for(int i = 0; i < mInputIndex.size(); i++)
				data.append(mIndexTable.get(mInputIndex.get(i)));
		}
		return data.toString();
	}

	public synchronized String getKeypadID()
	{
		if(mKeypadID == null)
		{
			// The id is made once per instance from 8 random bytes, giving 16 lower-case hex
			// characters, and the same string is returned on later calls.
			byte[] id = new byte[8];
			mRandom.nextBytes(id);

			StringBuilder hex = new StringBuilder();
			for(byte b : id)
				hex.append(String.format("%02x", b & 0xff));
			mKeypadID = hex.toString();
		}
		return mKeypadID;
	}

	public int getE2ESessionTime()
	{
		return 0;
	}
}
