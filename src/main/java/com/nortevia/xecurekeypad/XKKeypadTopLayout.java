/*
 * Runs the bar above the keypad: a view for the last entered key, previous and next buttons that
 * move input to another field, and a countdown for the E2E session. Child views are found by
 * resource name in initKeypadTopLayout, which must run before the button setters. A child that is
 * absent stays null, and calls that touch it do nothing. Moving to another field finishes the
 * hosting activity with RESULT_OK; the timer running out finishes it with RESULT_CANCELED.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 키패드 위의 상단 바: 마지막 입력 키 미리보기, 이전/다음 입력창 버튼, E2E 세션 타이머
 */
public class XKKeypadTopLayout extends RelativeLayout
{
	private ImageView mInputImageView = null;
	private View mPreviousButton = null;
	private View mNextButton = null;
	private TextView mSessionTimerView = null;
	private CountDownTimer mSessionTimer = null;
	private XKKeypadCustomInterface mXKKeypadCustomInterface = null;

	public XKKeypadTopLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private View findChild(String name)
	{
		// An ID name that does not exist resolves to 0, and findViewById then returns null.
		return findViewById(getResources().getIdentifier(name, "id", getContext().getPackageName()));
	}

	public void initKeypadTopLayout(int languageType)
	{
		// Any language type other than Korean gets the English descriptions.
		boolean korean = (languageType == XKEditText.XK_LANGUAGE_TYPE_KOREAN);

		mInputImageView = (ImageView)findChild("xk_input_image");
		mPreviousButton = findChild("xk_previous_button");
		mNextButton = findChild("xk_next_button");
		mSessionTimerView = (TextView)findChild("xk_session_timer");

		if(mInputImageView != null)
			mInputImageView.setContentDescription(korean ? "입력한 키" : "Entered key");
		if(mPreviousButton != null)
			mPreviousButton.setContentDescription(korean ? "이전 입력창" : "Previous field");
		if(mNextButton != null)
			mNextButton.setContentDescription(korean ? "다음 입력창" : "Next field");
	}

	public ImageView getInputImageView()
	{
		return mInputImageView;
	}

	public void setAboveKeypad(int keypadID)
	{
		// The layout params must already come from a RelativeLayout parent. The cast fails for any
		// other params type, and null params fail on addRule.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
		params.addRule(RelativeLayout.ABOVE, keypadID);
		setLayoutParams(params);
	}

	// 현재 키패드를 닫고 지정한 입력창으로 옮겨 키패드를 띄움
	private void setMoveEvent(View button, final Activity keypadActivity, final Activity callerActivity, final View container, final int id)
	{
		if(button == null)
			return;

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keypad screen is finished first. finish only schedules the close, so the
				// lookup below still runs in this click.
				keypadActivity.setResult(Activity.RESULT_OK, keypadActivity.getIntent());
				keypadActivity.finish();

				// A given container limits the search for the target ID to its own subtree.
				// Without one, the whole caller activity is searched.
				View target = (container != null) ? container.findViewById(id) : callerActivity.findViewById(id);
				if(target != null)
				{
					target.requestFocus();
					// Focus is requested on any view found, but only an XKEditText gets its keypad
					// started.
					if(target instanceof XKEditText)
						((XKEditText)target).startKeypad();
				}
			}
		});
	}

	private void setButtonDisable(View button)
	{
		if(button != null)
		{
			button.setEnabled(false);
			// The button is hidden with INVISIBLE rather than GONE, so it keeps its space in the
			// bar.
			button.setVisibility(View.INVISIBLE);
		}
	}

	public void setPreviousButtonEvent(Activity keypadActivity, Activity callerActivity, View container, int id)
	{
		setMoveEvent(mPreviousButton, keypadActivity, callerActivity, container, id);
	}

	public void setPreviousButtonEvent(Activity keypadActivity, Activity callerActivity, int id)
	{
		setMoveEvent(mPreviousButton, keypadActivity, callerActivity, null, id);
	}

	public void setNextButtonEvent(Activity keypadActivity, Activity callerActivity, View container, int id)
	{
		setMoveEvent(mNextButton, keypadActivity, callerActivity, container, id);
	}

	public void setNextButtonEvent(Activity keypadActivity, Activity callerActivity, int id)
	{
		setMoveEvent(mNextButton, keypadActivity, callerActivity, null, id);
	}

	public void setPreviousButtonDisable()
	{
		setButtonDisable(mPreviousButton);
	}

	public void setNextButtonDisable()
	{
		setButtonDisable(mNextButton);
	}

	public void setXKKeypadCustomInterface(XKKeypadCustomInterface customInterface)
	{
		mXKKeypadCustomInterface = customInterface;
	}

	// E2E 세션 남은 시간(초)을 표시하고, 시간이 다 되면 키패드를 닫음
	public void refreshSessionTimer(int sessionTime)
	{
		// Any running timer is cancelled first, so only one countdown updates the view and closes
		// the screen.
		endSessionTimer();

		// Seconds are widened to long before multiplying, and the timer ticks once a second.
		mSessionTimer = new CountDownTimer(sessionTime * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds are truncated: 125000 ms left shows "02:05", and 124999 ms shows
				// "02:04".
				long sec = millisUntilFinished / 1000L;
				if(mSessionTimerView != null)
					mSessionTimerView.setText(String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60));
			}

			@Override
			public void onFinish() {
				Activity keypadActivity = (Activity)getContext();
				keypadActivity.setResult(Activity.RESULT_CANCELED, keypadActivity.getIntent());
				keypadActivity.finish();
			}
		};
		mSessionTimer.start();
	}

	public void endSessionTimer()
	{
		// Calling this when no timer is running does nothing.
		if(mSessionTimer != null)
		{
			mSessionTimer.cancel();
			mSessionTimer = null;
		}
	}
}
