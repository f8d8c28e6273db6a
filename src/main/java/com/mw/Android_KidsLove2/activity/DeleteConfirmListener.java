/*
 * Runs the deletion once the user confirms in the alert. Only the positive button calls
 * deleteZzimItem with the position stored in the DeleteClickListener; any other button does
 * nothing.
 */
package com.mw.Android_KidsLove2.activity;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DeleteClickListener deleteClickListener;

    DeleteConfirmListener(DeleteClickListener listener) {

        this.deleteClickListener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteClickListener.zzimAdapter.activity.deleteZzimItem(deleteClickListener.position);
        }
    }
}
