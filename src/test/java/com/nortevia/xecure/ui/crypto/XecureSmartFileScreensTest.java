/*
 * Runs the SDK's file screens to completion under Robolectric and checks their result codes and
 * the output files in the app cache directory. io builds the input and output path extras that
 * each screen receives. run starts a screen through TestStore.startBlocked, checks that it shows
 * the file progress bar and returns its BlockerActivityResult. The envelope test round-trips one
 * plaintext through password, certificate and PEM envelopes. The other test requires signing to be
 * refused with an empty result and no output file, and upload to deliver the file bytes to a local
 * UploadServer.
 */
package com.nortevia.xecure.ui.crypto;

import static com.nortevia.xecure.ui.TestStore.PASSWORD;
import static com.nortevia.xecure.ui.TestStore.startBlocked;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.TestStore;
import com.nortevia.xecure.ui.TestStore.Blocked;
import com.nortevia.xecure.util.BlockerActivityResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import stubs.servers.UploadServer;

/** The SDK's file windows (envelope, de-envelope, sign, upload with the progress dialog), as its API calls open them. */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartFileScreensTest {
	/**
	 * Mixes non-ASCII text with digits; every decrypted output and the uploaded file must equal
	 * these bytes exactly.
	 */
	private final byte[] plain = "보고서 내용 0123456789".getBytes();

	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	private static Intent io(String in, String out) {
		// Both paths resolve under the cache directory, so a name written by one screen, such as
		// "p.env", is read by the next.
		return new Intent().putExtra("infile_path_key", file(in).getPath()).putExtra("outfile_path_key", file(out).getPath());
	}

	private static BlockerActivityResult run(Class<? extends Activity> screen, Intent intent) throws Exception {
		Blocked<? extends Activity> w = startBlocked(screen, intent);
		assertNotNull(w.screen.findViewById(R.id.file_progress_bar));
		return w.result();
	}

	@Test
	public void envelopeAndDeenvelopeWithPasswordAndCertificates() throws Exception {
		Files.write(file("report.txt").toPath(), plain);
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileEnvelopWithPasswd.class,
				io("report.txt", "p.env").putExtra("password_key", PASSWORD.getBytes())).getResultCode());
		// A wrong password must give RESULT_CANCELED; the right one must then write p.out equal to
		// the plaintext.
		BlockerActivityResult wrong = run(XecureSmartFileDeenvelopWithPasswd.class, io("p.env", "p.out").putExtra("password_key", "wrong".getBytes()));
		assertEquals(Activity.RESULT_CANCELED, wrong.getResultCode());
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileDeenvelopWithPasswd.class,
				io("p.env", "p.out").putExtra("password_key", PASSWORD.getBytes())).getResultCode());
		assertArrayEquals(plain, Files.readAllBytes(file("p.out").toPath()));

		String dn = TestStore.importUser(1401, "recipient");
		// The certificate envelope takes the media id and DN as string extras ("1401"), while the
		// de-envelope below takes the media id as an int.
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileEnvelopWithCert.class,
				io("report.txt", "c.env").putExtra("media_id_list_key", "1401").putExtra("subject_dn_list_key", dn)).getResultCode());
		// Relies on importUser leaving recipient.der in the cache directory, and wraps its bytes
		// in PEM armour with a MIME Base64 body.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
				Files.readAllBytes(file("recipient.der").toPath())) + "\n-----END CERTIFICATE-----\n";
		assertEquals(Activity.RESULT_OK, run(XecureSmartFileEnvelopWithPEM.class, io("report.txt", "pem.env").putExtra("pem_data_key", pem)).getResultCode());
		for (String env : new String[] { "c.env", "pem.env" }) {
			// c.out is deleted before each pass, so the byte check cannot pass on the previous
			// pass's output.
			file("c.out").delete();
			assertEquals(Activity.RESULT_OK, run(XecureSmartFileDeenvelopWithCert.class, io(env, "c.out").putExtra("media_id_key", 1401)
					.putExtra("subject_dn_key", dn).putExtra("password_key", PASSWORD.getBytes())).getResultCode());
			assertArrayEquals(plain, Files.readAllBytes(file("c.out").toPath()));
		}
	}

	@Test
	public void signIsRefusedByTheLicenceCheckAndUploadReachesTheServer() throws Exception {
		Files.write(file("report.txt").toPath(), plain);
		String dn = TestStore.importUser(1401, "signer");
		// out_dir_key is given a file path here; the test only requires that nothing is written
		// there.
		BlockerActivityResult sign = run(XecureSmartFileSign.class, new Intent().putExtra("infile_path_key", file("report.txt").getPath())
				.putExtra("out_dir_key", file("s.sig").getPath()).putExtra("media_id_key", 1401).putExtra("subject_dn_key", dn)
				.putExtra("password_key", PASSWORD.getBytes()));
		assertEquals(Activity.RESULT_CANCELED, sign.getResultCode());
		// A refused sign must return RESULT_CANCELED with an empty result_key string and no output
		// file.
		assertEquals("", sign.getResultData().getStringExtra("result_key"));
		assertFalse(file("s.sig").exists());

		try (UploadServer server = new UploadServer()) {
			BlockerActivityResult up = run(XecureSmartFileUpload.class, new Intent().putExtra("infile_path_key", file("report.txt").getPath())
					.putExtra("path_key", "/upload/file.jsp").putExtra("host_name_key", "127.0.0.1").putExtra("port_key", server.getPort()));
			assertEquals(Activity.RESULT_OK, up.getResultCode());
			// server.files keys each received file by its name.
			assertArrayEquals(plain, (byte[]) server.files.get("report.txt"));
		}
	}
}
