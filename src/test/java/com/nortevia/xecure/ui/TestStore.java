/*
 * Builds the certificates and keys the screen tests need, and drives the screens as a user would.
 * User certificates each get a fresh RSA key pair and are signed by one CA key pair, made lazily
 * and also used for the root certificates placed in the CA store; the user's key is encrypted
 * under PASSWORD and imported through CertMgr.importCert. SDK calls that wait on a screen run on a
 * worker thread, while the test thread pumps the paused main looper with idle or waitFor until the
 * screen appears or the call returns. tap, find and typeOnKeypad stand in for a user's touches on
 * the screens and on the secure keypad.
 */
package com.nortevia.xecure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKKeypadView;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

/** Certificates the SDK screen tests put into the stores (made here with BouncyCastle), and the hands of a user. */
public class TestStore {
	public static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * IDN has 13 digits, the length the VID screens accept, and PASSWORD is used both to encrypt
	 * the keys and on the password screens.
	 */
	public static final String IDN = "8001011234567", PASSWORD = "password1!";
	private static KeyPair caKeys;

	public static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/**
	 * Synchronized so that worker threads and the test thread share one CA key pair, made on the
	 * first call.
	 */
	private static synchronized KeyPair ca() throws Exception {
		if (caKeys == null) caKeys = keys();
		return caKeys;
	}

	/** A user certificate "cn=&lt;cn&gt;,ou=personal,o=TestSign,c=KR" with a VID for IDN, its key (PBES2 SEED) under PASSWORD, imported into media. */
	public static String importUser(int media, String cn) throws Exception {
		return importUser(media, cn, "TestCA Class 1");
	}

	/** The same, issued by a test CA of the name ca (the app's CA list names its CAs). */
	public static String importUser(int media, String cn, String ca) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[][] pair = makeUser(cn, ca);
		// The files are named after cn in the cache directory, so a second import with the same cn
		// overwrites the first pair of files.
		File certFile = new File(context.getCacheDir(), cn + ".der"), keyFile = new File(context.getCacheDir(), cn + ".key");
		Files.write(certFile.toPath(), pair[0]);
		Files.write(keyFile.toPath(), pair[1]);
		assertEquals(0, CertMgr.getInstance().importCert(media, null, null, null, certFile.getPath(), keyFile.getPath(), null, null));
		// The returned DN is in lower-case, cn-first order, the reverse of the subject order that
		// makeUser builds.
		return "cn=" + cn + ",ou=personal,o=TestSign,c=KR";
	}

	/** The DER certificate and encrypted key file of such a user. */
	public static byte[][] makeUser(String cn) throws Exception {
		return makeUser(cn, "TestCA Class 1");
	}

	public static byte[][] makeUser(String cn, String ca) throws Exception {
		KeyPair kp = keys();
		// The same 20 random bytes go into the VID hash and into the key's attribute below, so
		// hashing IDN with the key's random bytes gives the certificate's value again.
		byte[] random = new byte[20];
		new SecureRandom().nextBytes(random);
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// The VID is SHA-256 applied twice to the DER of a sequence made of IDN as a
		// PrintableString and the random bytes as a BIT STRING.
		byte[] vid = sha256.digest(sha256.digest(new DERSequence(new ASN1Encodable[] { new DERPrintableString(IDN), new DERBitString(random) }).getEncoded()));
		// The identity value nests the name "user" with a sequence that holds the hash algorithm
		// and the VID, and goes, explicitly tagged [0], into an otherName of the subject
		// alternative name.
		ASN1Encodable identify = new DERSequence(new ASN1Encodable[] { new DERUTF8String("user"), new DERSequence(new DERSequence(
				new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid) }))) });
		long now = System.currentTimeMillis();
		// The issuer is the given CA name under the shared CA key, the serial is the current
		// millis, and the certificate is valid from a day before now to 365 days after.
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=TestSign,CN=" + ca), BigInteger.valueOf(now),
				new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name("C=KR,O=TestSign,OU=personal,CN=" + cn), kp.getPublic())
				.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
						new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identify) }))))
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(ca().getPrivate()));
		PrivateKeyInfo base = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
		// The key is wrapped again so that it carries the random bytes as an attribute before it
		// is encrypted with password-based SEED-CBC at 2048 iterations.
		PrivateKeyInfo pki = new PrivateKeyInfo(base.getPrivateKeyAlgorithm(), base.parsePrivateKey(), new DERSet(
				new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(random)))));
		byte[] key = new PKCS8EncryptedPrivateKeyInfoBuilder(pki).build(new JcePKCSPBEOutputEncryptorBuilder(KISAObjectIdentifiers.id_seedCBC)
				.setProvider(BC).setIterationCount(2048).build(PASSWORD.toCharArray())).getEncoded();
		return new byte[][] { cert.getEncoded(), key };
	}

	/** A self-signed root put into the CA store (res/certstorage); returns its SHA-1 in hex. */
	public static String putRoot(String cn) throws Exception {
		X500Name name = new X500Name("C=KR,O=TestRoot,CN=" + cn);
		long now = System.currentTimeMillis();
		// The root uses the shared CA key pair as its own, so its public key verifies every user
		// certificate made here; its serial is 1 and it is valid for 3650 days.
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L), new Date(now + 3650 * 86400000L), name,
				ca().getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(ca().getPrivate())).getEncoded();
		File store = new File(RuntimeEnvironment.getApplication().getFileStreamPath("res"), "certstorage");
		// mkdirs creates res and certstorage if they are missing, and a root with the same cn
		// replaces the earlier file.
		store.mkdirs();
		Files.write(new File(store, cn + ".der").toPath(), der);
		StringBuilder hex = new StringBuilder();
		// Each byte becomes two lower-case hex digits, so the 20-byte SHA-1 digest gives 40
		// characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(der)) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	public static void idle() {
		// Runs every task queued on the paused main looper, including results that worker threads
		// have posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds (worker threads post their results to it), at most 20 s. */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 s limit; the looper is idled after each sleep so that
		// posted work can make done true.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** A screen that an SDK call started from a worker thread with BlockerActivityUtil, and the call's result. */
	public static class Blocked<T extends Activity> {
		public T screen;
		private Thread caller;
		/**
		 * Written by the caller thread when the call returns and read by the test thread, hence
		 * volatile.
		 */
		private volatile BlockerActivityResult result;

		public BlockerActivityResult result() throws InterruptedException {
			// Waits for the caller thread to end rather than for a non-null result, so a call that
			// returns null still ends the wait.
			waitFor(() -> !caller.isAlive());
			return result;
		}
	}

	public static <T extends Activity> Blocked<T> startBlocked(Class<T> cls, Intent intent) throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final Blocked<T> b = new Blocked<T>();
		final Intent start = new Intent(intent).setClass(app, cls);
		// The call runs on its own thread so that the test thread stays free to drive the screen,
		// and its return value is stored as the result.
		b.caller = new Thread(() -> b.result = BlockerActivityUtil.startBlockerActivity(app, start));
		b.caller.start();
		Intent[] found = new Intent[1];
		waitFor(() -> { // skips what earlier screens started
			// Started intents are taken in order and any without the blocker id extra are dropped,
			// so the screen built next is the one this call asked for.
			for (Intent i; found[0] == null && (i = shadowOf((android.app.Application) app).getNextStartedActivity()) != null; )
				if (i.hasExtra("blocker_activity_id_key")) found[0] = i;
			return found[0] != null;
		});
		// Robolectric does not launch started activities, so the screen is built from the found
		// intent and taken through setup.
		b.screen = Robolectric.buildActivity(cls, found[0]).setup().get();
		return b;
	}

	public static void tap(View v) {
		// A down at (1,1) and an up 50 ms later make a click, and idling then runs whatever the
		// click posted.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The first visible view under v whose content description or text is label. */
	public static View find(View v, String label) {
		// Only v's own visibility is checked, so a visible child of a hidden group can still
		// match, and a view with no content description compares as the text "null".
		if (v.getVisibility() == View.VISIBLE && (label.contentEquals(String.valueOf(v.getContentDescription()))
				|| v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())))
			return v;
		// The search goes depth-first in child order, and the first match wins.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) return found;
			}
		return null;
	}

	/** Types text on the secure keypad that a tap on field (an XKEditText of caller) opens, and hands the keypad's result back. */
	public static void typeOnKeypad(Activity caller, int field, String text) {
		View edit = caller.findViewById(field);
		// The tap has to start the keypad for a result under the keypad's request code; the keypad
		// is then built from that intent, since it is not launched on its own.
		tap(edit);
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(XKConstants.XKKeypadRequestCode, request.requestCode);
		XKKeypadView keypad = Robolectric.buildActivity(XKKeypadView.class, request.intent).setup().get();
		for (char c : text.toCharArray()) {
			View key = find(keypad.getWindow().getDecorView(), String.valueOf(c));
			assertNotNull("no key " + c, key);
			tap(key);
		}
		// The enter key is tried first, and the completion key is used when the layout has no
		// enter key.
		View done = find(keypad.getWindow().getDecorView(), "엔터");
		tap(done != null ? done : find(keypad.getWindow().getDecorView(), "입력완료"));
		assertTrue(keypad.isFinishing());
		// Focus goes back to the field before the result arrives, so the caller sees the field
		// that opened the keypad as focused when it handles the result.
		shadowOf(caller).setCurrentFocus(edit);
		// The keypad's result code and intent are fed to the caller as the answer to the original
		// request, and the looper then runs the caller's handling.
		shadowOf(caller).receiveResult(request.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
		idle();
	}
}
