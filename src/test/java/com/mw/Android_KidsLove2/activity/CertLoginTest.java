/*
 * Exercises certificate login and VID signing through the SDK picker and keypad password window,
 * while SignSpy records what reaches the core's signDataCMS and the licence check still refuses.
 * Each test starts a call from the page bridge, the login page, the account page or PageCert. It
 * waits for the picker with picker, then sign picks a row, types the password and hands the
 * window's result back with answer. Because the licence refuses, each test then feeds what the spy
 * caught to ShadowCoreWrapper.sign and ServerClient to check the portal side. SignSpy.last is
 * static and reset before each test.
 */
package com.mw.Android_KidsLove2.activity;

import static com.nortevia.xecure.ui.TestStore.PASSWORD;
import static com.nortevia.xecure.ui.TestStore.find;
import static com.nortevia.xecure.ui.TestStore.tap;
import static com.nortevia.xecure.ui.TestStore.typeOnKeypad;
import static com.nortevia.xecure.ui.TestStore.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.LoginPopActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.TestStore;
import com.nortevia.xecure.ui.crypto.SignCertSelectWindow;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import app.security.ServerClient;
import stubs.shadows.ShadowCoreWrapper;

/** Certificate login (the page, Page_login, Page_account) and VID signing (the page, PageCert): picker, keypad password, signing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CertLoginTest.SignSpy.class)
public class CertLoginTest {
	static final String CA = "yessignCA-Test Class 1"; // one of the CAs the app lists

	/** The core as configured, noting what reaches its signing call (the licence check stays in the call). */
	@Implements(value = CoreWrapper.class, isInAndroidSdk = false)
	public static class SignSpy extends ShadowCoreWrapper {
		/**
		 * Volatile so that a write from whichever thread runs the signing call is seen by waitFor
		 * polling on the test thread.
		 */
		static volatile Object[] last;

		@Implementation
		protected static int signDataCMS(long tid, String data, int media, String dn, byte[] pw, String type, String[] out, int enc, int log) {
			// The order is data, media, DN, then a copy of the password. Copying keeps the bytes
			// even if the caller wipes its array after the call.
			last = new Object[] { data, media, dn, pw.clone() };
			// Delegates so that the licence error is still returned to the SDK.
			return ShadowCoreWrapper.signDataCMS(tid, data, media, dn, pw, type, out, enc, log);
		}
	}

	@org.junit.Before
	public void setUp() {
		// Without the reset, a value left by an earlier test would satisfy the waits on last at
		// once.
		SignSpy.last = null;
	}

	/** The picker the SDK call opened (waits for it), with the certificate rows it lists. */
	static SignCertSelectWindow picker() throws Exception {
		// The picker is started by the SDK and not by a test activity, so the application's start
		// queue is read.
		Application app = RuntimeEnvironment.getApplication();
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Drains the queue until it finds the picker's intent with the blocker extra; other
			// intents are dropped.
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
				if (i.hasExtra("blocker_activity_id_key") && SignCertSelectWindow.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
			return found[0] != null;
		});
		return Robolectric.buildActivity(SignCertSelectWindow.class, found[0]).setup().get();
	}

	/** Picks the row of cn and opens the password window on it. */
	static SignCertPasswordWindowWithXecureKeypad pick(SignCertSelectWindow select, String cn) {
		ListView rows = select.getListView();
		for (int p = 0; p < rows.getCount(); p++)
			if (find(rows.getAdapter().getView(p, null, rows), cn) != null) rows.performItemClick(null, p, p);
		IntentForResult r = shadowOf(select).getNextStartedActivityForResult();
		// The picker must start the window with request code 70510, and the answer is later handed
		// back on that window's intent.
		assertEquals(70510, r.requestCode);
		return Robolectric.buildActivity(SignCertPasswordWindowWithXecureKeypad.class, r.intent).setup().get();
	}


	/**
	 * Hands the window's answer to the picker. A phone parcels the answer when the window finishes, before the window
	 * wipes its password array; Robolectric hands the very intent on (BUILD.md), so the typed password is put back.
	 */
	static void answer(SignCertSelectWindow select, Activity window, String typed) {
		Intent data = shadowOf(window).getResultIntent();
		// Only a result carrying the password extra is copied, and the typed bytes are put in the
		// copy. A cancelled or failed window's data passes through unchanged.
		if (data != null && data.hasExtra("sign_cert_password_password_key"))
			data = new Intent(data).putExtra("sign_cert_password_password_key", typed.getBytes());
		// The window's own intent is used, matching the start the picker recorded.
		shadowOf(select).receiveResult(window.getIntent(), shadowOf(window).getResultCode(), data);
	}

	/** Picks cn, types password on the keypad, confirms, and hands the window's answer to the picker. */
	static void sign(SignCertSelectWindow select, String cn, String password) {
		SignCertPasswordWindowWithXecureKeypad window = pick(select, cn);
		typeOnKeypad(window, R.id.password_edittext, password);
		tap(window.findViewById(R.id.btn_cert_confirm));
		// The window must report RESULT_OK before its answer is passed on; a refused password
		// fails here.
		assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
		answer(select, window, password);
	}

	@Test
	public void pageCertLoginSignsThePickedCertificateButTheLicenceRefuses() throws Exception {
		try (AppStart.Launch l = AppStart.launch()) {
			TestStore.importUser(1401, "userA", CA);
			String dnB = TestStore.importUser(1401, "userB", CA);
			// sGb "N" selects this login kind, and the portal path checked below is
			// /selectNcslLogin.do.
			new com.mw.Android_KidsLove2.custom.WebViewInterface(l.activity, l.activity, Android_KidsLove2Activity.mainWebView)
					.callAppLogin("{\"type\":\"cert\",\"sGb\":\"N\"}");
			SignCertSelectWindow select = picker();
			// The title shows which call opened the picker: certificate login here, and the plain
			// login and VID titles in the other tests.
			assertEquals(select.getString(R.string.talkback_certlogin), ((TextView) select.findViewById(R.id.text_title)).getText().toString());
			assertEquals(2, select.getListView().getCount());
			sign(select, "userB", PASSWORD);
			waitFor(() -> SignSpy.last != null);
			// The spy shows the signing got media 1401, the picked DN and the typed password
			// bytes.
			assertEquals(1401, SignSpy.last[1]);
			assertEquals(dnB, SignSpy.last[2]);
			assertArrayEquals(PASSWORD.getBytes(), (byte[]) SignSpy.last[3]);
			// The licence error reaches the SDK's last error, with its message.
			waitFor(() -> XecureSmart.getInstance().LastErrCode() == ShadowCoreWrapper.ERR_LICENSE);
			assertEquals("라이선스가 유효하지 않습니다.", XecureSmart.getInstance().LastErrMsg());
			// Runs for one second with a condition that never holds, giving any follow-up portal
			// request time to show up before the check below.
			AppStart.runFor(java.time.Duration.ofSeconds(1), () -> false);
			assertFalse(l.portal.paths().toString(), l.portal.paths().contains("/selectNcslLogin.do"));

			// behind the check: the signing code the check guards, with what reached it; the result logs in
			String signed = ShadowCoreWrapper.sign(1401, dnB, PASSWORD.getBytes(), (String) SignSpy.last[0]);
			// Maps the signer's DN to a member ID on the portal.
			l.portal.certificates.put("C=KR,O=TestSign,OU=personal,CN=userB", "memberB");
			// The signed data the spy caught, signed now by the core's signing code, logs in with
			// status "000" and the mapped member.
			JSONObject re = ServerClient.getInstance().requestCertLogin(signed, "NCSl");
			assertEquals("000", re.getString("status"));
			assertEquals("memberB", re.getString("mbrid"));
			assertTrue(l.portal.paths().contains("/selectNcslLogin.do"));
		}
	}
	@Test
	public void accountCertLoginWithSeveralIdsLogsInTheChosenOne() throws Exception {
		try (AppStart.Launch l = AppStart.launch()) {
			String dn = TestStore.importUser(1401, "userC", CA);
			// Two IDs joined by "|" make the portal report a multi-ID certificate.
			l.portal.certificates.put("C=KR,O=TestSign,OU=personal,CN=userC", "kimA|kimB");
			Page_account account = Robolectric.buildActivity(Page_account.class).setup().get();
			tap(account.findViewById(R.id.btn_login_cert));
			SignCertSelectWindow select = picker();
			sign(select, "userC", PASSWORD);
			waitFor(() -> SignSpy.last != null && XecureSmart.getInstance().LastErrCode() == ShadowCoreWrapper.ERR_LICENSE);
			assertEquals(dn, SignSpy.last[2]);

			// behind the check: the signed result gives the member list; the multi-ID choice logs in the chosen ID
			String signed = ShadowCoreWrapper.sign(1401, dn, PASSWORD.getBytes(), (String) SignSpy.last[0]);
			JSONObject re = ServerClient.getInstance().requestCertLogin(signed, "PCSl");
			// idCnt "2" counts the two IDs listed for the DN.
			assertEquals("2", re.getString("idCnt"));
			// Built from the login answer's fields, with the signed data kept for the second
			// request.
			Intent list = new Intent(account, LoginPopActivity.class).putExtra("mbrid", re.getString("mbrid"))
					.putExtra("idCnt", re.getString("idCnt")).putExtra("arname", re.getString("arname")).putExtra("aResult", signed);
			LoginPopActivity pop = Robolectric.buildActivity(LoginPopActivity.class, list).setup().get();
			((android.widget.RadioGroup) pop.findViewById(1)).getChildAt(0).performClick(); // the second ID
			tap(pop.findViewById(R.id.btn_popReg));
			Intent chosen = shadowOf(pop).getResultIntent();
			// The chosen radio row returns its ID in selectId.
			assertEquals("kimB", chosen.getStringExtra("selectId"));
			// 549 is the request code the account page handles for the ID choice, which sends the
			// multi-ID login.
			account.onActivityResult(549, Activity.RESULT_OK, chosen);
			// A successful login sets the static memberId and isLoginSuccess.
			waitFor(() -> "kimB".equals(Android_KidsLove2Activity.memberId));
			assertTrue(Android_KidsLove2Activity.isLoginSuccess);

			// Page_login's own 549 handling goes the same way to the portal
			Page_login login = Robolectric.buildActivity(Page_login.class).setup().get();
			// Page_login gets the same answer but with kimA, and it must log in kimA.
			login.onActivityResult(549, Activity.RESULT_OK, new Intent(chosen).putExtra("selectId", "kimA"));
			waitFor(() -> "kimA".equals(Android_KidsLove2Activity.memberId));
			// An ID not in the certificate's list comes back with status "200".
			JSONObject wrong = ServerClient.getInstance().requestMultiLogin(signed, "MRPCSl", "kimC");
			assertEquals("200", wrong.getString("status"));
		}
	}

	@Test
	public void cancelAndThreeWrongPasswordsEndTheSigningCall() throws Exception {
		try (AppStart.Launch l = AppStart.launch()) {
			TestStore.importUser(1401, "userA", CA);
			Page_login login = Robolectric.buildActivity(Page_login.class).setup().get();
			tap(login.findViewById(R.id.btn_cert_login));
			SignCertSelectWindow select = picker();
			assertEquals(select.getString(R.string.talkback_login), ((TextView) select.findViewById(R.id.text_title)).getText().toString());
			// The picker's left button cancels the call, which ends with ERR_USER_CANCEL.
			tap(select.findViewById(R.id.btn_left));
			waitFor(() -> XecureSmart.getInstance().LastErrCode() == XecureSmart.ERR_USER_CANCEL);

			// sGb "G" is the kind whose portal path, /selectGcslLogin.do, must stay unused below.
			new com.mw.Android_KidsLove2.custom.WebViewInterface(l.activity, l.activity, Android_KidsLove2Activity.mainWebView)
					.callAppLogin("{\"type\":\"cert\",\"sGb\":\"G\"}");
			select = picker();
			SignCertPasswordWindowWithXecureKeypad window = pick(select, "userA");
			// Each wrong try shows the wrong-password message, which is confirmed and idled before
			// the next one.
			for (int i = 0; i < 3; i++) {
				typeOnKeypad(window, R.id.password_edittext, "wrong1234!");
				tap(window.findViewById(R.id.btn_cert_confirm));
				android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("인증서 암호가 올바르지 않습니다.", shadowOf(alert).getMessage().toString());
				alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
				TestStore.idle();
			}
			// The third failure finishes the window.
			assertTrue(window.isFinishing());
			// An empty typed password is passed; it only matters if the result still holds the
			// password extra.
			answer(select, window, "");
			// The call ends with ERR_PASSWORD_TRIAL, and signDataCMS is never reached, so last
			// stays null.
			waitFor(() -> XecureSmart.getInstance().LastErrCode() == XecureSmart.ERR_PASSWORD_TRIAL);
			assertEquals(null, SignSpy.last);
			assertFalse(l.portal.paths().contains("/selectGcslLogin.do"));
		}
	}
	static String alertText() {
		android.app.AlertDialog a = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no dialog is showing, so the waits can compare text without a null check.
		return a == null || !a.isShowing() ? "" : shadowOf(a).getMessage().toString();
	}

	@Test
	public void vidSignFromThePageAndCertRegistrationShowTheLicenceErrorAndTheVidDataIsTheOwners() throws Exception {
		try (AppStart.Launch l = AppStart.launch()) {
			String dn = TestStore.importUser(1401, "userV", CA);
			// The expected message has the licence error code in square brackets between two fixed
			// texts.
			String licence = "에러가 발생하였습니다. [" + ShadowCoreWrapper.ERR_LICENSE + "] 라이선스가 유효하지 않습니다.";
			new com.mw.Android_KidsLove2.custom.WebViewInterface(l.activity, l.activity, Android_KidsLove2Activity.mainWebView)
					.callCertApprove("approveDone");
			SignCertSelectWindow select = picker();
			assertEquals(select.getString(R.string.talkback_certAuth), ((TextView) select.findViewById(R.id.text_title)).getText().toString());
			sign(select, "userV", PASSWORD);
			waitFor(() -> licence.equals(alertText()));
			assertEquals(dn, SignSpy.last[2]);
			// The VID path asks the portal's verifier endpoint before signing.
			assertTrue(l.portal.paths().contains("/common/verifier.do"));
			assertEquals("approveDone", Android_KidsLove2Activity.approveCallbackMethod); // no callback was made

			// Cleared so the next wait is met only by the registration's own signing.
			SignSpy.last = null;
			PageCert page = Robolectric.buildActivity(PageCert.class).setup().get();
			tap(page.findViewById(R.id.txt_cert_register));
			select = picker();
			sign(select, "userV", PASSWORD);
			waitFor(() -> SignSpy.last != null && licence.equals(alertText()));
			// After the licence error the certificate page stays open.
			assertFalse(page.isFinishing());

			// behind the check: the VID data for the portal's verifier certificate carries the key's random, with
			// which the portal recomputes the VID in the certificate from the ID number it knows
			String pem = ServerClient.getInstance().fetchServerCertificate();
			String info = ShadowCoreWrapper.vidInfo(1401, dn, PASSWORD.getBytes(), "", pem);
			// The data is CMS enveloped for the portal; its first recipient is opened with the
			// portal's verifier key.
			byte[] plain = ((org.bouncycastle.cms.RecipientInformation) new org.bouncycastle.cms.CMSEnvelopedData(java.util.Base64.getDecoder()
					.decode(info)).getRecipientInfos().getRecipients().iterator().next())
					.getContent(new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(l.portal.verifierKey));
			// Element 1 of the decrypted sequence is the key's random, per the comment above.
			org.bouncycastle.asn1.ASN1Sequence seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(plain);
			java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
			// VID = SHA-256(SHA-256(DER sequence of the ID number and that random)); digest resets
			// the MessageDigest, so it can hash twice.
			byte[] vid = sha.digest(sha.digest(new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
					new org.bouncycastle.asn1.DERPrintableString(TestStore.IDN), seq.getObjectAt(1) }).getEncoded()));
			// An empty array on a failed export makes the contains check below fail.
			byte[] cert = com.nortevia.xecure.crypto.CertMgr.getInstance().exportRawCert(1401, dn) == 0
					? com.nortevia.xecure.crypto.CertMgr.getInstance().getExportRawSignCert() : new byte[0];
			// The certificate's hex holds the recomputed VID, so the random and ID number match
			// the certificate.
			assertTrue(org.bouncycastle.util.encoders.Hex.toHexString(cert).contains(org.bouncycastle.util.encoders.Hex.toHexString(vid)));
			assertNotNull(ShadowCoreWrapper.vidInfo(1401, dn, PASSWORD.getBytes(), TestStore.IDN, pem));
			// A different ID number gives null with ERR_OWNER, and a wrong password gives null
			// with ERR_PASSWORD.
			assertEquals(null, ShadowCoreWrapper.vidInfo(1401, dn, PASSWORD.getBytes(), "8001011234568", pem));
			assertEquals(ShadowCoreWrapper.ERR_OWNER, XecureSmart.getInstance().LastErrCode());
			assertEquals(null, ShadowCoreWrapper.vidInfo(1401, dn, "wrong1234!".getBytes(), "", pem));
			assertEquals(ShadowCoreWrapper.ERR_PASSWORD, XecureSmart.getInstance().LastErrCode());
		}
	}
}
