package com.mw.Android_KidsLove2.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.daou.smartpush.view.RichPushView;
import com.mw.Android_KidsLove2.R;

import listener.PushListener;

/**
 * 리치 푸시 수신 시 노출될 Web Actvity 
 * onRichPushIntent 메서드에서 작성 한 후, Manifest 파일에 등록하여 사용 한다.
 */
public class RichView extends RichPushView {


	/**
	 * Only the code "200" counts as read success; any other code is logged as a failure and
	 * nothing else happens.
	 */
	private PushListener readResultListener = new PushListener() {
		
		@Override
		public void onResult(String code, Object result) {
			if (code.equals("200")) {
				// 읽음 처리 성공 시 callback
				Log.i("INFO", "읽음 처리 성공");
			} else {
				// 읽음 처리 실패 시 callback
				Log.i("INFO", "읽음 처리 실패");
			}
		}
	};


	/**
	 * Called with the push intent. It builds the screen here because the layout depends on the
	 * push being present, not on onCreate.
	 */
	@Override
	public void onRichPushIntent(Intent intent) {

		// 이곳에서 리치메시지내용을 보여주는 웹뷰 액티비티를 생성
		setContentView(R.layout.richview);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.setWebChromeClient(new WebChromeClient());
		// JavaScript is turned on for the rich page loaded into this view.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// 리치푸시 문서 로드
		loadRichPage(webview);
		// The close button is the only in-page way out; it finishes the activity.
		Button button = (Button) findViewById(R.id.web_view_close_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("SMART_PUSH", "RichPush view create");
	}
	
}
