/*
 * Finishes the owning activity with the result code held by its dialog runnable when the dialog's
 * positive button is pressed.
 */
package com.mw.Android_KidsLove2.activity;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
    final ErrorDialogRunnable runnable;

    DialogOkListener(ErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.activity.finishWithResult(runnable.code);
    }
}
