package com.nortevia.xecurecertshare.sample;

import static com.nortevia.xecure.ui.TestStore.idle;
import static com.nortevia.xecure.ui.TestStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.TestStore;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrCopyWithXCS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Base64;

import stubs.servers.XcsRelayServer;

/** Certificate sharing through the XCS relay stand-in: the SDK's import screen (menu 91) and the two samples. */
@RunWith(RobolectricTestRunner.class)
public class XcsScreensTest {

	/** The 12-digit code as the screen shows it, in three boxes of four. */
	private static String code(Activity screen, int first, int second, int third) throws InterruptedException {
		// Waits for the last box to hold four characters before reading any box, so a partly
		// filled code is never returned.
		waitFor(() -> ((TextView) screen.findViewById(third)).length() == 4);
		StringBuilder code = new StringBuilder();
		// Joins the boxes in order; for example, "1234", "5678" and "9012" give "123456789012".
		for (int id : new int[] { first, second, third }) code.append(((TextView) screen.findViewById(id)).getText());
		return code.toString();
	}

	/** Waits for the screen's closing message and confirms it. */
	private static String confirm(Activity screen) throws InterruptedException {
		// ProgressDialog is itself an AlertDialog, so it is skipped to reach the message dialog
		// that follows it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the button is clicked, since clicking closes the dialog.
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	@Test
	public void sdkImportScreenTakesTheCertificateThePcSent() throws Exception {
		// pair[0] is the certificate and pair[1] the key, both Base64-encoded for pcUpload.
		byte[][] pair = TestStore.makeUser("xcsUser");
		try (XcsRelayServer relay = new XcsRelayServer(8888)) {
			XecureSmartCertMgrCopyWithXCS screen = Robolectric.buildActivity(XecureSmartCertMgrCopyWithXCS.class).setup().get();
			String code = code(screen, R.id.GetAuthenticationcode_Import1, R.id.GetAuthenticationcode_Import2, R.id.GetAuthenticationcode_Import3);
			// The PC upload must succeed with "0" before the import button is pressed, or the
			// screen would find nothing to take.
			assertEquals("0", XcsRelayServer.pcUpload("http://127.0.0.1:8888/", code, b64(pair[0]), b64(pair[1]))[0]);
			screen.findViewById(R.id.ImportCertificatebutton).performClick();
			assertTrue(confirm(screen).contains("성공"));
			// Success also sets RESULT_OK for whatever started the screen.
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			// The new subject must appear in store 1401.
			assertTrue(CertMgr.getInstance().getCertTree(1401, 2, 0, 5, "", null).contains("cn=xcsUser,"));
		}
	}

	@Test
	public void sampleImportByCode() throws Exception {
		byte[][] pair = TestStore.makeUser("sampleUser");
		try (XcsRelayServer relay = new XcsRelayServer()) {
			XCSTestImportCertificate screen = Robolectric.buildActivity(XCSTestImportCertificate.class,
					new Intent().putExtra("edit_xcsurl", relay.getUrl() + "xcs")).setup().get();
			String code = code(screen, R.id.GetAuthenticationcode_Import1, R.id.GetAuthenticationcode_Import2, R.id.GetAuthenticationcode_Import3);
			assertEquals("0", XcsRelayServer.pcUpload(relay.getUrl(), code, b64(pair[0]), b64(pair[1]))[0]);
			screen.findViewById(R.id.ImportCertificatebutton).performClick();
			String shown = confirm(screen);
			// The message starts with the imported subject and contains the success word; the
			// message itself is the failure text.
			assertTrue(shown, shown.startsWith("cn=sampleUser,") && shown.contains("성공"));
		}
	}

	@Test
	public void sampleExportShowsTheCodeInThreeBoxesAndThePcGetsTheCertificate() throws Exception {
		try (XcsRelayServer relay = new XcsRelayServer()) {
			XCSExportSelectCertificate select = Robolectric.buildActivity(XCSExportSelectCertificate.class,
					new Intent().putExtra("edit_xcsurl", relay.getUrl() + "xcs")).setup().get();
			// The select screen must already show the certificate's details before next is
			// pressed.
			assertTrue(((TextView) select.findViewById(R.id.SelectCertificateInfo)).length() > 0);
			select.findViewById(R.id.next_button).performClick();
			// The next intent carries CertString and KeyString, which must be exactly what the PC
			// later downloads.
			IntentForResult next = shadowOf(select).getNextStartedActivityForResult();
			XCSTestExportCertificate export = Robolectric.buildActivity(XCSTestExportCertificate.class, next.intent).setup().get();
			String code = code(export, R.id.GetAuthenticationcode_Export1, R.id.GetAuthenticationcode_Export2, R.id.GetAuthenticationcode_Export3);
			assertEquals("1", XcsRelayServer.pcDownload(relay.getUrl(), code)[0]); // nothing sent yet

			export.findViewById(R.id.ExportCertificatebutton).performClick();
			// Waits for the result message without pressing it, so the PC download happens while
			// the message is still open.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			String[] got = XcsRelayServer.pcDownload(relay.getUrl(), code); // while the phone shows its message
			assertTrue(confirm(export).contains("내보내기에 성공"));
			assertEquals("0", got[0]);
			assertEquals(next.intent.getStringExtra("CertString"), got[1]);
			assertEquals(next.intent.getStringExtra("KeyString"), got[2]);
		}
	}
}
