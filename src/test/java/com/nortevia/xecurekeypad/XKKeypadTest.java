package com.nortevia.xecurekeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.nortevia.xecurekeypad.webconnect.XKSWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class XKKeypadTest {

	/** A screen holding one secure field, set up and read back the way the SDK screens do. */
	public static class CallerActivity extends Activity {
		/**
		 * Package-private so the tests read field, resultCode and data directly.
		 */
		XKEditText field;
		/**
		 * -99 shows that no result has arrived yet.
		 */
		int resultCode = -99;
		String data;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			field = new XKEditText(this);
			field.setId(View.generateViewId());
			layout.addView(field);
			setContentView(layout);

			// 0 is InputType.TYPE_NULL, so the system soft keyboard does not edit the field; input
			// comes only through the keypad.
			field.setInputType(0);
			field.setTransformationMethod(new PasswordTransformationMethod());
			field.setXKViewType(1);
			// The keypad type (0, 1 and 2 in the number, qwerty and random-number tests) and the
			// maximum length come from the intent, defaulting to 0 and 150.
			field.setXKKeypadType(getIntent().getIntExtra("type", 0));
			field.setSubTitle("password");
			field.setXKKeypadMaxLength(getIntent().getIntExtra("max", 150));
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.resultCode = resultCode;
			// Reads from the focused view rather than from field, so deliver must set focus first.
			this.data = ((XKEditText) getCurrentFocus()).getData();
		}
	}

	private static CallerActivity caller(int type, int max) {
		Intent intent = new Intent().putExtra("type", type).putExtra("max", max);
		return Robolectric.buildActivity(CallerActivity.class, intent).setup().get();
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// A down at (1,1), then an up 50 ms later, make a tap; idling the looper runs the click
		// handling that the tap posts.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search returning the first visible view whose content description equals
	 * description. A hidden view is never returned, but its children are still searched, and a
	 * view with no description reads as "null".
	 */
	private static View find(View v, String description) {
		if (v.getVisibility() == View.VISIBLE && description.contentEquals(String.valueOf(v.getContentDescription())))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), description);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void press(Activity keypad, String... keys) {
		for (String key : keys) {
			View button = find(keypad.getWindow().getDecorView(), key);
			assertNotNull("no key " + key, button);
			tap(button);
		}
	}

	private static IntentForResult keypadRequest(Activity caller) {
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		// Confirms the request came from the keypad and not from some other activity.
		assertEquals(XKConstants.XKKeypadRequestCode, request.requestCode);
		return request;
	}

	private static XKKeypadView start(IntentForResult request) {
		return Robolectric.buildActivity(XKKeypadView.class, request.intent).setup().get();
	}

	/** Hands the keypad's result to the caller; the keypad has focused its field on closing. */
	private static void deliver(CallerActivity caller, XKKeypadView keypad, IntentForResult request) {
		assertTrue(keypad.isFinishing());
		// Gives the caller's focus to the view that the decor view holds focused, as the window
		// would after the keypad closes.
		shadowOf(caller).setCurrentFocus(caller.getWindow().getDecorView().findFocus());
		shadowOf(caller).receiveResult(request.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
	}

	@Test
	public void numberKeypadReturnsThirteenDigitsWithDeleteAndMaxLength() {
		CallerActivity caller = caller(0, 13);
		tap(caller.field);
		IntentForResult request = keypadRequest(caller);
		XKKeypadView keypad = start(request);

		// Typing 8001017, deleting the 7, then typing 1234567 leaves the 13 digits 8001011234567.
		press(keypad, "8", "0", "0", "1", "0", "1", "7", "삭제", "1", "2", "3", "4", "5", "6", "7");
		press(keypad, "9"); // past the max length: ignored
		// The field shows one mask character per digit (13), not the digits; the real value comes
		// only through getData.
		assertEquals("*************", caller.field.getText().toString());
		press(keypad, "입력완료");

		deliver(caller, keypad, request);
		assertEquals(Activity.RESULT_OK, caller.resultCode);
		assertEquals("8001011234567", caller.data);
	}

	@Test
	public void qwertyKeypadReturnsPasswordWithShiftSymbolsAndSpace() {
		CallerActivity caller = caller(1, 150);
		tap(caller.field);
		IntentForResult request = keypadRequest(caller);
		XKKeypadView keypad = start(request);

		// Trace: a, b, 1, x; backspace drops x; shift gives C; back to lowercase; then ! and a
		// space give "ab1C! ".
		press(keypad, "a", "b", "1", "x", "백스페이스", "대문자변경", "C", "소문자변경", "!", "스페이스");
		// Switching to symbols gives @, switching back gives z, and enter closes with "ab1C! @z".
		press(keypad, "특수문자 전환", "@", "특수문자 전환", "z", "엔터");

		deliver(caller, keypad, request);
		assertEquals(Activity.RESULT_OK, caller.resultCode);
		assertEquals("ab1C! @z", caller.data);
	}

	@Test
	public void keypadResizesItsKeysOnRotationAndKeepsTyping() {
		CallerActivity caller = caller(1, 150);
		tap(caller.field);
		IntentForResult request = keypadRequest(caller);
		ActivityController<XKKeypadView> controller = Robolectric.buildActivity(XKKeypadView.class, request.intent).setup();
		XKKeypadView keypad = controller.get();
		View key = find(keypad.getWindow().getDecorView(), "q");
		int portraitHeight = key.getLayoutParams().height;

		// Switching to landscape and sending the configuration change must keep the same activity
		// instance, so the keypad handles the change itself and only resizes its keys.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(keypad.getResources().getConfiguration()));
		assertSame(keypad, controller.get());
		assertNotEquals(portraitHeight, key.getLayoutParams().height);

		press(keypad, "q", "엔터");
		deliver(caller, keypad, request);
		assertEquals("q", caller.data);
	}

	@Test
	public void randomNumberKeypadCancelReturnsCanceledAndNoData() {
		CallerActivity caller = caller(2, 6);
		tap(caller.field);
		IntentForResult request = keypadRequest(caller);
		XKKeypadView keypad = start(request);

		// Cancelling after three digits returns RESULT_CANCELED, and the field's data comes back
		// empty.
		press(keypad, "1", "2", "3", "취소");

		deliver(caller, keypad, request);
		assertEquals(Activity.RESULT_CANCELED, caller.resultCode);
		assertEquals("", caller.data);
	}

	@Test
	public void webKeypadAnswersConstructInputAndGetDataThroughTheCallback() {
		CallerActivity host = caller(0, 150);
		WebView page = new WebView(host);
		XKSWebViewClient client = new XKSWebViewClient(host);

		// Construct with e2e=null is handled by the client (true) and answers with xk.done and a
		// 16-hex-digit session id.
		assertTrue(client.shouldOverrideUrlLoading(page, "xecurekeypad://Keypad.Construct.xk/done/onCreated/none?e2e=null"));
		String created = shadowOf(page).getLastLoadedUrl();
		assertTrue(created, created.matches("javascript:xk\\.done\\(\"[0-9a-f]{16}\"\\);"));
		// The session id is the text between the first and last quote of the callback.
		String session = created.substring(created.indexOf('"') + 1, created.lastIndexOf('"'));

		client.shouldOverrideUrlLoading(page, "xecurekeypad://Keypad.startKeypad.xk/done/onInput/" + session + "?type=qwerty");
		XKKeypadView keypad = start(keypadRequest(host));
		press(keypad, "p", "w", "7", "엔터");
		assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());

		// completeInput reports the count of typed characters, 3 for "pw7", under the same session
		// id.
		client.completeInput();
		assertEquals("javascript:xk.done(\"" + session + "\",\"onInput\",\"({'sessionid': '" + session + "' ,'count': '3'})\");",
				shadowOf(page).getLastLoadedUrl());

		client.shouldOverrideUrlLoading(page, "xecurekeypad://Keypad.getData.xk/done/onData/" + session + "?a=x");
		// getData returns the typed text itself through the onData callback.
		assertEquals("javascript:xk.done(\"" + session + "\",\"onData\",\"({'data': 'pw7'})\");",
				shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void e2eKeypadWithoutItsServerClosesWithIndexError() {
		CallerActivity host = caller(0, 150);
		WebView page = new WebView(host);
		XKSWebViewClient client = new XKSWebViewClient(host);

		client.shouldOverrideUrlLoading(page, "xecurekeypad://Keypad.Construct.xk/done/onCreated/none?e2e=https%3A%2F%2F127.0.0.1%2Fe2e");
		String created = shadowOf(page).getLastLoadedUrl();
		String session = created.substring(created.indexOf('"') + 1, created.lastIndexOf('"'));

		client.shouldOverrideUrlLoading(page, "xecurekeypad://Keypad.startKeypad.xk/done/onInput/" + session + "?type=number");
		XKKeypadView keypad = start(keypadRequest(host));
		assertTrue(keypad.isFinishing());
		assertEquals(XKConstants.XKKeypadResultIndexError, shadowOf(keypad).getResultCode());
	}
}
