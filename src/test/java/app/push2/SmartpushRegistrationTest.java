/*
 * Drives the push manager and registrar against a local push server under Robolectric. setUp
 * writes the server's URL into the app's manifest metadata and fixes ANDROID_ID, so stored devices
 * can be checked by id. startAndReceiveId checks the REGISTER service intent, then hands the
 * manager a registration id. The listener's result codes arrive on another thread, so they go into
 * a blocking queue that each test polls with a 10 s timeout. tearDown closes the server.
 */
package app.push2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.daou.smartpush.pushservice.PushMessageService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import listener.PushListener;
import stubs.servers.SmartpushServer;
import util.PushSettings;

@RunWith(RobolectricTestRunner.class)
public class SmartpushRegistrationTest {
	private static final String ANDROID_ID = "a1b2c3d4e5f60718";

	private Application app;
	private SmartpushServer server;
	private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new SmartpushServer("kidslove2-smartpush");
		meta("smartpush.server_url", server.url());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void meta(String key, String value) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString(key, value);
	}

	/** The SDK's registration as its host drives it: start, the registration id arrives, the server stores it. */
	private PushManager startAndReceiveId(String registrationId) {
		// The instance initializer sets the inherited listener field before start runs, so no
		// result code can be missed.
		PushManager manager = new PushManager(app) {
			{
				listener = new PushListener() {
					@Override
					public void onResult(String code, Object data) {
						results.add(code);
					}
				};
			}
		};
		manager.start(app);
		// getNextStartedService removes the intent from Robolectric's queue, so each call sees the
		// next service started.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("kidslove2", register.getStringExtra("sender"));
		manager.handleRegistrationIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", registrationId));
		return manager;
	}

	@Test
	public void registersDeviceWithTheServer() throws Exception {
		PushManager manager = startAndReceiveId("REG-1");

		assertEquals("200", results.poll(10, TimeUnit.SECONDS));
		JSONObject device = server.devices().get("REG-1");
		assertEquals("kidslove2-smartpush", device.getString("appkey"));
		assertEquals("gcm", device.getString("pushType"));
		assertEquals(ANDROID_ID, device.getString("uniqueId"));
		assertTrue(new PushSettings(app).isRegistered());

		// The same id again is answered without asking the server.
		for (int i = 0; i < 50 && !"REG-1".equals(new PushSettings(app).getRegistrationId()); i++) {
			Thread.sleep(100);
		}
		server.setDown(true);
		manager.handleRegistrationIntent(new Intent().putExtra("registration_id", "REG-1"));
		assertEquals("200", results.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void serverErrorsReachTheListener() throws Exception {
		// With the server down the test expects code "00002". With an unknown app key it expects
		// "502". In both cases the device stays unregistered and nothing is stored.
		server.setDown(true);
		startAndReceiveId("REG-2");
		assertEquals("00002", results.poll(10, TimeUnit.SECONDS));
		assertFalse(new PushSettings(app).isRegistered());

		server.setDown(false);
		meta("smartpush.app_key", "unknown-app");
		startAndReceiveId("REG-3");
		assertEquals("502", results.poll(10, TimeUnit.SECONDS));
		assertFalse(new PushSettings(app).isRegistered());
		assertTrue(server.devices().isEmpty());
	}

	@Test
	public void hydroRegistrationStartsThePushService() throws Exception {
		new PushSettings(app).setPushType("hydro");
		new SmartpushRegistrar(app).register(null);

		Intent started = null;
		// The service is started from another thread, so this polls up to 100 × 100 ms = 10 s for
		// it.
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(100);
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(PushMessageService.class.getName(), started.getComponent().getClassName());
		assertEquals("hydro", server.devices().get(ANDROID_ID).getString("pushType"));
	}
}
