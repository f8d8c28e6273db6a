/*
 * A keypad button that carries up to three key indexes instead of a character, one each for the
 * default, shift and symbol layouts, and reports the one that matches its current mode; it also
 * remembers the image to show while it is pressed.
 */
package com.nortevia.xecurekeypad;

import android.content.Context;
import android.widget.Button;

/**
 * 키패드의 키 버튼. 문자가 아닌 인덱스 값을 가짐 (-1 은 공백 키)
 */
public class XKKeyButton extends Button
{
	/**
	 * -1 marks a blank key, and initKeyButton restores this value.
	 */
	private int mNumberIndex = -1;		// 기본(숫자/소문자) 인덱스
	private int mAlphabetIndex = -1;	// 대문자 인덱스
	private int mSymbolIndex = -1;		// 특수문자 인덱스
	private boolean mShiftMode = false;
	private boolean mSymbolMode = false;
	private int mClickedImageID = 0;

	public XKKeyButton(Context context)
	{
		super(context);

		// 한 줄에 키 11개가 들어가도록 여백과 최소 크기를 없앰
		setPadding(0, 0, 0, 0);
		setMinWidth(0);
		setMinimumWidth(0);
		setMinHeight(0);
		setMinimumHeight(0);
	}

	/**
	 * Returns the button to a blank key in the default mode so it can be reused for a new layout.
	 */
	public void initKeyButton()
	{
		mNumberIndex = -1;
		mAlphabetIndex = -1;
		mSymbolIndex = -1;
		mShiftMode = false;
		mSymbolMode = false;
		mClickedImageID = 0;
	}

	/**
	 * Gives one index to all three modes, so the key reports the same value whatever the mode.
	 */
	public void setIndex(int index)
	{
		setIndex(index, index, index);
	}

	public void setIndex(int numberIndex, int alphabetIndex, int symbolIndex)
	{
		mNumberIndex = numberIndex;
		mAlphabetIndex = alphabetIndex;
		mSymbolIndex = symbolIndex;
	}

	/**
	 * Symbol mode wins over shift mode. With indexes (3, 29, 45) and both modes on, 45 is
	 * returned; with only shift on, 29; with neither, 3.
	 */
	public int getIndex()
	{
		if(mSymbolMode)
			return mSymbolIndex;
		if(mShiftMode)
			return mAlphabetIndex;
		return mNumberIndex;
	}

	public void setShiftMode(boolean shiftMode)
	{
		mShiftMode = shiftMode;
	}

	public void setSymbolMode(boolean symbolMode)
	{
		mSymbolMode = symbolMode;
	}

	public void setClickedImageID(int id)
	{
		mClickedImageID = id;
	}

	public int getClickedImageID()
	{
		return mClickedImageID;
	}
}
