package com.nortevia.xecurekeypad.webconnect;

import static com.nortevia.xecure.ui.TestStore.find;
import static com.nortevia.xecure.ui.TestStore.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKKeypadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class XKSLocalWebViewTest {

	/** The page asks for the keypad; the user presses keys on it (or back) and the keypad's result goes back to the activity. */
	private static void typeFromPage(XKSLocalWebView activity, WebView page, String... keys) {
		// Returning true means the client takes over the URL instead of letting the WebView load
		// it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "userscheme://openKeypad.getCount"));
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(XKConstants.XKKeypadRequestCode, request.requestCode);
		XKKeypadView keypad = Robolectric.buildActivity(XKKeypadView.class, request.intent).setup().get();
		for (String key : keys) {
			if ("back".equals(key)) keypad.onBackPressed();
			else tap(find(keypad.getWindow().getDecorView(), key));
		}
		assertTrue(keypad.isFinishing());
		// Hands the keypad's result to the activity as the system would through onActivityResult.
		shadowOf(activity).receiveResult(request.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
	}

	@Test
	public void localPageOpensTheKeypadAndGetsTheEnteredCountThroughItsCallback() {
		Intent intent = new Intent().putExtra("edit_xcsurl", "http://127.0.0.1:8080");
		XKSLocalWebView activity = Robolectric.buildActivity(XKSLocalWebView.class, intent).setup().get();
		WebView page = activity.findViewById(R.id.local_webview_page);
		String demo = "http://127.0.0.1:8080/demo/local_webview.html";
		// The page is /demo/local_webview.html under the given base URL.
		assertEquals(demo, shadowOf(page).getLastLoadedUrl());

		typeFromPage(activity, page, "1", "2", "3", "4", "입력완료");
		// Four digits give getCount("4"): the page receives the count, not the digits.
		assertEquals("javascript:getCount(\"4\");", shadowOf(page).getLastLoadedUrl());

		// Loading the demo again makes it the last loaded URL, so an unchanged URL after the
		// cancel shows that no callback was loaded.
		page.loadUrl(demo);
		typeFromPage(activity, page, "5", "6", "back"); // cancel sends nothing
		assertEquals(demo, shadowOf(page).getLastLoadedUrl());
	}
}
