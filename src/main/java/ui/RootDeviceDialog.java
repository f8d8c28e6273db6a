/*
 * Builds and shows an alert inside the constructor, so creating the object is its whole use. The
 * caller learns the user's choice only through messages on its Handler.
 */
package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

/**
 * 루팅 기기 안내 다이얼로그. 만들면 바로 보인다. 확인 → handler 에 1, 취소(라벨이 있을 때만) → 0.
 */
public class RootDeviceDialog {

    public RootDeviceDialog(Context context, String message, String cancelLabel, String okLabel, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("알림");
        builder.setMessage(message);
        // The dialog is not cancelable, so the back key or a touch outside cannot close it without
        // sending a message. The buttons are the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(1);
            }
        });
        // A null label leaves a single button, so every close sends the same message.
        if (cancelLabel != null) {
            builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.sendEmptyMessage(0);
                }
            });
        }
        builder.show();
    }
}
