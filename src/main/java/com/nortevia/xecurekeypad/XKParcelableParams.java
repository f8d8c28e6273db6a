/*
 * Carries the keypad screen's inputs to XKKeypadView through an Intent extra, but holds them in
 * static fields rather than in the parcel. The constructor overwrites every static field and
 * records itself as the current instance. writeToParcel writes nothing and CREATOR hands back that
 * current instance, so on both sides the getters return what the last construction stored.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class XKParcelableParams implements Parcelable
{
	static XKParcelableParams mXKParcelableParams = null;
	private static XKCoreWrapper mXKCoreWrapper = null;
	private static Activity mActivity;
	
	private static Drawable mBlankLogoImage = null;
	
	/**
	 * -1.0 tells XKKeypadView to use its default dim of 0.5.
	 */
	private static float mNVDimAmount = -1.0F;
	private static int mBackgroundColor = 0;
	
	private static XKEditText mXKEditText = null;
	
	public static final Parcelable.Creator<XKParcelableParams> CREATOR = new Parcelable.Creator<XKParcelableParams>() {

		@Override
		public XKParcelableParams createFromParcel(Parcel source) {
			// The parcel is ignored; this returns the last constructed instance, or null if none
			// has been built in this process.
			return mXKParcelableParams;
		}

		@Override
		public XKParcelableParams[] newArray(int size) {
			return new XKParcelableParams[size];
		}
	};
	
	XKParcelableParams(XKCoreWrapper aXKCoreWrapper, XKEditText aXKEditText,
					   Activity aActivity, Drawable blankLogoImage, float nvDimAmount, int aBackgroundColor)
	{
		mXKCoreWrapper = aXKCoreWrapper;
		mXKEditText = aXKEditText;
		mActivity = aActivity;
		mBlankLogoImage = blankLogoImage;
		mNVDimAmount = nvDimAmount;
		mBackgroundColor = aBackgroundColor;
		
		mXKParcelableParams = this;
	}
	
	public int describeContents() 
	{
		return 0;
	}
	
	public Activity getActivity()
	{
		return mActivity;
	}
	
	public int getBackgroundColor()
	{
		return mBackgroundColor;
	}
	
	public Drawable getBlankLogoImage()
	{
		return mBlankLogoImage;
	}
	
	public float getNVDimAount()
	{
		return mNVDimAmount;
	}
	
	public XKCoreWrapper getXKCoreWrapper()
	{
		return mXKCoreWrapper;
	}
	
	public XKEditText getXKEditText()
	{
		return mXKEditText;
	}
	
	public void writeToParcel(Parcel dest, int flags) 
	{
	}
}
