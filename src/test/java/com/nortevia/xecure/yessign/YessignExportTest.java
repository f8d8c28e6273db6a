/*
 * Walks the certificate export path. SelectExportCertificateList lists the imported certificate,
 * and its row opens SignCertPasswordWindow in export mode. A correct password there starts
 * ConnectToYessignApp, which, with no active network, finishes with RESULT_EXPORT_CERTIFICATE_FAIL
 * and an internet-connection toast. The second test feeds onActivityResult answers directly and
 * checks the result key each answer maps to. getStatic reads ConnectToYessignApp's static byte
 * array by reflection for the final byte comparison.
 */
package com.nortevia.xecure.yessign;

import static com.nortevia.xecure.ui.TestStore.PASSWORD;
import static com.nortevia.xecure.ui.TestStore.idle;
import static com.nortevia.xecure.ui.TestStore.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.TestStore;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Export to the yessign app as XNavigator's menu 13 starts it: the export list, the password window in export mode,
 * and the hand-over, which first needs the yessign trusted-app list (signed by yessign; here the phone is offline).
 */
@RunWith(RobolectricTestRunner.class)
public class YessignExportTest {

	@Test
	public void exportListPasswordAndHandOverWithoutTheTrustedList() throws Exception {
		String dn = TestStore.importUser(1401, "userY");
		SelectExportCertificateList list = Robolectric.buildActivity(SelectExportCertificateList.class,
				new Intent().putExtra("ChoiceAction", 0)).setup().get();
		ListView rows = list.getListView();
		// Exactly the one certificate imported above is listed.
		assertEquals(1, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		IntentForResult toPassword = shadowOf(list).getNextStartedActivityForResult();
		// call_mode_key is what puts the password window into export mode.
		assertEquals("call_mode_export_certificate", toPassword.intent.getStringExtra("call_mode_key"));

		SignCertPasswordWindow password = Robolectric.buildActivity(SignCertPasswordWindow.class, toPassword.intent).setup().get();
		((TextView) password.findViewById(R.id.password_edittext)).setText("wrong-pass1");
		password.findViewById(R.id.top_right_button).performClick();
		// A wrong password starts no activity, so nothing is queued for result.
		assertEquals(null, shadowOf(password).getNextStartedActivityForResult());
		((TextView) password.findViewById(R.id.password_edittext)).setText(PASSWORD);
		password.findViewById(R.id.top_right_button).performClick();
		IntentForResult toYessign = shadowOf(password).getNextStartedActivityForResult();
		assertEquals(ConnectToYessignApp.class.getName(), toYessign.intent.getComponent().getClassName());
		// The subject DN sits at index 7 of the selected-certificate string array passed to
		// ConnectToYessignApp.
		assertEquals(dn, toYessign.intent.getStringArrayExtra(ConnectToYessignApp.mSelectedCertDataKey)[7]);

		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info before ConnectToYessignApp is built makes it see no
		// connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		ConnectToYessignApp connect = Robolectric.buildActivity(ConnectToYessignApp.class, toYessign.intent).setup().get();
		// waitFor polls until the screen finishes, rather than assuming it finished during setup.
		waitFor(connect::isFinishing);
		assertEquals(ConnectToYessignApp.RESULT_EXPORT_CERTIFICATE_FAIL, shadowOf(connect).getResultCode());
		assertEquals(connect.getString(R.string.message_fail_internet_connection), ShadowToast.getTextOfLatestToast());
		// Exporting the same certificate again fills getExportRawSignCert for comparison with the
		// DER that the screen kept in mCertificateDER.
		CertMgr.getInstance().exportRawCert(1401, dn);
		idle();
		assertArrayEquals(CertMgr.getInstance().getExportRawSignCert(), getStatic("mCertificateDER"));
	}

	@Test
	public void answersOfTheYessignAppWithoutTheirExtrasEndTheScreenWithItsFailure() throws Exception {
		// ChoiceAction 5 starts neither flow, so each answer is handed in as the yessign app sends it
		ConnectToYessignApp export = Robolectric.buildActivity(ConnectToYessignApp.class, new Intent().putExtra("ChoiceAction", 5)).setup().get();
		// Request code 0 with an OK result and no extras finishes the screen at once with 13 in
		// xecure_smart_result_key.
		export.onActivityResult(0, Activity.RESULT_OK, new Intent());
		assertTrue(export.isFinishing());
		assertEquals(13, shadowOf(export).getResultIntent().getIntExtra("xecure_smart_result_key", -1));

		ConnectToYessignApp imported = Robolectric.buildActivity(ConnectToYessignApp.class, new Intent().putExtra("ChoiceAction", 5)).setup().get();
		// Request code 1 with result "11" ends with 3. Finishing is awaited here, unlike for the
		// export answer above.
		imported.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("result", "11"));
		waitFor(imported::isFinishing);
		assertEquals(3, shadowOf(imported).getResultIntent().getIntExtra("xecure_smart_result_key", -1));
	}

	/**
	 * getDeclaredField with setAccessible reads the field whatever its access, and get(null) works
	 * because the field is static.
	 */
	private static byte[] getStatic(String field) throws Exception {
		java.lang.reflect.Field f = ConnectToYessignApp.class.getDeclaredField(field);
		f.setAccessible(true);
		return (byte[]) f.get(null);
	}
}
