package ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 페이지 로딩, 서버 통신 중 표시하는 진행 다이얼로그 (취소 불가).
 * dismiss() 는 작업 스레드에서도 불린다: Dialog.dismiss() 는 어느 스레드에서나 안전하다.
 */
public class LoadingDialogController {

    private final Activity activity;
    private final Context context;
    private ProgressDialog dialog;

    public LoadingDialogController(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage("잠시만 기다려 주세요.");
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
