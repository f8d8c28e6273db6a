/*
 * Posted to the UI thread to show a non-cancelable message dialog whose single button closes the
 * activity with the stored result code.
 */
package com.mw.Android_KidsLove2.activity;

import android.app.AlertDialog;
import android.util.Log;

class ResultDialogRunnable implements Runnable {
	final XecureExportCertificateActivity activity;
	final int resultCode;

	ResultDialogRunnable(XecureExportCertificateActivity activity, int resultCode) {
		this.activity = activity;
		this.resultCode = resultCode;
	}

	@Override
	public void run() {
		try {
			new AlertDialog.Builder(activity.context).setCancelable(false)
					.setMessage(activity.message).setPositiveButton("확인", new ResultDialogClickListener(this)).show();
		} catch (Exception e) {
			Log.d("XecureCertShare", "Exception in alert dialog progress.");
		}
	}


}
