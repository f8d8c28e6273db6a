/*
 * Runs the keypad screen as its own activity: it dims the caller behind it and shows an XKKeypad
 * bound to the caller's XKEditText and XKCoreWrapper. onCreate takes everything from an
 * XKParcelableParams extra, keeps the caller window's flags, wires the optional top layout's
 * previous and next buttons, and shows the keypad last. finish lays the caller's view back out to
 * the full root height, returns focus to the edit text and hides the top layout and keypad before
 * closing the activity. onBackPressed first empties the text and the core index, then goes through
 * the same finish path.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class XKKeypadView extends Activity 
{
	/**
	 * Resource id of the caller's view that finish lays back out; it comes from the edit text in
	 * onCreate, so finish relies on onCreate having run.
	 */
	private int mLayoutIdentifier = 0;
	private Activity mCallerActivity = null;
	
	private Drawable mBlankLogoImage = null;
	
	/**
	 * A value of -1 keeps the keypad's own background; any other value, including 0, is applied in
	 * onCreate.
	 */
	private int mBackgroundColor = 0;
	
	private XKEditText mXKEditText = null;
	private XKKeypadTopLayout mKeypadTopViewLayout = null;
	private RelativeLayout mKeypadViewLayout = null;
	private XKCoreWrapper mXKCoreWrapper = null;
	private XKKeypad mXKKeypad = null;
	private XKKeypadCustomListener mXKKeypadCustomListener = null;
	
	@Override
	public void finish() 
	{	
		// 키패드가 닫힌 이후 화면이 원래대로 돌아오기 위해
		// 키패드를 닫아줄 때 호출한 화면의 레이아웃 위치를 원래대로 옮겨줌
		mCallerActivity.findViewById(mLayoutIdentifier).layout(mCallerActivity.findViewById(mLayoutIdentifier).getLeft(), 0, 
				mCallerActivity.findViewById(mLayoutIdentifier).getRight(), mCallerActivity.getWindow().getDecorView().getRootView().getHeight());
		
		mXKEditText.setFocus();
		
		if(mKeypadTopViewLayout != null)
		{
			mKeypadTopViewLayout.setVisibility(View.INVISIBLE);
			mKeypadTopViewLayout.setEnabled(false);
		}
		
		if(mXKEditText.getE2EURL() != null && mKeypadTopViewLayout != null)
			mKeypadTopViewLayout.endSessionTimer();		
		
		// The keypad is looked up again by resource name, and findViewById gives null when the
		// layout has no such view, hence the check.
		XKKeypad keypad = (XKKeypad)findViewById(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
		if(keypad != null)
		{
			keypad.setVisibility(View.INVISIBLE);
			keypad.setEnabled(false);
		}
		
		super.finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back discards the input, so both the visible text and the core wrapper's index are
		// cleared before the shared finish path runs.
		mXKEditText.setText("");
		mXKCoreWrapper.clearIndex();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this has to
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		// The getters read static fields of XKParcelableParams, so this yields what the most
		// recently built params object stored.
		XKParcelableParams parcelableParams = intent.getParcelableExtra(XKConstants.XKKeypadParcelableParams);
		
		mCallerActivity = parcelableParams.getActivity();
		WindowManager.LayoutParams layoutFlag = mCallerActivity.getWindow().getAttributes();
		// A fresh LayoutParams takes the caller window's flags plus FLAG_DIM_BEHIND, so the caller
		// stays visible but dimmed behind the keypad.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(); 
		
		params.flags = layoutFlag.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		// -1.0 marks that no dim amount was given; for example, 0.3 is used as is, while -1.0
		// falls back to 0.5.
		if(parcelableParams.getNVDimAount() != -1.0F)
			params.dimAmount = parcelableParams.getNVDimAount();
		else
			params.dimAmount = 0.5F;
		
		mXKEditText = parcelableParams.getXKEditText();
		mXKCoreWrapper = parcelableParams.getXKCoreWrapper(); 
		mBlankLogoImage = parcelableParams.getBlankLogoImage();
		mBackgroundColor = parcelableParams.getBackgroundColor();
		
		mLayoutIdentifier = mXKEditText.getLayoutIdentifier();

		// 캡쳐 기능이 꺼져 있으면 화면 캡쳐를 막음
		if(!mXKEditText.getCaptureFunc())
			params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
		
		// The window attributes are set before the content view, so the dim and any FLAG_SECURE
		// are in place when the layout appears.
		getWindow().setAttributes(params);
		setContentView(getResources().getIdentifier("xk_keypad_view_activity", "layout", getPackageName()));
		
		mXKKeypadCustomListener = mXKEditText.getXKKeypadCustomListener();
		mKeypadViewLayout = (RelativeLayout)findViewById(getResources().getIdentifier("xk_keypad_view", "id", getPackageName()));
		// The listener reports a press above the keypad. It takes the window position of the top
		// layout when the top view is on, and of the keypad otherwise, then calls the custom
		// listener on ACTION_DOWN when the touch y is at or above that top edge. For example, with
		// the top at 900 a press at y 400 is reported, and one at 950 is not.
		mKeypadViewLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int[] keypadPosition = new int[2];
				
				if(mXKEditText.getTopViewOnOff())
					mKeypadTopViewLayout.getLocationInWindow(keypadPosition);
				else
					mXKKeypad.getLocationInWindow(keypadPosition);
				
				if(event.getAction() == MotionEvent.ACTION_DOWN && keypadPosition[1] >= event.getY())
				{
					if(mXKKeypadCustomListener != null)
						mXKKeypadCustomListener.onTouch(mXKEditText);
				}
				// Returning false leaves the touch unconsumed, so other handlers still get it.
				return false;
			}
		});

		// The top layout is optional in the inflated layout; when it is null its wiring is
		// skipped, and finish checks for null too.
		mKeypadTopViewLayout = (XKKeypadTopLayout)findViewById(getResources().getIdentifier("xk_keypad_top_layout", "id", getPackageName()));
		if(mKeypadTopViewLayout != null)
		{
			mKeypadTopViewLayout.initKeypadTopLayout(mXKEditText.getXKLanguageType());
			
			int nextFocusUpId = 0;
			int nextFocusDownId = 0;
			
			View currentView = mXKEditText.getViewIncludeEditText();
			nextFocusUpId = mXKEditText.getNextFocusUpId();
			nextFocusDownId = mXKEditText.getNextFocusDownId();
			
			// -1 means there is no field to move to, and the button is disabled. When the edit
			// text sits inside another view, that view is passed along with the target id.
			if(nextFocusUpId != -1)
			{
				if(currentView != null)
					mKeypadTopViewLayout.setPreviousButtonEvent(this, mCallerActivity, currentView, nextFocusUpId);
				else
					mKeypadTopViewLayout.setPreviousButtonEvent(this, mCallerActivity, nextFocusUpId);
			}
			else
				mKeypadTopViewLayout.setPreviousButtonDisable();
			
			if(nextFocusDownId != -1)
			{
				if(currentView != null)
					mKeypadTopViewLayout.setNextButtonEvent(this, mCallerActivity, currentView, nextFocusDownId);
				else
					mKeypadTopViewLayout.setNextButtonEvent(this, mCallerActivity, nextFocusDownId);
			}
			else
				mKeypadTopViewLayout.setNextButtonDisable();
		
			mKeypadTopViewLayout.setAboveKeypad(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
			mKeypadTopViewLayout.setXKKeypadCustomInterface(mXKEditText.getXKKeypadCustomInterface());
		}
		
		mXKEditText.setXKKeypadViewActivity(this);
		
		// The keypad receives the core wrapper, edit text, caller and logo before showXKKeypad,
		// which runs last.
		mXKKeypad = (XKKeypad)findViewById(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
		mXKKeypad.setXKCoreWrapper(mXKCoreWrapper);
		mXKKeypad.setXKEditText(mXKEditText);
		mXKKeypad.setCallerActivity(mCallerActivity);
		mXKKeypad.setXKBlankLogoImage(mBlankLogoImage);
		
		if(mBackgroundColor != -1)
			mXKKeypad.setBackgroundColor(mBackgroundColor);
		
		mXKKeypad.showXKKeypad();
	}
}
