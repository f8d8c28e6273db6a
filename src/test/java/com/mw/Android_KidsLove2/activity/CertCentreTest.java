/*
 * Drives the certificate-centre screens against a launched app, with a relay server attached to
 * the portal, and checks that certificates move between the app's store and the PC side by a
 * 12-digit code. Each test starts from AppStart.launch and seeds the store through TestStore. It
 * then walks from screen to screen: next takes the intent a screen started and builds that
 * activity, and the test taps and types on the keypad as a user would. Messages are dismissed with
 * confirm, which skips progress dialogs. Exported bytes are compared with what CertMgr exports for
 * the same DN.
 */
package com.mw.Android_KidsLove2.activity;

import static com.nortevia.xecure.ui.TestStore.PASSWORD;
import static com.nortevia.xecure.ui.TestStore.find;
import static com.nortevia.xecure.ui.TestStore.idle;
import static com.nortevia.xecure.ui.TestStore.tap;
import static com.nortevia.xecure.ui.TestStore.typeOnKeypad;
import static com.nortevia.xecure.ui.TestStore.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.TestStore;
import com.nortevia.xecure.ui.webcall.XecureSmartExportCertWithXCS;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrExportSelectWithXCS;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Base64;

import stubs.servers.XcsRelayServer;

/** The certificate centre (PageCert): export to a PC (also from the SDK's XCS export lists), import from a PC, the manager, the info page. */
@RunWith(RobolectricTestRunner.class)
public class CertCentreTest {

	/** The activity the screen started last, created. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Consumes the next recorded start, so each call reads the following one. Checking the
		// class name first makes a wrong screen fail here rather than inside setup.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup() runs the lifecycle through to resumed, so the returned screen's views can be
		// tapped at once.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * Each row is rendered through the adapter and searched with TestStore.find. Every matching
	 * row is clicked, so a label shared by two rows would click both.
	 */
	static void clickRow(ListView rows, String label) {
		for (int p = 0; p < rows.getCount(); p++)
			if (find(rows.getAdapter().getView(p, null, rows), label) != null) rows.performItemClick(null, p, p);
	}

	/** The 12-character code in its three boxes, once shown. */
	static String code(Activity screen) throws InterruptedException {
		// Waits until the third box holds 4 characters, taken as the sign that the code is shown.
		// The three boxes join into the code the relay expects, e.g. "1234" + "5678" + "9012"
		// gives "123456789012".
		waitFor(() -> ((TextView) screen.findViewById(R.id.cert_number3)).length() == 4);
		return "" + ((TextView) screen.findViewById(R.id.cert_number1)).getText() + ((TextView) screen.findViewById(R.id.cert_number2)).getText()
				+ ((TextView) screen.findViewById(R.id.cert_number3)).getText();
	}

	/** Confirms the latest message (not a progress dialog) and gives its text. */
	static String confirm() throws InterruptedException {
		// A ProgressDialog is also an AlertDialog and can be the latest one. It is skipped so that
		// the positive button clicked is a message's, not a spinner's.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The text is read before the click, because the click dismisses the dialog.
		String text = String.valueOf(shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets work posted by the button handler run before the caller checks the result.
		idle();
		return text;
	}

	@Test
	public void exportToPcWithTheKeypadPasswordAndTheCodeInThreeBoxes() throws Exception {
		// Both resources are closed at the end in reverse order, the relay before the launch.
		try (AppStart.Launch l = AppStart.launch(); XcsRelayServer relay = new XcsRelayServer()) {
			// Attaches the relay to the portal under the host these export screens use. The import
			// test attaches it under a different host.
			relay.attachTo(l.portal, "www.childcare.go.kr");
			// importUser returns the DN, which is used below to fetch the expected exported bytes.
			String dn = TestStore.importUser(1401, "userE");
			PageCert page = Robolectric.buildActivity(PageCert.class).setup().get();
			tap(page.findViewById(R.id.txt_cert_export));
			XecureExportCertListActivity list = next(page, XecureExportCertListActivity.class);
			clickRow(list.getListView(), "userE");
			XecureExportCertPasswordConfirm password = next(list, XecureExportCertPasswordConfirm.class);
			for (int i = 0; i < 2; i++) { // two wrong tries are forgiven
				typeOnKeypad(password, R.id.password_edittext, "wrong1234!");
				tap(password.findViewById(R.id.btn_cert_confirm));
				// Each wrong try shows the wrong-password message, and it must be confirmed before
				// the next try can be typed.
				assertEquals("인증서 암호가 올바르지 않습니다.", confirm());
			}
			// Two failures leave the password screen open; the third failure, tested at the end,
			// closes it.
			assertFalse(password.isFinishing());
			typeOnKeypad(password, R.id.password_edittext, PASSWORD);
			tap(password.findViewById(R.id.btn_cert_confirm));
			XecureExportCertificateActivity export = next(password, XecureExportCertificateActivity.class);
			String code = code(export);
			// The code must be exactly twelve digits. The assertion message shows the actual code
			// on failure.
			assertTrue(code, code.matches("\\d{12}"));
			assertEquals("1", XcsRelayServer.pcDownload(relay.getUrl(), code)[0]); // nothing sent yet
			// Pressing export makes the code available to the PC side; the success message appears
			// only after that.
			tap(export.findViewById(R.id.btn_export_cert));
			assertTrue(confirm().contains("내보내기에 성공")); // the user confirms first, then imports on the PC
			// The export screen finishes once the success message is confirmed.
			assertTrue(export.isFinishing());
			// got[0] is the status, got[1] the certificate and got[2] the key, both in Base64. The
			// MIME decoder also accepts line breaks inside the text.
			String[] got = XcsRelayServer.pcDownload(relay.getUrl(), code);
			assertEquals("0", got[0]);
			// exportRawCert returns 0 on success and fills the raw sign certificate and key that
			// are compared next.
			assertEquals(0, CertMgr.getInstance().exportRawCert(1401, dn));
			assertArrayEquals(CertMgr.getInstance().getExportRawSignCert(), Base64.getMimeDecoder().decode(got[1]));
			assertArrayEquals(CertMgr.getInstance().getExportRawSignKey(), Base64.getMimeDecoder().decode(got[2]));

			// a third wrong password closes the password screen
			clickRow(list.getListView(), "userE");
			// The list screen is still alive, so clicking the row again opens a fresh password
			// screen with its try count starting over.
			password = next(list, XecureExportCertPasswordConfirm.class);
			// All three tries fail; confirm dismisses each message.
			for (int i = 0; i < 3; i++) {
				typeOnKeypad(password, R.id.password_edittext, "wrong1234!");
				tap(password.findViewById(R.id.btn_cert_confirm));
				confirm();
			}
			// The third failure finishes the screen without any correct password being entered.
			assertTrue(password.isFinishing());
		}
	}

	@Test
	public void sdkXcsExportListsShowTheOneMediumInUseAndTheExportReachesThePc() throws Exception {
		try (AppStart.Launch l = AppStart.launch(); XcsRelayServer relay = new XcsRelayServer()) {
			relay.attachTo(l.portal, "www.childcare.go.kr");
			TestStore.importUser(1401, "userX");
			String dn = TestStore.importUser(1401, "userY");
			// startBlocked opens the SDK's web-call export list. Both imported users are in the
			// same medium, so both are listed.
			TestStore.Blocked<XecureSmartExportCertWithXCS> web = TestStore.startBlocked(XecureSmartExportCertWithXCS.class, new Intent());
			assertEquals(2, web.screen.getListAdapter().getCount()); // the web call's list
			// Closing the web-call list ends that call before the menu list is opened.
			web.screen.onBackPressed();
			XecureSmartCertMgrExportSelectWithXCS list = Robolectric.buildActivity(XecureSmartCertMgrExportSelectWithXCS.class).setup().get();
			assertEquals(2, list.getListAdapter().getCount()); // XNavigator's menu 92
			clickRow(list.getListView(), "userY");
			SignCertPasswordWindowWithXecureKeypad password = next(list, SignCertPasswordWindowWithXecureKeypad.class);
			typeOnKeypad(password, R.id.password_edittext, PASSWORD);
			tap(password.findViewById(R.id.btn_cert_confirm));
			// a phone parcels the answer before the window wipes its password array (BUILD.md)
			shadowOf(list).receiveResult(password.getIntent(), shadowOf(password).getResultCode(),
					new Intent(shadowOf(password).getResultIntent()).putExtra("sign_cert_password_password_key", PASSWORD.getBytes()));
			// With the password answer received, the list starts the export screen directly.
			XecureExportCertificateActivity export = next(list, XecureExportCertificateActivity.class);
			String code = code(export);
			tap(export.findViewById(R.id.btn_export_cert));
			assertTrue(confirm().contains("내보내기에 성공"));
			String[] got = XcsRelayServer.pcDownload(relay.getUrl(), code);
			// Status "0" means the PC download got the certificate, and only the certificate is
			// compared here.
			assertEquals("0", got[0]);
			assertEquals(0, CertMgr.getInstance().exportRawCert(1401, dn));
			assertArrayEquals(CertMgr.getInstance().getExportRawSignCert(), Base64.getMimeDecoder().decode(got[1]));
		}
	}

	@Test
	public void importFromPcByCodeLandsTheCertificateInTheStore() throws Exception {
		// makeUser makes a certificate and key pair without putting it in the store; the import
		// below must land it there.
		byte[][] pair = TestStore.makeUser("userI");
		try (AppStart.Launch l = AppStart.launch(); XcsRelayServer relay = new XcsRelayServer()) {
			// The import screen's relay calls go to this host.
			relay.attachTo(l.portal, "www.service.example");
			PageCert page = Robolectric.buildActivity(PageCert.class).setup().get();
			tap(page.findViewById(R.id.txt_cert_import));
			XecureImportCertificateActivity screen = next(page, XecureImportCertificateActivity.class);
			String code = code(screen);
			// The PC uploads the pair under the code the phone shows, and status "0" means the
			// relay accepted it.
			assertEquals("0", XcsRelayServer.pcUpload(relay.getUrl(), code, Base64.getEncoder().encodeToString(pair[0]),
					Base64.getEncoder().encodeToString(pair[1]))[0]);
			// Pressing import fetches the uploaded pair by the same code.
			tap(screen.findViewById(R.id.btn_import_cert));
			// The holder's name appears on screen once the import has finished.
			waitFor(() -> "userI".equals(((TextView) screen.findViewById(R.id.txt_name)).getText().toString()));
			// The store's certificate tree now holds an entry with cn=userI.
			assertTrue(CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).contains("cn=userI,"));
			// The static flag is set by the import screen on success.
			assertTrue(XecureImportCertificateActivity.certImported);
		}
	}
	@Test
	public void managerListsShowsChangesPasswordOnTheKeypadAndDeletesWithConfirmationAndTheInfoPageShows() throws Exception {
		try (AppStart.Launch l = AppStart.launch()) {
			// The page's bridge opens the info page from the main activity.
			new com.mw.Android_KidsLove2.custom.WebViewInterface(l.activity, l.activity, Android_KidsLove2Activity.mainWebView).callCertInfo();
			idle();
			PageCertInfo info = next(l.activity, PageCertInfo.class);
			// The info text is the string resource rendered from HTML, compared as plain text.
			assertEquals(android.text.Html.fromHtml(info.getString(R.string.talkback_certinfo)).toString(),
					((TextView) info.findViewById(R.id.text_cert_info_1)).getText().toString());

			String dn = TestStore.importUser(1401, "userM");
			TestStore.importUser(1401, "userN");
			PageCert page = Robolectric.buildActivity(PageCert.class).setup().get();
			// The manager is opened by an SDK call, so its intent is looked for among the
			// application's starts.
			tap(page.findViewById(R.id.txt_cert_list));
			Intent[] started = new Intent[1];
			waitFor(() -> {
				// Drains the application's start queue until an intent carries the blocker extra,
				// dropping starts without it.
				for (Intent i; started[0] == null && (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
					if (i.hasExtra("blocker_activity_id_key")) started[0] = i;
				return started[0] != null;
			});
			XecureCertificateManagerActivity manager = Robolectric.buildActivity(XecureCertificateManagerActivity.class, started[0]).setup().get();
			// Both imported certificates are listed.
			assertEquals(2, manager.getListView().getCount());
			clickRow(manager.getListView(), "userM");
			// The detail page is started for a result; that request is kept so the result can be
			// handed back after deletion.
			org.robolectric.shadows.ShadowActivity.IntentForResult detailRequest = shadowOf(manager).getNextStartedActivityForResult();
			PageCertManagerActivity detail = Robolectric.buildActivity(PageCertManagerActivity.class, detailRequest.intent).setup().get();
			assertTrue(((TextView) detail.findViewById(R.id.subject_rdn)).getText().toString().contains("userM"));

			tap(detail.findViewById(R.id.btn_cert_password_change));
			PageCertPasswordChange change = next(detail, PageCertPasswordChange.class);
			// The first try uses a wrong old password and the second the right one.
			String[] tries = { "wrong1234!", PASSWORD };
			for (String old : tries) {
				typeOnKeypad(change, R.id.cert_old_pwd, old);
				typeOnKeypad(change, R.id.cert_new_pwd, "newpass12!");
				typeOnKeypad(change, R.id.cert_new_pwd_confirm, "newpass12!");
				tap(change.findViewById(R.id.btn_confirm));
				if (old != PASSWORD) assertEquals("인증서 비밀번호가 올바르지 않습니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
			// The success toast comes from the correct try, after which the change screen
			// finishes.
			assertEquals(change.getString(R.string.xecure_smart_cert_mgr_change_password_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			assertTrue(change.isFinishing());
			// A result of 0 means the certificate now opens with the new password.
			assertEquals(0, CertMgr.getInstance().verifyPassword(1401, 14, dn, "newpass12!"));

			tap(detail.findViewById(R.id.btn_cert_delete));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(detail.getString(R.string.xecure_smart_cert_mgr_confirm_window), shadowOf(ask).getMessage().toString());
			// Choosing the negative button keeps both the certificate and the detail page.
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertFalse(detail.isFinishing());
			tap(detail.findViewById(R.id.btn_cert_delete));
			// Confirming the delete finishes the detail page.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(detail.isFinishing());
			// Handing the detail page's result back makes the manager reload its list, which drops
			// from two rows to one.
			shadowOf(manager).receiveResult(detailRequest.intent, shadowOf(detail).getResultCode(), null);
			assertEquals(1, manager.getListView().getCount());
			// Searching the tree for userM now gives an empty string.
			assertEquals("", CertMgr.getInstance().getCertTree(1401, 2, 14, 5, "userM", null));
			manager.onBackPressed(); // leaving the manager ends the call that opened it
			assertTrue(manager.isFinishing());
		}
	}
}
