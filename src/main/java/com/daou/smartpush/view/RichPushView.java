package com.daou.smartpush.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 리치 푸시 화면의 바탕. onRichPushIntent 로 푸시 intent 를 넘기고, loadRichPage 는 option 의 url 을 연다.
 */
public abstract class RichPushView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onRichPushIntent(getIntent());
	}

	public abstract void onRichPushIntent(Intent intent);

	public void loadRichPage(WebView webView) {
		String option = getIntent().getStringExtra("option");
		try {
			webView.loadUrl(new JSONObject(String.valueOf(option)).getString("url"));
		} catch (JSONException e) {
			Log.e("SMART_PUSH", "rich push has no url: " + option);
		}
	}
}
