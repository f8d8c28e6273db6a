/*
 * Slide-up menu panel configured from unprefixed XML attributes: item size in dp, sliding speed
 * and sliding mode. setMenuItems puts a new XGridMenuView into the inflated menu_layout. toggle
 * animates the panel in from, or out to, its own height below its position, and untoggle closes it
 * on any touch. mIsOpen changes as soon as an animation starts, while visibility is set to GONE
 * only when the collapse animation ends. At the end of an open animation, focus moves to the first
 * menu item.
 */
package com.nortevia.xecure.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.mw.Android_KidsLove2.R;

import java.util.ArrayList;

public class XSlideMenuPanel extends LinearLayout {
	
	/**
	 * Default of 300 ms, replaced in the constructor by sliding_speed.
	 */
	private int mSlideSpeed = 300;
	private boolean mIsOpen = false;
	private String mSlidingMode;
	
	private final String mMODE_BOUNCE = "bounce";
	private final String mMODE_NORMAL = "normal";
	
	private Context mContext;
	
	private XGridMenuView mGridView;
	
	private int mMenuItemWidth;
	private int mMenuItemHeight;
	
	public XSlideMenuPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Read with a null namespace, so these are plain, unprefixed attributes on the element.
		String aItemWidthString = attrs.getAttributeValue(null, "item_width");
		String aItemHeightString = attrs.getAttributeValue(null, "item_height");
		
		if (aItemWidthString != null) {
			
			// For example, "80dp" becomes "80"; any other suffix makes Integer.parseInt throw
			// NumberFormatException.
			if (aItemWidthString.endsWith("dp")) {
				aItemWidthString = aItemWidthString.substring(0, aItemWidthString.length()-2);
			}
			Log.d("MenuDebug" , "aItemWidth::" + aItemWidthString);
		}
		else {
			// Defaults are 76 dp wide and 70 dp high.
			aItemWidthString = "76";
		}
		
		if (aItemHeightString != null) {
			
			if (aItemHeightString.endsWith("dp")) {
				aItemHeightString = aItemHeightString.substring(0, aItemHeightString.length()-2);
			}
			Log.d("MenuDebug" , "aItemWidth::" + aItemHeightString);
		}
		else {
			aItemHeightString = "70";
		}
		LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.xslide_menu_panel, this, false));
		
		mContext = context;
		mSlideSpeed = attrs.getAttributeIntValue(null, "sliding_speed", 300);
		mSlidingMode = attrs.getAttributeValue(null, "sliding_mode");
		
		if (mSlidingMode == null) mSlidingMode = new String("normal");
		
		// Converted from dp to pixels; for example, 76 dp at a density of 2.0 gives 152 px.
		mMenuItemWidth = (int) TypedValue.applyDimension
				(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(aItemWidthString), getResources().getDisplayMetrics());
		mMenuItemHeight = (int) TypedValue.applyDimension
				(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(aItemHeightString), getResources().getDisplayMetrics());
	}
	
	public void hide() {
		mIsOpen = false;
		// Hides immediately, with no animation.
		setVisibility(View.GONE);
	}
	
	public boolean isHide() {
		return !mIsOpen;
	}
	
	/**
	 * Any touch that reaches the panel starts closing it if it is open.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		untoggle();
		return super.onTouchEvent(event);
	}
	
	public void setMenuItems(ArrayList<ImageButton> aMenuItems) {
		// Each call builds a new grid and replaces whatever menu_layout held before.
		mGridView = new XGridMenuView(getContext(), mMenuItemWidth, mMenuItemHeight);
		mGridView.setMenuItems(aMenuItems);
		
    	LinearLayout aLayout = (LinearLayout) findViewById(R.id.menu_layout);
    	aLayout.removeAllViews();
    	aLayout.addView(mGridView);
	}
	
	public void toggle() {
		// Flipped before the animation runs, so isHide already reports the target state while the
		// panel is still moving.
		mIsOpen = !mIsOpen;
		
		Animation aAnimation = null;
		
		if (mIsOpen) {
			setVisibility(View.VISIBLE);
			// Starts one panel-height below and slides up into place.
			aAnimation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0);
			aAnimation.setAnimationListener(mStartListener);
		}
		else {
			aAnimation = new TranslateAnimation(0.0f, 0.0f, 0, getHeight());
			aAnimation.setAnimationListener(mCollapseListener);
		}
		
		aAnimation.setDuration(mSlideSpeed);
		
		// Mode strings other than these two keep the animation's default interpolator.
		if (mMODE_NORMAL.equals(mSlidingMode)) {
			aAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
		}
		else if (mMODE_BOUNCE.equals(mSlidingMode)) {
			aAnimation.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.bounce_interpolator));
		}
		
		startAnimation(aAnimation);
	}
	
	/**
	 * Does nothing when the panel is closed; the close always takes 200 ms with acceleration,
	 * whatever the speed and mode settings are.
	 */
	public void untoggle() {
		if (mIsOpen) {
			Animation aAnimation = new TranslateAnimation(0.0f, 0.0f, 0, getHeight());
			aAnimation.setAnimationListener(mCollapseListener);
			aAnimation.setDuration(200);
			aAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
			startAnimation(aAnimation);
			mIsOpen = false;
		}
	}
	
	Animation.AnimationListener mStartListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Needs setMenuItems to have been called before the first open, since mGridView is set
			// only there.
			ImageButton aItem = mGridView.getMenuItems().get(0);
			aItem.requestFocus();
		}
	};
	
	Animation.AnimationListener mCollapseListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Set to GONE only after the slide finishes, so the panel stays visible while it moves
			// out.
			setVisibility(View.GONE);
		}
	};
}
