/*
 * Covers the screens that SDK API calls open through BlockerActivityUtil, each started with
 * TestStore.startBlocked on a worker thread. A test fills in or taps the built screen, then reads
 * the BlockerActivityResult once the worker's call returns and checks the result code and the
 * extras handed back. Input is typed either straight into the text fields or on the secure keypad
 * with typeOnKeypad.
 */
package com.nortevia.xecure.ui.crypto;

import static com.nortevia.xecure.ui.TestStore.PASSWORD;
import static com.nortevia.xecure.ui.TestStore.startBlocked;
import static com.nortevia.xecure.ui.TestStore.typeOnKeypad;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.TestStore;
import com.nortevia.xecure.ui.TestStore.Blocked;
import com.nortevia.xecure.ui.transkey.XecureSmartInputVIDWithTransKey;
import com.nortevia.xecure.ui.xkeypad.RequestCertificateWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartInputVIDWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The windows the SDK's API calls open from a worker thread through BlockerActivityUtil, and what they hand back. */
@RunWith(RobolectricTestRunner.class)
public class SdkApiScreensTest {

	/**
	 * Sets the field's text directly, without a keyboard or keypad.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * The header description, where the screens report input errors.
	 */
	private static String description(Activity a) {
		return ((TextView) a.findViewById(R.id.top_desc_text)).getText().toString();
	}

	@Test
	public void requestCertificateReturnsMediaAndMatchingPassword() throws Exception {
		// The media ID goes in as an extra and is expected back in the result.
		Blocked<RequestCertificate> w = startBlocked(RequestCertificate.class, new Intent().putExtra(RequestCertificate.mMediaIDKey, 1401));
		type(w.screen, R.id.password_edittext, PASSWORD);
		type(w.screen, R.id.password_confirm_edittext, "password2!");
		w.screen.findViewById(R.id.top_right_button).performClick();
		// A confirmation that differs keeps the screen open and shows the mismatch text.
		assertEquals(w.screen.getString(R.string.incorrect_confirm_password), description(w.screen));

		type(w.screen, R.id.password_confirm_edittext, PASSWORD);
		w.screen.findViewById(R.id.top_right_button).performClick();
		BlockerActivityResult r = w.result();
		assertEquals(Activity.RESULT_OK, r.getResultCode());
		// The extra name for the media ID is the password key with "password" replaced by
		// "mediaid", and the default 0 makes a missing extra fail.
		assertEquals(1401, r.getResultData().getIntExtra(RequestCertificate.mPasswordKey.replace("password", "mediaid"), 0));
		// The password comes back as the bytes of the string, not as text.
		assertArrayEquals(PASSWORD.getBytes(), r.getResultData().getByteArrayExtra(RequestCertificate.mPasswordKey));
	}

	@Test
	public void requestCertificateOnTheSecureKeypad() throws Exception {
		Blocked<RequestCertificateWithXecureKeypad> w = startBlocked(RequestCertificateWithXecureKeypad.class,
				new Intent().putExtra(RequestCertificateWithXecureKeypad.mMediaIDKey, 1401));
		typeOnKeypad(w.screen, R.id.password_edittext, PASSWORD);
		// No button is pressed: completing the confirm field on the keypad submits the screen, and
		// result() returns once the worker's call does.
		typeOnKeypad(w.screen, R.id.password_confirm_edittext, PASSWORD);
		BlockerActivityResult r = w.result();
		assertEquals(Activity.RESULT_OK, r.getResultCode());
		assertArrayEquals(PASSWORD.getBytes(), r.getResultData().getByteArrayExtra(RequestCertificateWithXecureKeypad.mPasswordKey));
	}

	@Test
	public void signMessageConfirmShowsTheMessageAndConfirms() throws Exception {
		Blocked<SignMessageConfirm> w = startBlocked(SignMessageConfirm.class, new Intent().putExtra(SignMessageConfirm.mPlainMessageKey, "이체 10,000원"));
		// The plain message from the intent is shown unchanged.
		assertEquals("이체 10,000원", ((TextView) w.screen.findViewById(R.id.SignMsgTextView)).getText().toString());
		w.screen.findViewById(R.id.top_right_button).performClick();
		assertEquals(Activity.RESULT_OK, w.result().getResultCode());
	}

	@Test
	public void verifyErrorWindowShowsTheCertificateAndReportsTheChoice() throws Exception {
		// A user certificate with cn "server" is put into media 1401, and its tree entry is
		// fetched as the certificate info string handed to the window.
		String dn = TestStore.importUser(1401, "server");
		String info = CertMgr.getInstance().getCertTree(1401, 2, 0, 0, "", null);
		// The stop and continue buttons are each tried on a new window built from the same extras.
		for (int button : new int[] { R.id.verify_error_window_stop_btn, R.id.verify_error_window_continue_btn }) {
			Blocked<VerifyErrorWindow> w = startBlocked(VerifyErrorWindow.class, new Intent()
					.putExtra(VerifyErrorWindow.mCertInfoKey, info).putExtra(VerifyErrorWindow.mErrorMsgKey, "인증서가 만료되었습니다"));
			assertEquals(dn, ((TextView) w.screen.findViewById(R.id.verify_error_window_cert_name_txtv)).getText().toString());
			assertEquals("인증서가 만료되었습니다", ((TextView) w.screen.findViewById(R.id.verify_error_window_err_msg_txtv)).getText().toString());
			if (button == R.id.verify_error_window_continue_btn) {
				// In the continue round the window first opens the detail screen, which gets the
				// DN at index 7 of its parsed data.
				w.screen.findViewById(R.id.verify_error_window_see_server_btn).performClick();
				Intent detail = shadowOf(w.screen).getNextStartedActivity();
				assertEquals(XecureSmartCertDetailInfo.class.getName(), detail.getComponent().getClassName());
				assertEquals(dn, detail.getStringArrayExtra("parsed_xdetail_data_key")[7]);
			}
			w.screen.findViewById(button).performClick();
			BlockerActivityResult r = w.result();
			boolean go = button == R.id.verify_error_window_continue_btn;
			assertEquals(go ? Activity.RESULT_OK : Activity.RESULT_CANCELED, r.getResultCode());
			// The result value is 0 for continue and -1 for stop; the default 9 shows up when the
			// extra is missing.
			assertEquals(go ? 0 : -1, r.getResultData().getIntExtra(VerifyErrorWindow.mResultValueKey, 9));
		}
	}

	@Test
	public void vidInputPlainKeypadAndTransKey() throws Exception {
		Blocked<XecureSmartInputVID> plain = startBlocked(XecureSmartInputVID.class, new Intent());
		// Submitting with nothing typed shows the wrong-VID text.
		plain.screen.findViewById(R.id.top_right_button).performClick();
		assertEquals(plain.screen.getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid), description(plain.screen));
		type(plain.screen, R.id.vid_edittext, TestStore.IDN);
		plain.screen.findViewById(R.id.top_right_button).performClick();
		// The VID comes back under vid_key as the bytes of the typed digits.
		assertArrayEquals(TestStore.IDN.getBytes(), plain.result().getResultData().getByteArrayExtra("vid_key"));

		Blocked<XecureSmartInputVIDWithXecureKeypad> keypad = startBlocked(XecureSmartInputVIDWithXecureKeypad.class, new Intent());
		typeOnKeypad(keypad.screen, R.id.vid_edittext, TestStore.IDN); // the keypad's completion submits
		BlockerActivityResult r = keypad.result();
		assertEquals(Activity.RESULT_OK, r.getResultCode());
		assertArrayEquals(TestStore.IDN.getBytes(), r.getResultData().getByteArrayExtra("vid_key"));

		Blocked<XecureSmartInputVIDWithTransKey> transKey = startBlocked(XecureSmartInputVIDWithTransKey.class, new Intent());
		TextView field = (TextView) transKey.screen.findViewById(R.id.vid_edittext);
		field.setText(TestStore.IDN + "99"); // the field keeps 13 digits
		assertEquals(TestStore.IDN, field.getText().toString());
		// The done action submits, after which the result carries the 13 digits and the screen
		// finishes.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		r = transKey.result();
		assertEquals(Activity.RESULT_OK, r.getResultCode());
		assertArrayEquals(TestStore.IDN.getBytes(), r.getResultData().getByteArrayExtra("vid_key"));
		assertTrue(transKey.screen.isFinishing());
	}
}
