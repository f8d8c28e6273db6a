/*
 * Text field that never opens the system keyboard. A touch release triggers performClick, which
 * focuses the field and starts the XKKeypadView activity for result with request code 70000. The
 * field's own XKCoreWrapper travels to that screen inside XKParcelableParams, and getData and
 * getKeypadID read it back afterwards. The other getters expose stored settings or fixed values.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 보안 키패드 입력창. 누르면 키패드 화면(XKKeypadView)을 띄우고, 입력값은 코어가 인덱스로 보관함.
 * 입력창에는 마스킹 문자만 표시됨.
 */
public class XKEditText extends EditText
{
	// 키패드 타입
	public static final int XK_KEYPAD_TYPE_NUMBER			= 0;
	public static final int XK_KEYPAD_TYPE_QWERTY			= 1;
	public static final int XK_KEYPAD_TYPE_NUMBER_RANDOM	= 2;

	// 언어 타입
	public static final int XK_LANGUAGE_TYPE_KOREAN			= 1;

	private XKCoreWrapper mXKCoreWrapper = new XKCoreWrapper();
	private Activity mXKKeypadViewActivity = null;

	private int mXKViewType = 0;
	private int mXKKeypadType = XK_KEYPAD_TYPE_NUMBER;
	private int mKeypadMaxLength = 150;
	private String mE2EURL = null;

	public XKEditText(Context context)
	{
		super(context);
	}

	public XKEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// 시스템 키보드 대신 보안 키패드를 띄움
		if(event.getAction() == MotionEvent.ACTION_UP)
			performClick();
		// Returning true for every action consumes the touch, so EditText's own touch handling
		// does not run.
		return true;
	}

	@Override
	public boolean performClick()
	{
		super.performClick();
		setFocus();
		startKeypad();
		return true;
	}

	private Activity getActivity()
	{
		Context context = getContext();
		// Unwraps ContextWrapper layers, since a view inflated with a wrapped context does not
		// hold the Activity directly; the result is null if no Activity is found.
		while(!(context instanceof Activity) && context instanceof ContextWrapper)
			context = ((ContextWrapper)context).getBaseContext();

		return (context instanceof Activity) ? (Activity)context : null;
	}

	// 키패드 화면 띄우기 (이미 떠 있으면 무시)
	public void startKeypad()
	{
		// A keypad screen registered through setXKKeypadViewActivity that is not finishing blocks
		// a second launch.
		if(mXKKeypadViewActivity != null && !mXKKeypadViewActivity.isFinishing())
			return;

		Activity activity = getActivity();
		if(activity == null)
			return;

		// Each launch starts empty: both the visible text and the recorded indexes are cleared
		// before the keypad opens.
		setText("");
		mXKCoreWrapper.clearIndex();

		Intent intent = new Intent(activity, XKKeypadView.class);
		intent.putExtra(XKConstants.XKKeypadParcelableParams,
				new XKParcelableParams(mXKCoreWrapper, this, activity, null, -1.0F, -1));
		// The result is delivered to the host activity's onActivityResult with code 70000, not to
		// this view.
		activity.startActivityForResult(intent, XKConstants.XKKeypadRequestCode);
	}

	public void setFocus()
	{
		requestFocus();
	}

	// 입력값 (키패드에서 입력한 문자열)
	public String getData()
	{
		return mXKCoreWrapper.getData();
	}

	public String getKeypadID()
	{
		return mXKCoreWrapper.getKeypadID();
	}

	// E2E 입력값은 키패드 E2E 서버의 세션이 있어야 만들어짐
	public String getDataE2E()
	{
		return null;
	}

	public String getE2ESessionID()
	{
		return null;
	}

	public String getE2EToken()
	{
		return null;
	}

	public void setXKViewType(int viewType)
	{
		mXKViewType = viewType;
	}

	public int getKeypadViewType()
	{
		return mXKViewType;
	}

	public void setXKKeypadType(int keypadType)
	{
		mXKKeypadType = keypadType;
	}

	public int getXKKeypadType()
	{
		return mXKKeypadType;
	}

	public void setSubTitle(String subTitle)
	{
		// The subtitle is stored as the content description, so accessibility services read it for
		// this field.
		setContentDescription(subTitle);
	}

	public void setXKKeypadMaxLength(int maxLength)
	{
		mKeypadMaxLength = maxLength;
	}

	public int getKeypadMaxLength()
	{
		return mKeypadMaxLength;
	}

	public void setE2EURL(String url)
	{
		mE2EURL = url;
	}

	public String getE2EURL()
	{
		return mE2EURL;
	}

	public void setXKKeypadViewActivity(Activity activity)
	{
		mXKKeypadViewActivity = activity;
	}

	public int getXKLanguageType()
	{
		return XK_LANGUAGE_TYPE_KOREAN;
	}

	// null 이면 "*" 로 마스킹
	public String getMaskString()
	{
		return null;
	}

	public boolean getUseInputButton()
	{
		return false;
	}

	// false 이면 키패드 화면 캡쳐를 막음
	public boolean getCaptureFunc()
	{
		return false;
	}

	public boolean getTopViewOnOff()
	{
		return true;
	}

	// 키패드가 닫힐 때 원래 위치로 옮길 호출 화면의 레이아웃
	public int getLayoutIdentifier()
	{
		return android.R.id.content;
	}

	public View getViewIncludeEditText()
	{
		return null;
	}

	public XKKeypadCustomListener getXKKeypadCustomListener()
	{
		return null;
	}

	public XKKeypadCustomInterface getXKKeypadCustomInterface()
	{
		return null;
	}
}
