/*
 * Looks up drawable resource IDs by name for the number and QWERTY keypads, building normal and
 * pressed ("_p" suffix) arrays in the order of the fixed name tables. Each name is resolved at
 * call time through the activity's resources in its own package. Every getter therefore returns a
 * fresh result, and a missing drawable yields 0 rather than an error.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;

/**
 * 키패드 이미지 리소스 ID. 배열 순서는 코어의 인덱스 순서와 같음
 * (숫자 1~9,0 / 소문자 쿼티 순서 / 대문자 / 특수문자 ASCII 순서)
 */
public class XKKeypadResources
{
	/**
	 * Digits run in key order, 1 to 9 and then 0, so array index 9 is the 0 key.
	 */
	private static final String[] NUMBER_NAMES = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
	/**
	 * The 26 letters are in keyboard row order (10, 9 and 7 letters). The upper-case arrays reuse
	 * these names with the "upper_" prefix.
	 */
	private static final String[] QWERTY_NAMES = {
		"q", "w", "e", "r", "t", "y", "u", "i", "o", "p",
		"a", "s", "d", "f", "g", "h", "j", "k", "l",
		"z", "x", "c", "v", "b", "n", "m" };
	/**
	 * Symbol images carry a number from 1 to 32 in their names instead of being listed.
	 */
	private static final int SYMBOL_COUNT = 32;

	private Activity mActivity = null;

	public XKKeypadResources(Activity activity)
	{
		mActivity = activity;
	}

	private int getDrawableID(String name)
	{
		// getIdentifier returns 0 when the package has no drawable of that name.
		return mActivity.getResources().getIdentifier(name, "drawable", mActivity.getPackageName());
	}

	private int[] getDrawableIDs(String prefix, String[] names, String suffix)
	{
		// ids[i] belongs to names[i]. For example, prefix "xk_qwerty_", name "q" and suffix "_p"
		// give "xk_qwerty_q_p" at index 0.
		int[] ids = new int[names.length];
		for(int i = 0; i < names.length; i++)
			ids[i] = getDrawableID(prefix + names[i] + suffix);
		return ids;
	}

	private int[] getSymbolIDs(String suffix)
	{
		int[] ids = new int[SYMBOL_COUNT];
		for(int i = 0; i < SYMBOL_COUNT; i++)
			ids[i] = getDrawableID(String.format("xk_symbol_%02d%s", i + 1, suffix));
		return ids;
	}

	// 숫자 키패드
	public int[] getNumberImageIDs()			{ return getDrawableIDs("xk_number_", NUMBER_NAMES, ""); }
	/**
	 * Uses the same order as getNumberImageIDs, so a key's pressed image has the same index as its
	 * normal one.
	 */
	public int[] getClickedNumberImageIDs()		{ return getDrawableIDs("xk_number_", NUMBER_NAMES, "_p"); }
	public int getNumberBlankImageID()			{ return getDrawableID("xk_number_blank"); }
	public int getNumberRefreshImageID()		{ return getDrawableID("xk_number_refresh"); }
	public int getNumberDeleteImageID()			{ return getDrawableID("xk_number_delete"); }
	public int getNumberCloseImageID()			{ return getDrawableID("xk_number_complete"); }
	public int getmNumberCloseImageEngID()		{ return getDrawableID("xk_number_complete_e"); }
	public int getNumberCancelImageID()			{ return getDrawableID("xk_number_cancel"); }

	// 쿼티 키패드
	public int[] getNumberQwertyImageIDs()			{ return getDrawableIDs("xk_qwerty_", NUMBER_NAMES, ""); }
	public int[] getClickedNumberQwertyImageIDs()	{ return getDrawableIDs("xk_qwerty_", NUMBER_NAMES, "_p"); }
	public int[] getLowerQwertyImageIDs()			{ return getDrawableIDs("xk_qwerty_", QWERTY_NAMES, ""); }
	public int[] getClickedLowerQwertyImageIDs()	{ return getDrawableIDs("xk_qwerty_", QWERTY_NAMES, "_p"); }
	public int[] getUpperQwertyImageIDs()			{ return getDrawableIDs("xk_qwerty_upper_", QWERTY_NAMES, ""); }
	public int[] getClickedUpperQwertyImageIDs()	{ return getDrawableIDs("xk_qwerty_upper_", QWERTY_NAMES, "_p"); }
	public int[] getSymbolImageIDs()				{ return getSymbolIDs(""); }
	public int[] getClickedSymbolImageIDs()			{ return getSymbolIDs("_p"); }

	public int getBlankImageID()				{ return getDrawableID("xk_qwerty_blank"); }
	public int getRefreshImageID()				{ return getDrawableID("xk_qwerty_refresh"); }
	public int getSymbolImageID()				{ return getDrawableID("xk_qwerty_symbol"); }
	public int getCloseImageID()				{ return getDrawableID("xk_qwerty_complete"); }
	public int getSpaceImageID()				{ return getDrawableID("xk_qwerty_space"); }
	public int getClickedSpaceImageID()			{ return getDrawableID("xk_qwerty_space_p"); }
	public int getShiftImageOnID()				{ return getDrawableID("xk_qwerty_shift_on"); }
	public int getmShiftImageOffID()			{ return getDrawableID("xk_qwerty_shift_off"); }
	public int getDeleteImageID()				{ return getDrawableID("xk_qwerty_delete"); }
	public int getQwertyLeftMagImageID()		{ return getDrawableID("xk_qwerty_mag_left"); }
	public int getQwertyRightMagImageID()		{ return getDrawableID("xk_qwerty_mag_right"); }
	public int getQwertyCenterMagImageID()		{ return getDrawableID("xk_qwerty_mag_center"); }
}
