/*
 * Posted through the activity's handler to show a modal message dialog with the activity's current
 * dialogMessage; its OK button finishes the activity with the stored result code.
 */
package com.mw.Android_KidsLove2.activity;

import android.app.AlertDialog;
import android.util.Log;

class ErrorDialogRunnable implements Runnable {
    final int code;
    final XecureImportCertificateActivity activity;

    ErrorDialogRunnable(XecureImportCertificateActivity activity, int resultCode) {
        this.activity = activity;
        this.code = resultCode;
    }

    public void run() {
        try {
            new AlertDialog.Builder(activity.activityContext)
                .setCancelable(false)
                .setMessage(activity.dialogMessage)
                .setPositiveButton("확인", new DialogOkListener(this))
                .show();
        } catch (Exception e) {
            // If showing the dialog throws, the exception is only logged, so no OK button exists
            // to finish the activity.
            Log.d("XecureCertShare", "Exception in alert dialog progress.");
        }
    }
}
