/*
 * Robolectric tests run PushMessageService against a local XMPP server (LocalProsody) and a
 * SmartpushServer, and configure the service only through application meta-data. setUp fixes
 * ANDROID_ID, points the meta-data at the servers, marks the device registered and empties the
 * static GcmConfirmQueue. Each test then starts the service, waits for the device's login message
 * at the sender account, and sends pushes from that account. Real sockets and threads are
 * involved, so the tests poll with sleeps and timeouts, and tearDown destroys the service before
 * it closes the sender, the XMPP server and the HTTP server.
 */
package push.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.daou.smartpush.pushservice.GcmConfirmService;
import com.daou.smartpush.pushservice.PushMessageService;
import com.daou.smartpush.view.DialogView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.push4.GcmConfirmQueue;
import app.push4.PushServiceManager;
import listener.PushListener;
import prefs.SharedPrefsManager;
import stubs.servers.LocalProsody;
import stubs.servers.SmartpushServer;
import util.PushConfig;
import util.PushSettings;

@RunWith(RobolectricTestRunner.class)
public class XmppPushTest {
	/**
	 * DEVICE is this value lowercased with the colons removed, and startProsody registers that
	 * user with a password derived from the uppercase form without colons.
	 */
	private static final String ANDROID_ID = "0A:1B:2C:3D:4E:5F";
	private static final String DEVICE = "0a1b2c3d4e5f@" + LocalProsody.DOMAIN;

	private Application app;
	private LocalProsody prosody;
	private SmartpushServer server;
	private ServiceController<PushMessageService> service;
	private XMPPConnection sender;
	/**
	 * Filled by the sender's listener thread and drained by the test thread with a timeout, which
	 * is why a blocking queue is used.
	 */
	private final BlockingQueue<String> senderInbox = new LinkedBlockingQueue<>();

	/** The page a test registers as the SDK's dialog view. */
	public static class TestDialog extends DialogView {
		/**
		 * Set by onPushMessage when the activity is created from the started intent; the dialog
		 * test then reads both fields.
		 */
		String category;
		HashMap data;

		@Override
		public void onPushMessage(String category, HashMap data) {
			this.category = category;
			this.data = data;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		server = new SmartpushServer("kidslove2-smartpush");
		meta("smartpush.server_url", server.url());
		meta("smartpush.chat_recipient", "sender@" + LocalProsody.DOMAIN);
		for (String interval : new String[] {"am_interval", "pm_interval", "long_am_interval", "long_pm_interval"}) {
			meta("smartpush." + interval, "1");
		}
		new PushSettings(app).setRegistered(true);
		while (GcmConfirmQueue.dequeue() != null) {
			// the queue is static: confirmations left by an earlier test
		}
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
			// The pause gives the service's connection threads time to end before the servers they
			// talk to are closed below.
			Thread.sleep(1500);
		}
		if (sender != null) {
			sender.disconnect();
		}
		if (prosody != null) {
			prosody.close();
		}
		server.close();
	}

	private void meta(String key, String value) {
		// Writes straight into the package's meta-data bundle, so a value must be set before the
		// service that reads it is built.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString(key, value);
	}

	private void startProsody() throws Exception {
		prosody = new LocalProsody();
		prosody.register("0a1b2c3d4e5f", PushConfig.createPassword("0A1B2C3D4E5F"));
		prosody.register("sender", "sender-pw");
		// The server's port is known only after LocalProsody binds, so it is written into
		// meta-data here, before any service starts.
		meta("smartpush.xmpp_port", String.valueOf(prosody.port));
	}

	private void connectSender() throws Exception {
		sender = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", prosody.port, LocalProsody.DOMAIN));
		// Only chat messages reach the inbox, and their bodies are JSON strings.
		sender.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				senderInbox.add(((Message) packet).getBody());
			}
		}, new MessageTypeFilter(Message.Type.chat));
		sender.connect();
		sender.login("sender", "sender-pw");
	}

	/** The device logged in: its connection sends {"deviceId": ...} to the chat recipient. */
	private void awaitDeviceLogin() throws Exception {
		// Every login by the device sends one such message, so a test that expects a fresh login
		// calls this again.
		String hello = senderInbox.poll(20, TimeUnit.SECONDS);
		assertNotNull("device did not log in", hello);
		assertEquals(ANDROID_ID, new JSONObject(hello).getString("deviceId"));
	}

	private void push(String msgTag, String text) throws Exception {
		// msg is URL-encoded, so "&" and non-ASCII text have to survive decoding, and the
		// notification test checks the decoded text; confirmUse "y" leads to the confirmation that
		// the first test checks.
		JSONObject body = new JSONObject().put("msg", URLEncoder.encode(text, "UTF-8")).put("msgTag", msgTag)
				.put("confirmUse", "y").put("type", "normal_push");
		Message message = new Message(DEVICE, Message.Type.chat);
		message.setBody(body.toString());
		sender.sendPacket(message);
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, because the message arrives on another thread.
	 */
	private Notification awaitNotification() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 100; i++) {
			List<Notification> all = shadowOf(manager).getAllNotifications();
			if (!all.isEmpty()) {
				return all.get(0);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no notification");
	}

	@Test
	public void pushOverXmppIsConfirmedAndNotified() throws Exception {
		startProsody();
		connectSender();
		service = Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);
		awaitDeviceLogin();

		push("tag-1", "오늘 알림장이 등록되었습니다 & more");
		Notification notification = awaitNotification();
		assertEquals("오늘 알림장이 등록되었습니다 & more", notification.extras.getString(Notification.EXTRA_TEXT));

		// Robolectric records the confirmation intent without running it, so the test builds
		// GcmConfirmService from that intent and then polls the server for up to about 10 s.
		Intent confirm = shadowOf(app).getNextStartedService();
		assertEquals(GcmConfirmService.class.getName(), confirm.getComponent().getClassName());
		Robolectric.buildService(GcmConfirmService.class, confirm).create().startCommand(0, 1);
		for (int i = 0; i < 100 && server.confirms().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("tag-1", server.confirms().get(0).getString("msgTag"));
		assertEquals(ANDROID_ID, server.confirms().get(0).getString("deviceId"));
	}

	@Test
	public void dialogTypeStartsTheRegisteredDialogView() throws Exception {
		// With noti_type "dialog" and a dialog_view class name, a push starts that DialogView
		// activity instead of posting a notification.
		meta("smartpush.noti_type", "dialog");
		meta("smartpush.dialog_view", TestDialog.class.getName());
		startProsody();
		connectSender();
		service = Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);
		awaitDeviceLogin();

		push("tag-2", "하원 시간 변경");
		Intent shown = null;
		for (int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(100);
			shown = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(TestDialog.class.getName(), shown.getComponent().getClassName());
		// create() hands the intent to the dialog, which passes the category and the decoded data
		// to onPushMessage.
		TestDialog dialog = Robolectric.buildActivity(TestDialog.class, shown).create().get();
		assertEquals("normal_push", dialog.category);
		assertEquals("하원 시간 변경", dialog.data.get("msg"));
	}

	@Test
	public void reconnectsAfterTheConnectionDrops() throws Exception {
		startProsody();
		connectSender();
		service = Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);
		awaitDeviceLogin();

		// A network change closes the connection and logs in again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the connectivity receiver, which drops the connection and starts the second
		// login awaited below.
		shadowOf(Looper.getMainLooper()).idle();
		awaitDeviceLogin();

		// Restarting the XMPP server drops the device's connection and the sender's as well, so
		// the sender must reconnect to see the device log in again.
		sender.disconnect();
		prosody.stop();
		prosody.start();
		connectSender();
		awaitDeviceLogin();

		push("tag-3", "reconnected");
		assertEquals("reconnected", awaitNotification().extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * Binds an ephemeral loopback port and closes it at once, so connections to that port are
	 * refused.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void stopsAfterTheRetryLimit() throws Exception {
		// With the port refused and max_retry set to 2, every attempt fails; the loop below waits
		// up to 15 s for the service to stop itself.
		meta("smartpush.xmpp_port", String.valueOf(closedPort()));
		meta("smartpush.max_retry", "2");
		service = Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);

		for (int i = 0; i < 150 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(100);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void blockedResultStopsTheRunningService() throws Exception {
		meta("smartpush.xmpp_port", String.valueOf(closedPort()));
		PushListener callback = new PushServiceManager(app).getCallback();
		// Result "200" makes the callback start PushMessageService; the test builds the service
		// from that started intent.
		callback.onResult("200", null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(PushMessageService.class.getName(), start.getComponent().getClassName());
		service = Robolectric.buildService(PushMessageService.class, start).create().startCommand(0, 1);

		// Result "502" must stop the running service, record it as blocked in SharedPrefsManager
		// and queue no further start.
		callback.onResult("502", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(SharedPrefsManager.getInstance().isServiceBlocked(app));
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
