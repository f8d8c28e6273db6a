/*
 * Presents a pushed message as a plain dialog over a blurred, title-less window that keeps the
 * screen on. The intent's msg extra becomes the dialog text. detailMessage and detailAttach are
 * read up front so the confirm button can pass them on to MessageDetailActivity.
 */
package com.mw.Android_KidsLove2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

public class ShowAlertMsgActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content is set, which holds here because this
		// activity never calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 화면꺼짐 방지
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		// Kept as final locals so the anonymous button listener can read them.
		final String detailMessage = getIntent().getStringExtra("detailMessage");
		final String detailAttach = getIntent().getStringExtra("detailAttach");
		
		String msg = getIntent().getStringExtra("msg");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("메시지");
		alert.setMessage(msg);
		alert.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only a message carrying detailMessage forwards to the detail screen;
						// otherwise confirming just closes this dialog screen.
						if(detailMessage != null){
							Intent intent = new Intent(ShowAlertMsgActivity.this, MessageDetailActivity.class);
							intent.putExtra("detailMessage", detailMessage);
							intent.putExtra("detailAttach", detailAttach);
							startActivity(intent);
						}
						// Runs in both cases, so this dialog screen closes whether or not the
						// detail screen was started.
						ShowAlertMsgActivity.this.finish();
					}
				});
		alert.show();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}
}
