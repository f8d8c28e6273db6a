/*
 * Passes index operations between the keypad screen and the core wrapper, caps the stored key
 * presses at the field's maximum length, and supplies a lazily created SecureRandom for placing
 * keys.
 */
package com.nortevia.xecurekeypad;

import java.security.SecureRandom;

/**
 * 키패드 화면과 코어 사이의 인덱스 처리 (키 배치용 난수 포함)
 */
public class XKKeypadInterface
{
	private XKEditText mXKEditText = null;
	private XKCoreWrapper mXKCoreWrapper = null;
	private SecureRandom mRandom = null;

	public XKKeypadInterface(XKEditText xkEditText, XKCoreWrapper xkCoreWrapper)
	{
		mXKEditText = xkEditText;
		mXKCoreWrapper = xkCoreWrapper;
	}

	public void clearIndex()
	{
		mXKCoreWrapper.clearIndex();
	}

	public void deleteIndex()
	{
		mXKCoreWrapper.deleteIndex();
	}

	// 눌린 키의 현재 인덱스를 입력으로 보관 (최대 입력 길이까지)
	public int getIndexData(XKKeyButton keyButton)
	{
		// Once the stored count reaches the field's maximum, the press is dropped and -1 is
		// returned. For example, with max length 6 and 6 stored, a seventh press adds nothing.
		if(mXKCoreWrapper.getIndexCount() >= mXKEditText.getKeypadMaxLength())
			return -1;

		return mXKCoreWrapper.addIndex(keyButton.getIndex());
	}

	public int getIndexText(String[] indexText, int count, int option)
	{
		return mXKCoreWrapper.getIndexText(indexText, count, option);
	}

	public int makeIndex(int[] index, int count, int option)
	{
		return mXKCoreWrapper.makeIndex(index, count, option);
	}

	public int makeIndexE2E(int[] index, int count, int option, String url)
	{
		return mXKCoreWrapper.makeIndexE2E(index, count, option, url);
	}

	public void initRandom()
	{
		mRandom = new SecureRandom();
	}

	// min ~ max (max 포함) 사이의 난수
	public int getRandom(int min, int max)
	{
		// The generator is created on first use, so initRandom need not be called beforehand.
		if(mRandom == null)
			initRandom();

		// Both bounds are inclusive: getRandom(0, 9) calls nextInt(10) and yields 0 to 9. When min
		// equals max, min is returned; when max is below min, nextInt throws.
		return min + mRandom.nextInt(max - min + 1);
	}
}
