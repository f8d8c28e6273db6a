/*
 * Checks the session list, detail and delete screens under Robolectric on sessions that signFor
 * creates. signFor sets the xaddr and server_cert attributes on a core transaction id and then
 * signs through ShadowCoreWrapper. Two signs with different addresses must give two list rows. The
 * test follows a row to the detail screen and from there to the client certificate screen, then
 * deletes the session and checks both the list and SessionMgr.
 */
package com.nortevia.xecure.ui.crypto;

import static com.nortevia.xecure.ui.TestStore.PASSWORD;
import static com.nortevia.xecure.ui.TestStore.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.ui.TestStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Base64;

import stubs.shadows.ShadowCoreWrapper;

/** The SDK's session screens (XNavigator's menu 0) over sessions that signing calls with a gateway address left in the core. */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartSessionTest {

	/** Signs as the SDK does for a page of the gateway xaddr (the signing code behind the licence check, called directly). */
	private static void signFor(long tid, String xaddr, String dn, byte[] serverCert) {
		// Both attributes are set on the id before signing. The certificate is wrapped as PEM with
		// a MIME Base64 body.
		CoreWrapper.setAttribute(tid, "xaddr", xaddr);
		CoreWrapper.setAttribute(tid, "server_cert", "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(serverCert)
				+ "\n-----END CERTIFICATE-----\n");
		// A null signature fails the test at once, so no session check runs on a failed sign.
		assertTrue(ShadowCoreWrapper.sign(tid, 1401, dn, PASSWORD.getBytes(), "data") != null);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listDetailAndDelete() throws Exception {
		String dn = TestStore.importUser(1401, "userS");
		// Element 0 of the generated pair serves as the server certificate; its subject is what
		// detail row 2 must show.
		byte[] server = TestStore.makeUser("gateway")[0];
		// Ids 11 and 12 get different addresses and must give two list rows.
		signFor(11, "127.0.0.1:8888", dn, server);
		signFor(12, "127.0.0.1:9999", dn, server);

		XecureSmartSessionList list = Robolectric.buildActivity(XecureSmartSessionList.class).setup().get();
		ListView rows = list.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(dn, text(row, R.id.user_value));
		// The row click starts the detail screen for result. Its intent carries the gateway
		// address under mXgateKey, which is later required to be absent from SessionMgr.
		rows.performItemClick(row, 0, 0);
		IntentForResult toDetail = shadowOf(list).getNextStartedActivityForResult();
		String xgate = toDetail.intent.getStringExtra(XecureSmartSessionDetail.mXgateKey);

		XecureSmartSessionDetail detail = Robolectric.buildActivity(XecureSmartSessionDetail.class, toDetail.intent).setup().get();
		assertEquals(xgate, text(detail.getWindow().getDecorView(), R.id.xgate_addr));
		ListView info = detail.getListView();
		assertEquals("cn=gateway,ou=personal,o=TestSign,c=KR", text(info.getAdapter().getView(2, null, info), R.id.sub_msg));
		// Clicking row 3 with a null view opens the client certificate screen, whose extras put
		// the user's DN at index 7.
		info.performItemClick(null, 3, 3);
		Intent client = shadowOf(detail).getNextStartedActivity();
		assertEquals(dn, client.getStringArrayExtra("parsed_xdetail_data_key")[7]);

		// The top-right button must end the detail screen with RESULT_OK. Delivering that result
		// to the list by hand makes the list drop to one row.
		detail.findViewById(R.id.top_right_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		shadowOf(list).receiveResult(toDetail.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		idle();
		assertEquals(1, list.getListAdapter().getCount());
		assertTrue(!SessionMgr.getInstance().getSessionList().contains(xgate));
	}
}
