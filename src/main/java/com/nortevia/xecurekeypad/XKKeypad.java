/*
 * Builds the key area of the keypad screen for the bound input field's type: number, random number
 * or QWERTY with symbols. The chosen keypad gets the field, the core wrapper and the blank logo.
 * It then goes through init, index creation, button images, layout and first-button focus before
 * its row layouts are added as children. If index creation returns nonzero, the hosting activity
 * is finished with an error result and no keys are added. On rotation, the created keypad
 * recalculates its key sizes.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * 키패드 화면 아래쪽의 키패드 영역. 입력창의 키패드 타입에 맞는 키패드를 만들어 배치함
 */
public class XKKeypad extends RelativeLayout
{
	/**
	 * These are set through the setters below. The wrapper, field and logo must be in place before
	 * showXKKeypad, which reads them.
	 */
	private XKCoreWrapper mXKCoreWrapper = null;
	private XKEditText mXKEditText = null;
	private Activity mCallerActivity = null;
	private Drawable mXKBlankLogoImage = null;

	/**
	 * Each showXKKeypad call creates at most one of these, and onConfigurationChanged uses
	 * whichever is non-null.
	 */
	private XKNumberKeypad mXKNumberKeypad = null;
	private XKNumberRandomKeypad mXKNumberRandomKeypad = null;
	private XKQwertySymbolKeypad mXKQwertySymbolKeypad = null;

	public XKKeypad(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setXKCoreWrapper(XKCoreWrapper xkCoreWrapper)
	{
		mXKCoreWrapper = xkCoreWrapper;
	}

	public void setXKEditText(XKEditText xkEditText)
	{
		mXKEditText = xkEditText;
	}

	public void setCallerActivity(Activity activity)
	{
		mCallerActivity = activity;
	}

	public void setXKBlankLogoImage(Drawable drawable)
	{
		mXKBlankLogoImage = drawable;
	}

	/**
	 * Rows are added in list order, so the first layout in the list becomes the first child.
	 */
	private void addKeypadLayout(ArrayList<LinearLayout> layoutList)
	{
		for(int i = 0; i < layoutList.size(); i++)
			addView(layoutList.get(i));
	}

	// 인덱스 생성에 실패하면 키패드 화면을 닫음
	private void closeWithIndexError()
	{
		// The view's context is cast here, so the keypad must sit in an Activity. The activity's
		// intent goes back with the error code and the screen closes.
		Activity keypadActivity = (Activity)getContext();
		keypadActivity.setResult(XKConstants.XKKeypadResultIndexError, keypadActivity.getIntent());
		keypadActivity.finish();
	}

	// 키패드 생성: 초기화 -> 인덱스 생성 -> 이미지 -> 배치 순서
	public void showXKKeypad()
	{
		// Views from an earlier call are removed first so that repeated calls do not stack
		// keypads.
		Activity keypadActivity = (Activity)getContext();
		removeAllViews();

		// Any type other than QWERTY and random number falls through to the plain number keypad.
		switch(mXKEditText.getXKKeypadType())
		{
		case XKEditText.XK_KEYPAD_TYPE_QWERTY:
			mXKQwertySymbolKeypad = new XKQwertySymbolKeypad(keypadActivity);
			mXKQwertySymbolKeypad.setXKEditText(mXKEditText, mXKEditText);
			mXKQwertySymbolKeypad.setXKCoreWrapper(mXKCoreWrapper);
			mXKQwertySymbolKeypad.setXKBlankLogoImage(mXKBlankLogoImage);
			mXKQwertySymbolKeypad.initKeypad();
			// On failure, the return leaves before the image, layout and focus steps.
			if(mXKQwertySymbolKeypad.makeXKKeypadIndex() != 0)
			{
				closeWithIndexError();
				return;
			}
			mXKQwertySymbolKeypad.setXKKeypadButtonImage();
			mXKQwertySymbolKeypad.setXKKeypad();
			addKeypadLayout(mXKQwertySymbolKeypad.getXKKeypadLayoutList());
			mXKQwertySymbolKeypad.setFirstButtonFocus();
			break;

		case XKEditText.XK_KEYPAD_TYPE_NUMBER_RANDOM:
			mXKNumberRandomKeypad = new XKNumberRandomKeypad(keypadActivity);
			mXKNumberRandomKeypad.setXKEditText(mXKEditText, mXKEditText);
			mXKNumberRandomKeypad.setXKCoreWrapper(mXKCoreWrapper);
			mXKNumberRandomKeypad.setXKBlankLogoImage(mXKBlankLogoImage);
			mXKNumberRandomKeypad.initKeypad();
			if(mXKNumberRandomKeypad.makeXKKeypadIndex() != 0)
			{
				closeWithIndexError();
				return;
			}
			mXKNumberRandomKeypad.setXKKeypadButtonImage();
			mXKNumberRandomKeypad.setXKKeypad();
			addKeypadLayout(mXKNumberRandomKeypad.getXKKeypadLayoutList());
			mXKNumberRandomKeypad.setFirstButtonFocus();
			break;

		default:
			mXKNumberKeypad = new XKNumberKeypad(keypadActivity);
			mXKNumberKeypad.setXKEditText(mXKEditText, mXKEditText);
			mXKNumberKeypad.setXKCoreWrapper(mXKCoreWrapper);
			mXKNumberKeypad.setXKBlankLogoImage(mXKBlankLogoImage);
			mXKNumberKeypad.initKeypad();
			if(mXKNumberKeypad.makeXKKeypadIndex() != 0)
			{
				closeWithIndexError();
				return;
			}
			mXKNumberKeypad.setXKKeypadButtonImage();
			mXKNumberKeypad.setXKKeypad();
			addKeypadLayout(mXKNumberKeypad.getXKKeypadLayoutList());
			mXKNumberKeypad.setFirstButtonFocus();
			break;
		}
	}

	// 화면 회전 시 키 크기 재계산
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Checked in this order: QWERTY, then random number, then number. Only the first non-null
		// keypad is told to recalculate.
		if(mXKQwertySymbolKeypad != null)
			mXKQwertySymbolKeypad.changeConfiguration();
		else if(mXKNumberRandomKeypad != null)
			mXKNumberRandomKeypad.changeConfiguration();
		else if(mXKNumberKeypad != null)
			mXKNumberKeypad.changeConfiguration();
	}
}
