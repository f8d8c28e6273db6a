/*
 * Sends C2DM REGISTRATION and RECEIVE broadcasts to the app's own package and checks the results
 * against local portal and push servers. A registration posts the id with the member id and stores
 * it with alerts on. A received message becomes a notification when no app screen is showing. When
 * the main activity is the top task, it becomes an alert activity whose confirm button opens the
 * detail screen. setup() is the preference file the app and the test share. broadcast() idles the
 * looper so receivers finish before the assertions run.
 */
package com.mw.Android_KidsLove2;

import static com.nortevia.xecure.ui.TestStore.idle;
import static com.nortevia.xecure.ui.TestStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import stubs.servers.HoduPushServer;
import stubs.servers.PortalServer;
import stubs.servers.SpnsPushServer;

/** The legacy C2DM receiver, as the platform hands it its broadcasts, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences setup() {
		return app.getSharedPreferences("setup", Context.MODE_PRIVATE);
	}

	private void broadcast(Intent i) {
		// setPackage limits delivery to this app's receivers, and idle runs the main looper so
		// they execute now.
		app.sendBroadcast(i.setPackage(app.getPackageName()));
		idle();
	}

	@Test
	public void registrationPostsTheIdToThePushServerAndTurnsAlertsOn() throws Exception {
		PortalServer portal = PortalServer.start(); // makes and installs the stand-ins' TLS trust (LocalTls)
		try {
			SpnsPushServer spns = SpnsPushServer.attachTo(portal, HoduPushServer.attachTo(portal));
			// The member id must be stored before registering, because the server is expected to
			// receive it as userIdentifier.
			setup().edit().putString("id", "member1").commit();
			// The first broadcast carries an error. The assertions below still expect exactly one
			// device, c2dm-1, registered.
			broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "c2dm-1").putExtra("error", "SERVICE_NOT_AVAILABLE"));
			broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "c2dm-1"));
			// Posting to the server happens off the main thread, so the test waits for the id to
			// be saved.
			waitFor(() -> "c2dm-1".equals(setup().getString("registrationId", null)));
			assertEquals(Collections.singleton("c2dm-1"), spns.devices.keySet());
			assertEquals("member1", spns.devices.get("c2dm-1").get("userIdentifier"));
			assertEquals("true", setup().getString("alramCheck", null));
		} finally {
			portal.stop();
		}
	}

	@Test
	public void receivedMessageShowsInTheAppWithItsDetailOrAsANotification() throws Exception {
		PortalServer portal = PortalServer.start(); // makes and installs the stand-ins' TLS trust (LocalTls)
		try {
			SpnsPushServer spns = SpnsPushServer.attachTo(portal, HoduPushServer.attachTo(portal));
			// Preset as if the device were already registered with alerts on, so the messages are
			// handled without a registration step.
			setup().edit().putString("alramCheck", "true").putString("registrationId", "c2dm-1").commit();
			Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "알림장이 도착했습니다").putExtra("title", "아이사랑")
					.putExtra("detail", "오늘 소풍 준비물").putExtra("messageId", "m-7").putExtra("badge", "3").putExtra("vibration", "N").putExtra("option", "{\"url\":\"\"}");

			// the app has nothing on screen: a notification that opens the main screen with the message
			broadcast(message);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = shadowOf(nm).getNotification(3);
			assertEquals("알림장이 도착했습니다", n.tickerText);
			assertEquals(3, n.number);
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(Android_KidsLove2Activity.class.getName(), open.getComponent().getClassName());
			assertEquals("오늘 소풍 준비물", open.getStringExtra("detail"));
			// Receiving a message also sends a confirmation to the server carrying the stored
			// device token and the message id.
			waitFor(() -> spns.confirmations.size() == 1);
			assertEquals("c2dm-1", spns.confirmations.get(0).get("deviceToken"));
			assertEquals("m-7", spns.confirmations.get(0).get("messageId"));
			// a message with no badge and no option is shown as well
			broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "공지가 있습니다").putExtra("title", "아이사랑")
					.putExtra("detail", "운영 안내").putExtra("messageId", "m-8").putExtra("vibration", "N"));
			assertEquals("공지가 있습니다", shadowOf(nm).getNotification(1).tickerText);

			// the app is on screen: the alert, and its confirmation opens the detail
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(app, Android_KidsLove2Activity.class);
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
			broadcast(message);
			Intent shown = shadowOf(app).getNextStartedActivity();
			assertEquals(ShowAlertMsgActivity.class.getName(), shown.getComponent().getClassName());
			ShowAlertMsgActivity alert = Robolectric.buildActivity(ShowAlertMsgActivity.class, shown).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("알림장이 도착했습니다", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(alert.isFinishing());
			MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, shadowOf(alert).getNextStartedActivity()).setup().get();
			assertEquals("오늘 소풍 준비물", ((TextView) detail.findViewById(R.id.txt_detail_message_2)).getText().toString());
		} finally {
			portal.stop();
		}
	}
}
