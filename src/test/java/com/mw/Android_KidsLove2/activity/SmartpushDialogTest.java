/*
 * Drives the push dialog activity under Robolectric with intents built by push(), while
 * AppStart.launch() keeps the main activity and its static mainWebView alive. Three paths are
 * checked in order: closing a normal push leaves the main WebView on the site root, viewing a
 * normal push loads the push link there, and a rich push finishes at once and hands the link to
 * RichView, whose close button finishes it.
 */
package com.mw.Android_KidsLove2.activity;

import static com.nortevia.xecure.ui.TestStore.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.push.PushDialog;
import com.mw.Android_KidsLove2.push.RichView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Smartpush's dialog screen as the push SDK opens it: a normal push in a dialog, a rich push in RichView. */
@RunWith(RobolectricTestRunner.class)
public class SmartpushDialogTest {
	static final String LINK = "https://mcis.childcare.go.kr//notice/view.do?no=5";

	/**
	 * The type extra selects the dialog path or the RichView path, msg becomes the dialog text,
	 * and option is a JSON object whose url field carries LINK.
	 */
	static Intent push(String type) {
		return new Intent().putExtra("type", type).putExtra("msg", "새 공지가 있습니다").putExtra("option", "{\"url\":\"" + LINK + "\"}");
	}

	@Test
	public void normalPushOpensItsLinkInTheMainWebViewAndRichPushOpensRichView() throws Exception {
		// The launch stays open for the whole test through try-with-resources, so every step can
		// reach mainWebView.
		try (AppStart.Launch l = AppStart.launch()) {
			PushDialog closed = Robolectric.buildActivity(PushDialog.class, push("normal_push")).setup().get();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 닫기
			// Runs the looper work posted by the click, so the finish and any WebView load have
			// happened before the asserts.
			idle();
			assertTrue(closed.isFinishing());
			// After closing, the last loaded URL must still be the site root and not LINK.
			assertEquals("https://mcis.childcare.go.kr/", shadowOf(Android_KidsLove2Activity.mainWebView).getLastLoadedUrl());

			PushDialog dialog = Robolectric.buildActivity(PushDialog.class, push("normal_push")).setup().get();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("새 공지가 있습니다", shadowOf(shown).getMessage().toString());
			shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 보기
			// Advances for up to two seconds until LINK is the last loaded URL, so the load still
			// counts if it arrives after other posted work.
			AppStart.runFor(java.time.Duration.ofSeconds(2), () -> LINK.equals(shadowOf(Android_KidsLove2Activity.mainWebView).getLastLoadedUrl()));
			assertTrue(dialog.isFinishing());
			assertEquals(LINK, shadowOf(Android_KidsLove2Activity.mainWebView).getLastLoadedUrl());

			PushDialog rich = Robolectric.buildActivity(PushDialog.class, push("rich_push")).setup().get();
			// A rich push shows no dialog and is already finishing right after setup; the intent
			// it started is then used to build RichView.
			assertTrue(rich.isFinishing());
			Intent next = shadowOf(rich).getNextStartedActivity();
			assertEquals(RichView.class.getName(), next.getComponent().getClassName());
			RichView view = Robolectric.buildActivity(RichView.class, next).setup().get();
			assertEquals(LINK, shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadedUrl());
			view.findViewById(R.id.web_view_close_button).performClick();
			assertTrue(view.isFinishing());
		}
	}
}
