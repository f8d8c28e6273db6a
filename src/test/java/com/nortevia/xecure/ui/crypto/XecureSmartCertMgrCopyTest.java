/*
 * Drives the two PC-to-phone certificate copy screens under Robolectric against local test servers
 * and checks that each ends with the expected result key and a cn=pcUser certificate in store
 * 1401. Each test makes a key pair with TestStore.makeUser and opens its server in
 * try-with-resources, so the port is released even when an assertion fails. It then starts the
 * screen, reads the number it displays with number, gives the server the pair under that number
 * and taps the top-right button.
 */
package com.nortevia.xecure.ui.crypto;

import static com.nortevia.xecure.ui.TestStore.IDN;
import static com.nortevia.xecure.ui.TestStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.TestStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.servers.CertRelayServer;
import stubs.servers.SecureChannelServer;

/**
 * Copying a certificate from a PC: over the secure channel (XecureSmartCertMgrCopy, port 9500) and by auth number
 * (XecureSmartCertMgrCopySimple, port 10500), through the stand-in servers on 127.0.0.1 (the xecure_server_address
 * setting), on the ports the screens name.
 */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartCertMgrCopyTest {

	/**
	 * Returns the first run of eight or more digits in the view's text, or null when there is none
	 * yet. For example, "no. 123456789" gives "123456789" and "1234567" gives null. Callers poll
	 * on that null.
	 */
	private static String number(Activity screen, int id) {
		Matcher m = Pattern.compile("(\\d{8,})").matcher(((TextView) screen.findViewById(id)).getText());
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The -1 default makes a missing extra fail against any expected key. The certificate check is
	 * a substring match on store 1401's tree text.
	 */
	private static void assertImported(Activity screen, int resultKey) {
		assertEquals(resultKey, shadowOf(screen).getResultIntent().getIntExtra("xecure_smart_result_key", -1));
		assertTrue(CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).contains("cn=pcUser,"));
	}

	@Test
	public void copiesOverTheSecureChannel() throws Exception {
		byte[][] pair = TestStore.makeUser("pcUser");
		try (SecureChannelServer server = new SecureChannelServer(9500)) {
			Intent intent = new Intent().putExtra("vid_key", IDN); // as XecureSmartCertMgrInputVIDWithXecureKeypad hands it on
			XecureSmartCertMgrCopy copy = Robolectric.buildActivity(XecureSmartCertMgrCopy.class, intent).setup().get();
			// The number may not be shown yet when setup returns, so the test polls until it
			// appears before using it.
			waitFor(() -> number(copy, R.id.cnum) != null);

			// The pair is handed to the server under the displayed number before the tap, so the
			// tap finds it waiting and the screen can finish with key 2.
			server.sendFromPc(number(copy, R.id.cnum), pair[0], pair[1]);
			copy.findViewById(R.id.top_right_button).performClick();
			waitFor(copy::isFinishing);
			assertImported(copy, 2);
			// the screen's 180-second countdown ends with it and reports no timeout afterwards
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
			// Reading the result again after the idle shows that the countdown left key 2 in
			// place.
			assertImported(copy, 2);
		}
	}

	@Test
	public void copiesByAuthNumber() throws Exception {
		byte[][] pair = TestStore.makeUser("pcUser");
		try (CertRelayServer server = new CertRelayServer(10500)) {
			XecureSmartCertMgrCopySimple copy = Robolectric.buildActivity(XecureSmartCertMgrCopySimple.class).setup().get();
			String digits = number(copy, R.id.simple_cnum);
			// The auth number must be exactly twelve digits. The digits string doubles as the
			// assertion message, so a failure shows what was displayed.
			assertTrue(digits, digits.matches("\\d{12}"));

			copy.findViewById(R.id.top_right_button).performClick(); // before the PC sent it: the relay says so
			waitFor(copy::isFinishing);
			// Tapping before any upload must still finish the screen, with result key 7.
			assertEquals(7, shadowOf(copy).getResultIntent().getIntExtra("xecure_smart_result_key", -1));

			// A second screen is started because the first has finished. Its own number is the one
			// the upload goes to.
			XecureSmartCertMgrCopySimple again = Robolectric.buildActivity(XecureSmartCertMgrCopySimple.class).setup().get();
			// The relay answers an upload with a status string, and the test requires "SC200"
			// before tapping.
			assertEquals("SC200", server.upload(number(again, R.id.simple_cnum), pair[0], pair[1]));
			again.findViewById(R.id.top_right_button).performClick();
			waitFor(again::isFinishing);
			assertImported(again, 2);
		}
	}
}
