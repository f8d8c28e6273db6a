package com.nortevia.xecurekeypad.webconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.mw.Android_KidsLove2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XKSLocalWebViewTest {

	@Test
	public void localPageGetsTheEnteredCountThroughItsCallback() {
		Intent intent = new Intent().putExtra("edit_xcsurl", "http://127.0.0.1:8080");
		XKSLocalWebView activity = Robolectric.buildActivity(XKSLocalWebView.class, intent).setup().get();
		WebView page = activity.findViewById(R.id.local_webview_page);
		assertEquals("http://127.0.0.1:8080/demo/local_webview.html", shadowOf(page).getLastLoadedUrl());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "userscheme://openKeypad.getCount");
		activity.onActivityResult(XKSLocalWebView.XKSLocalWebViewRequestCode, Activity.RESULT_OK,
				new Intent().putExtra(XKSLocalWebView.XKSLocalWebViewResultKey, 4));
		assertEquals("javascript:getCount(\"4\");", shadowOf(page).getLastLoadedUrl());
	}
}
