/*
 * Asks for confirmation before a zzim list item is deleted. A click opens a two-button alert on
 * the adapter's activity and passes this listener to DeleteConfirmListener, which later reads the
 * adapter and position from it.
 */
package com.mw.Android_KidsLove2.activity;

import android.view.View;

import com.ms.android.AlertDialogHelper;
import com.mw.Android_KidsLove2.R;

class DeleteClickListener implements View.OnClickListener {

    /**
     * Item index fixed when the listener is built, so the confirm step deletes this index.
     */
    final int position;

    final Android_KidsLove2Activity.ZzimAdapter zzimAdapter;

    DeleteClickListener(Android_KidsLove2Activity.ZzimAdapter adapter, int pos) {

        this.zzimAdapter = adapter;
        this.position = pos;
    }

    public void onClick(View v) {
        AlertDialogHelper alert = new AlertDialogHelper(zzimAdapter.activity);
        Android_KidsLove2Activity activity = zzimAdapter.activity;
        alert.showAlertDialog(activity.getString(R.string.alert), "삭제하시겠습니까?", "삭제", "취소", new DeleteConfirmListener(this));
    }
}
