package com.mw.Android_KidsLove2.push;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daou.smartpush.view.DialogView;
import com.ms.android.ActivityStack;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 수신 시 노출될 Dialog Push 수신 시 onPushMessage가 호출되며 category가
 * normal_push일 경우 Dialog가 출력
 */
public class PushDialog extends DialogView {

	private static final String TAG = "PushDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// If the push library's setup throws, the activity is closed rather than left open with
		// nothing to show.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private AlertDialog dialog;

	@Override
	public void onPushMessage(String category, final HashMap data) {
		// Rich pushes open RichView and close this activity at once, without showing a dialog.
		if (category.equals("rich_push")) {

			// 리치푸시의 경우 리치푸시뷰를 실행
			applyWindowFlags();
			startTargetActivity(RichView.class);
			finish();

		} else if (category.equals("normal_push")) {

			// 일반푸시 수신 시 Dialog를 출력
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			// The "보기" button is the negative button, so it sits apart from "닫기" in the button
			// order.
			builder.setNegativeButton("보기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// data["option"] must be a JSON string containing "url". On a JSONException
					// the error is logged and this activity is closed.
					String option = (String) data.get("option");
					try {
						JSONObject jsonObj = new JSONObject(option != null ? option : "{}");
						Log.d(getClass().getName(),
								"pushdialog : " + jsonObj.get("url"));
						Intent intent = new Intent(PushDialog.this,
								Android_KidsLove2Activity.class);
						intent.putExtra("url", jsonObj.get("url").toString());
						// If the main activity is already running, the URL is handed to it, the
						// activity stack is cleared and message 120 is sent to its handler;
						// otherwise a new main activity is started with the URL as an extra.
						if (Android_KidsLove2Activity.getInstance() != null) {
							// 실행 중인 액티비티에 URL을 넘겨 두고 해당 화면 호출
							Android_KidsLove2Activity.getInstance()
									.setPendingUrl(jsonObj.get("url").toString());
							ActivityStack.getInstance().clear();
							Android_KidsLove2Activity.uiHandler.sendEmptyMessage(120);
						} else {
							startActivity(intent);
						}
						finish();
					} catch (JSONException e) {
						Log.e(TAG, e.toString());
						finish();
					}
				}
			});
			// Back or an outside tap also closes the activity, so no empty dialog activity is left
			// behind.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			builder.setTitle("알림");
			builder.setMessage((CharSequence) data.get("msg"));
			dialog = builder.show();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// The dialog may be null when the push was rich_push or of another category. Dismissing on
		// stop keeps the window from outliving a hidden activity.
		if (dialog != null)
			dialog.dismiss();

	}

}
