/*
 * Walks the certificate manager's screens under Robolectric, chaining each screen into the next by
 * building the activity from the intent the previous screen recorded. The helpers wrap that chain:
 * startNext checks the recorded target class, clickRow and menu click and then drain the main
 * looper, and userList opens the user list from row 0 of the manager. Each test fills the stores
 * with TestStore.importUser or putRoot first. It then checks list counts, detail rows, dialogs and
 * the store contents through CertMgr.
 */
package com.nortevia.xecure.ui.crypto;

import static com.nortevia.xecure.ui.TestStore.IDN;
import static com.nortevia.xecure.ui.TestStore.PASSWORD;
import static com.nortevia.xecure.ui.TestStore.find;
import static com.nortevia.xecure.ui.TestStore.idle;
import static com.nortevia.xecure.ui.TestStore.importUser;
import static com.nortevia.xecure.ui.TestStore.typeOnKeypad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.TestStore;
import com.nortevia.xecure.ui.transkey.XecureSmartVerifyVidWithTransKey;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.util.EnvironmentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK's certificate manager, started as XNavigator's menu starts it, on stores the test fills. */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartCertMgrTest {

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs the activity through create, start and resume, so the returned screen has
		// already built its views.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		// getNextStartedActivity consumes the recorded intent, so consecutive calls walk through
		// the started activities in order.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	private static void clickRow(ListActivity list, int position) {
		ListView view = list.getListView();
		// Builds the row view from the adapter and passes the position as both position and id.
		// idle then runs whatever the click posted, such as the slide menu opening.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		idle();
	}

	/** Taps a button of the slide menu that a row click opened. */
	private static void menu(Activity list, String label) {
		// find returns null for an absent label, as the list test's != null check relies on, so a
		// wrong label makes the click throw.
		View button = find(list.findViewById(R.id.xslide_panel_menu), label);
		button.performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static XecureSmartCertMgrUser userList() {
		// Row 0 of the manager opens the user list; rows 1 and 2 open the public and root lists,
		// as the first test shows.
		XecureSmartCertMgr mgr = start(XecureSmartCertMgr.class, null);
		clickRow(mgr, 0);
		return startNext(mgr, XecureSmartCertMgrUser.class);
	}

	@Test
	public void menuListsShowUserPublicAndRootStores() throws Exception {
		String dn = importUser(1401, "userA");
		TestStore.putRoot("TestRoot CA");
		XecureSmartCertMgrUser user = userList();
		// Only userA was imported into store 1401, so the user list must hold exactly one row.
		assertEquals(1, user.getListAdapter().getCount());
		assertTrue(find(user.getListView().getAdapter().getView(0, null, user.getListView()), "userA") != null);

		XecureSmartCertMgr mgr = start(XecureSmartCertMgr.class, null);
		clickRow(mgr, 1);
		// No public certificate is added by this test, so the public list must be empty.
		assertEquals(0, startNext(mgr, XecureSmartCertMgrPublic.class).getListAdapter().getCount());
		clickRow(mgr, 2);
		XecureSmartCertMgrRoot root = startNext(mgr, XecureSmartCertMgrRoot.class);
		assertEquals(1, root.getListAdapter().getCount());
		// Column 2 of a row's XDetailData holds the subject DN that importUser returned.
		assertEquals(dn, ((com.nortevia.xecure.util.XDetailData) user.getListAdapter().getItem(0)).getValue(2));
	}

	@Test
	public void detailShowsTheTappedCertificate() throws Exception {
		String dn = importUser(1401, "userA");
		XecureSmartCertMgrUser user = userList();
		clickRow(user, 0);
		menu(user, "자세히 보기");
		XecureSmartCertDetailInfo detail = startNext(user, XecureSmartCertDetailInfo.class);
		ListView rows = detail.getListView();
		// Row 7 of the detail list is the subject row: its label is checked in text1 and the DN
		// from importUser in text2.
		View subject = rows.getAdapter().getView(7, null, rows);
		assertEquals("주체", ((TextView) subject.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(dn, ((TextView) subject.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void deleteAsksFirstThenRemovesTheCertificate() throws Exception {
		importUser(1401, "userA");
		importUser(1401, "userB");
		XecureSmartCertMgrUser user = userList();
		assertEquals(2, user.getListAdapter().getCount());
		clickRow(user, 0);
		menu(user, "삭제");
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button declines, so both certificates must remain.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, user.getListAdapter().getCount());

		// The delete entry is tapped again, and this time the positive button confirms, which must
		// drop one row from the list.
		menu(user, "삭제");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, user.getListAdapter().getCount());
		// The store is checked as well as the list, so a list that only hid the row would fail
		// here.
		assertEquals(1, CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).split("\n").length);
	}

	@Test
	public void verifyOwnerAcceptsTheRightNumberOnly() throws Exception {
		importUser(1401, "userA");
		XecureSmartCertMgrUser user = userList();
		clickRow(user, 0);
		menu(user, "소유자 검증");
		IntentForResult request = shadowOf(user).getNextStartedActivityForResult();
		// The owner check is started for result with request code 79000, and the same request
		// intent is reused for every attempt below.
		assertEquals(79000, request.requestCode);

		// The first number is a wrong one and must give result code 2; the second is TestStore.IDN
		// and must give RESULT_OK.
		for (String idn : new String[] { "8001011234568", IDN }) {
			XecureSmartVerifyVid verify = start(XecureSmartVerifyVid.class, request.intent);
			assertTrue(text(verify, R.id.sub_msg2).startsWith("만료일 : "));
			((TextView) verify.findViewById(R.id.password_edittext)).setText(PASSWORD);
			((TextView) verify.findViewById(R.id.vid_edittext)).setText(idn);
			verify.findViewById(R.id.top_right_button).performClick();
			assertTrue(verify.isFinishing());
			// The verify result is delivered to the user list by hand, which lets the list react
			// and show the dialog read after the loop.
			shadowOf(user).receiveResult(request.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
			idle();
			assertEquals(idn.equals(IDN) ? Activity.RESULT_OK : 2, shadowOf(verify).getResultCode());
		}
		// Only the latest dialog is read, so it must be the success message from the final,
		// correct attempt.
		String shown = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(user.getString(R.string.xecure_smart_cert_mgr_verify_vid_success), shown);
	}

	@Test
	public void verifyOwnerOnTheTransKeyTwin() throws Exception {
		importUser(1401, "userA");
		XecureSmartCertMgrUser user = userList();
		clickRow(user, 0);
		menu(user, "소유자 검증");
		// The owner-check intent is redirected to the TransKey variant, so both variants run on
		// the same extras.
		Intent intent = shadowOf(user).getNextStartedActivityForResult().intent.setClass(user, XecureSmartVerifyVidWithTransKey.class);
		XecureSmartVerifyVidWithTransKey verify = start(XecureSmartVerifyVidWithTransKey.class, intent);
		assertTrue(text(verify, R.id.sub_msg1).startsWith("발급자 : "));
		assertTrue(text(verify, R.id.sub_msg2).startsWith("만료일 : "));
		// Each pair is a field id and a flag: 0 types the password, 1 types the ID number.
		for (int[] field : new int[][] { { R.id.password_edittext, 0 }, { R.id.vid_edittext, 1 } }) {
			TextView edit = (TextView) verify.findViewById(field[0]);
			edit.setText(field[1] == 0 ? PASSWORD : IDN);
			edit.onEditorAction(EditorInfo.IME_ACTION_DONE); // the field's completion hands its bytes on
		}
		// No button is tapped, so the done action on the second field must by itself finish the
		// screen with RESULT_OK.
		assertTrue(verify.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
	}

	@Test
	public void changePasswordOnTheSecureKeypad() throws Exception {
		String dn = importUser(1401, "userA");
		XecureSmartCertMgrUser user = userList();
		clickRow(user, 0);
		menu(user, "암호변경");
		IntentForResult request = shadowOf(user).getNextStartedActivityForResult();
		XecureSmartChangePasswordWithXecureKeypad change = start(XecureSmartChangePasswordWithXecureKeypad.class, request.intent);
		// typeOnKeypad enters each field through the secure keypad. The success dialog is expected
		// after the confirm field with no button press.
		typeOnKeypad(change, R.id.password_edittext, PASSWORD);
		typeOnKeypad(change, R.id.new_password_edittext, "newpass12!");
		typeOnKeypad(change, R.id.new_password_confirm_edittext, "newpass12!");
		assertEquals(change.getString(R.string.xecure_smart_cert_mgr_change_password_success),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The store itself is checked: verifyPassword must return 0 for the new password and
		// non-zero for the old one.
		assertEquals(0, CertMgr.getInstance().verifyPassword(1401, 14, dn, "newpass12!"));
		assertTrue(CertMgr.getInstance().verifyPassword(1401, 14, dn, PASSWORD) != 0);
	}

	@Test
	public void moveCertificateFromExternalStorageToAppData() throws Exception {
		String dn = importUser(101, "userS");
		// The static media flags are switched so that the user list reads the external store. The
		// finally block restores the defaults other tests expect even if the list step fails.
		EnvironmentConfig.mAppDataOnlyUse = false;
		EnvironmentConfig.mSDCardOnlyUse = true; // as the settings' "external storage" choice leaves it
		IntentForResult request;
		try {
			XecureSmartCertMgrUser user = userList();
			int row = 0; // the external store may hold other tests' certificates
			while (!dn.equals(((com.nortevia.xecure.util.XDetailData) user.getListAdapter().getItem(row)).getValue(2))) row++;
			clickRow(user, row);
			// moveCert is called on the menu singleton directly rather than through a slide-menu
			// label.
			XecureSmartCertMgrMenu.getInstance(user).moveCert();
			request = shadowOf(user).getNextStartedActivityForResult();
		} finally {
			// The finally block runs before the move screen starts, so the move itself runs with
			// the app-data defaults.
			EnvironmentConfig.mAppDataOnlyUse = true;
			EnvironmentConfig.mSDCardOnlyUse = false;
		}
		XecureSmartMoveCertificateToAppData move = start(XecureSmartMoveCertificateToAppData.class, request.intent);
		((TextView) move.findViewById(R.id.password_edittext)).setText(PASSWORD);
		move.findViewById(R.id.top_right_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
		// The move must report key 3, leave store 101 without the DN and put the DN into store
		// 1401.
		assertEquals(3, shadowOf(move).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
		assertTrue(!CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null).contains(dn));
		assertTrue(CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).contains(dn));
	}

	@Test
	public void verifyRootShowsTheHashOfTheRootCertificate() throws Exception {
		// putRoot returns the hash that the verify screen must display for that root.
		String hash = TestStore.putRoot("TestRoot CA");
		XecureSmartCertMgr mgr = start(XecureSmartCertMgr.class, null);
		clickRow(mgr, 2);
		XecureSmartCertMgrRoot root = startNext(mgr, XecureSmartCertMgrRoot.class);
		clickRow(root, 0);
		menu(root, "루트인증기관검증");
		XecureSmartVerifyRoot verify = startNext(root, XecureSmartVerifyRoot.class);
		assertEquals("cn=TestRoot CA,o=TestRoot,c=KR", text(verify, R.id.cert_subject_rdn));
		assertEquals(hash, text(verify, R.id.hash_value));
	}
}
