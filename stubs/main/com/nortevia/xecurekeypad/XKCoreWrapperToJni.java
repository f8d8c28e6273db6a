package com.nortevia.xecurekeypad;

import android.content.Context;

/**
 * Stand-in for the keypad vendor's JNI bridge, whose native library loader cannot be had.
 * The keypad's index work is done in Java by XKCoreWrapper, so there is no library to load
 * and initializeLibrary has nothing to do.
 */
public class XKCoreWrapperToJni
{
	public static void initializeLibrary(Context context)
	{
	}
}
