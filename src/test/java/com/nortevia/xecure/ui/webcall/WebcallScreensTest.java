/*
 * Drives three certificate windows opened through startBlocked, each against a user certificate
 * that importUser adds to store 1401, and checks both the store contents and how each window ends.
 * The tapRow and press helpers stand in for a list tap and a dialog button, and each ends with
 * idle() so that posted work runs before the next assertion. The change-password test opens the
 * same window twice, once with the right current password and once with three wrong ones. Its last
 * check shows that the first change took effect and that the failed run left it in place.
 */
package com.nortevia.xecure.ui.webcall;

import static com.nortevia.xecure.ui.TestStore.find;
import static com.nortevia.xecure.ui.TestStore.idle;
import static com.nortevia.xecure.ui.TestStore.importUser;
import static com.nortevia.xecure.ui.TestStore.startBlocked;
import static com.nortevia.xecure.ui.TestStore.typeOnKeypad;
import static com.nortevia.xecure.ui.TestStore.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.TestStore.Blocked;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The certificate windows that the SDK's web calls open through BlockerActivityUtil: delete, the manager's delete, password change. */
@RunWith(RobolectricTestRunner.class)
public class WebcallScreensTest {

	/**
	 * Builds the row's view from the adapter so that performItemClick gets a real child view, and
	 * passes the position as both the position and the id.
	 */
	private static void tapRow(ListActivity list, int position) {
		ListView view = list.getListView();
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		idle();
	}

	/**
	 * Acts only on the most recent dialog, so callers must press buttons in the order the dialogs
	 * appear.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void deleteWindowDeletesAfterConfirmationAndReleasesTheCaller() throws Exception {
		String dn = importUser(1401, "webUser");
		Blocked<XecureSmartDeleteCertificate> w = startBlocked(XecureSmartDeleteCertificate.class, new Intent());
		tapRow(w.screen, 0);
		// The negative answer must leave the certificate in the store, as the next line checks.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).contains(dn));
		tapRow(w.screen, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		// An empty tree string means the only imported certificate is gone.
		assertEquals("", CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null));
		press(DialogInterface.BUTTON_POSITIVE); // "deleted" notice
		w.result();
		assertTrue(w.screen.isFinishing());
	}

	@Test
	public void managerWindowDeletesFromItsMenuAndRefreshes() throws Exception {
		importUser(1401, "webA");
		importUser(1401, "webB");
		Blocked<XecureSmartCertManager> w = startBlocked(XecureSmartCertManager.class, new Intent());
		// Both imported certificates are listed before anything is deleted.
		assertEquals(2, w.screen.getListAdapter().getCount());
		tapRow(w.screen, 0);
		// Tapping the row opens the slide panel, and its menu entry is found by its label text.
		find(w.screen.findViewById(R.id.xslide_panel_menu), "삭제").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, w.screen.getListAdapter().getCount());
		assertEquals(0, XecureSmartCertManager.tempResultCode);
	}

	@Test
	public void changePasswordWindowReportsTheOutcomeOfTheChange() throws Exception {
		String dn = importUser(1401, "webPw");
		// Run 0 types the correct password once; run 1 types a wrong one three times. The inner
		// loop presses the window's own message after each try, and shown holds each run's
		// expected closing message at the same index.
		String[][] tries = { { PASSWORD }, { "wrong1234!", "wrong1234!", "wrong1234!" } };
		int[] shown = { R.string.xecure_smart_cert_mgr_change_password_success, R.string.requested_task_fail };
		for (int t = 0; t < 2; t++) {
			Blocked<XecureSmartChangePasswordCertificate> w = startBlocked(XecureSmartChangePasswordCertificate.class, new Intent());
			tapRow(w.screen, 0);
			// The list window asks for the keypad change window for result, and the test builds
			// that window from the captured intent because Robolectric does not launch it.
			IntentForResult request = shadowOf(w.screen).getNextStartedActivityForResult();
			XecureSmartChangePasswordWithXecureKeypad change = Robolectric.buildActivity(XecureSmartChangePasswordWithXecureKeypad.class,
					request.intent).setup().get();
			for (int i = 0; i < tries[t].length; i++) {
				typeOnKeypad(change, R.id.password_edittext, tries[t][i]);
				if (i == 0) { // the new password stays typed across wrong tries
					typeOnKeypad(change, R.id.new_password_edittext, "newpass12!");
					typeOnKeypad(change, R.id.new_password_confirm_edittext, "newpass12!");
				}
				press(DialogInterface.BUTTON_POSITIVE); // the window's own message
			}
			// After one correct try, or after the third wrong one, the change window must already
			// be finishing.
			assertTrue(change.isFinishing());
			// Hands the change window's result code and data back to the list window, as the
			// system would through onActivityResult.
			shadowOf(w.screen).receiveResult(request.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
			assertEquals(w.screen.getString(shown[t]), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			press(DialogInterface.BUTTON_POSITIVE);
			w.result();
		}
		// Only run 0 could have set this password, so success here also shows that run 1's failure
		// changed nothing.
		assertEquals(0, CertMgr.getInstance().verifyPassword(1401, 14, dn, "newpass12!"));
	}
}
