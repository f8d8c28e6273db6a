/*
 * Holds two static helpers: a shared dialog button listener that logs which button was clicked and
 * closes the dialog only on the negative button, and a string fallback.
 */
package com.mw.Android_KidsLove2.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

public class AndroidUtil extends Activity {

	static DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			if (id == DialogInterface.BUTTON_POSITIVE) {
				Log.v("AndroidUtil Message Button", "Click No.1");
			} else if (id == DialogInterface.BUTTON_NEUTRAL) {
				Log.v("AndroidUtil Message Button", "Click No.2");
			} else if (id == DialogInterface.BUTTON_NEGATIVE) {
				Log.v("AndroidUtil Message Button", "Click No.3");
				dialog.cancel();
				dialog.dismiss();
			}
		}
	};

	/**
	 * Returns def for null or ""; a blank string such as " " is returned unchanged.
	 */
	public static String defaultIfEmpty(String msg, String def) {
		if (msg == null) {
			return def;
		} else if ("".equals(msg)) {
			return def;
		} else
			return msg;
	}
}
