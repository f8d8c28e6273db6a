/*
 * Dialog button handler that closes the owning activity with the result code held by its
 * ResultDialogRunnable.
 */
package com.mw.Android_KidsLove2.activity;

import android.content.DialogInterface;

class ResultDialogClickListener implements DialogInterface.OnClickListener {
	final ResultDialogRunnable runnable;

	ResultDialogClickListener(ResultDialogRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		runnable.activity.closeWithResult(runnable.resultCode);
	}
}
