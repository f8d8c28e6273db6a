/*
 * Handles legacy cloud-to-device messaging broadcasts. A registration intent stores the token in
 * the static deviceToken and, on success, posts device details to the push server on a worker
 * thread; a reply with status "000" stores the token and turns alerts on in the "setup"
 * preferences. A receive intent restores the token from those preferences if needed, reads the
 * message extras and, when alerts are on, either opens ShowAlertMsgActivity at once while the app
 * is in the foreground or posts a status bar notification that opens the main activity. Messages
 * carrying msg are then confirmed to the server on another thread. The context field is set at the
 * start of onReceive and is used by the notification and vibration helpers, so they only work
 * after that.
 */
package com.mw.Android_KidsLove2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class C2dm_BroadcastReceiver extends BroadcastReceiver {

	private final String logTag = "iSarang";
	/**
	 * Static so the token outlives a single receiver object; it starts from the main activity's
	 * registrationId when the class loads and is then replaced by registration intents or by the
	 * saved preference.
	 */
	private static String deviceToken = Android_KidsLove2Activity.registrationId;
	public static String badge;
	/**
	 * Overwritten from the "vibration" extra on each message, so it is null when the extra is
	 * missing; only "Y" makes the phone vibrate.
	 */
	private String vibrationFlag = "N";
	private String alertFlag = "N";

	private NotificationManager notificationManager;
	/**
	 * Assigned at the top of onReceive; launchPendingActivity, showNotification and vibrate all
	 * depend on it.
	 */
	private Context context;

	/**
	 * 등록 결과를 받아 등록 ID를 획득하고 서버에 보낸다. <br>
	 * 
	 */
	private void handleRegistration(final Context context, Intent intent) {
		// The token is read before the error check, so an intent that carries only an error sets
		// deviceToken to null.
		deviceToken = intent.getStringExtra("registration_id");
		Log.d("registration_id====>", deviceToken + "");

		if (intent.getStringExtra("error") != null) {
			Log.v(logTag, "Registration failed, should try again later :" + intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			// unregistration done, new messages from the authorized sender
			// will be rejected
			Log.v(logTag, ">>>>>unregistration done, new messages from the authorized sender will be rejected<<<<<");
		} else if (deviceToken != null) {
			// Send the registration ID to the server
			Log.d(logTag, "registration_id complete!!");
			// The upload does network I/O, so it has to run off the main thread.
			new Thread(new Runnable() { // 네트워크는 메인 스레드 밖에서
				public void run() {
					sendRegistration(context);
				}
			}).start();
		}
	}

	/**
	 * Wraps the intent in a PendingIntent and sends it right away, starting the activity from the
	 * receiver; NEW_TASK is needed because the context here is not an activity.
	 */
	private void launchPendingActivity(Intent i, String title, String msg, String Badge) {

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(logTag, e.toString());
		}
	}

	/**
	 * status bar에 노티피케이션 표시
	 * 
	 * @param i
	 * @param title
	 * @param message
	 * @param Badge
	 */
	private void showNotification(Intent i, String title, String message, String Badge) {
		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.d(logTag, "****************************************" + Badge + ":" + vibrationFlag);

		// get number of messages as int
		if (Badge != null) {
			try {
				// The badge becomes the notification's count; a value that is not a number is
				// logged and the count is left unchanged.
				notification.number = Integer.parseInt(Badge);
			} catch (NumberFormatException nfe) {
				Log.e(logTag, nfe.toString());
			}
		}

		notification.defaults = Notification.DEFAULT_SOUND;

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;
		// The badge also serves as the notification id, so a later message with the same badge
		// replaces the earlier one; for example "3" gives id 3, while a missing or non-numeric
		// badge falls back to id 1.
		if (Badge != null) {
			try {
				notificationManager.notify(Integer.parseInt(Badge), notification);
			} catch (NumberFormatException nfe) {
				notificationManager.notify(1, notification);
				Log.e(logTag, nfe.toString());
			}
		} else {
			notificationManager.notify(1, notification);
		}

		PushWakeLock.acquire(context);

		// Putting the literal first makes a null flag read as no vibration.
		if ("Y".equals(vibrationFlag)) {
			vibrate();
		}
	}

	/**
	 * 메시지 수신 확인을 서버에 보낸다.<br>
	 * 
	 * @param messageId
	 */
	public void sendConfirmation(final String messageId) {

		// Posts messageId and deviceToken as a form body with the auth header; the reply is only
		// logged, and any IOException is logged and swallowed.
		try {

			StringBuffer sb = new StringBuffer();
			sb.append("messageId=" + messageId);
			sb.append("&deviceToken=" + deviceToken);

			Log.d(logTag, "## confirm send data : " + sb);

			byte[] data = sb.toString().getBytes("UTF8");
			URL url = new URL("https://push.childcare.go.kr/mdn");

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// The inner finally disconnects the connection even when a write or read fails.
			try {
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Spns-Authorization", "auth=YOUR_SPNS_AUTH_TOKEN");

			OutputStream os = con.getOutputStream();
			os.write(data);
			os.flush();
			os.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line = "";
			StringBuffer buffer = new StringBuffer();
			while ((line = in.readLine()) != null) {
				Log.e("Confirm Return Value", line);
				buffer.append(line);
			}
			in.close();
			} finally {
				con.disconnect();
			}

		} catch (IOException e) {
			Log.e(logTag, e.toString());
		}

	}

	/**
	 * 단말 등록 정보를 서버에 보낸다.<br>
	 * 
	 * @param context
	 */
	public void sendRegistration(Context context) {

		// Builds the body from the saved "id", the token, the serial number, the OS release, a
		// fixed app version and the phone number; string concatenation writes null values as the
		// text "null".
		try {

			String phoneNumber = Android_KidsLove2Activity.phoneNumber;
			SharedPreferences sp = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
			String id = sp.getString("id", null);

			StringBuffer sb = new StringBuffer();
			sb.append("userIdentifier=" + id);
			sb.append("&deviceToken=" + deviceToken);
			sb.append("&sn=" + Android_KidsLove2Activity.serialNumber);
			sb.append("&osVer=" + Build.VERSION.RELEASE);
			sb.append("&applicationVer=" + "1.1.0");
			sb.append("&phoneNumber=" + phoneNumber);

			Log.d(logTag, "## reg send data : " + sb);

			byte[] data = sb.toString().getBytes("UTF8");
			URL url = new URL("https://push.childcare.go.kr/device/regist/android");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Spns-Authorization", "auth=YOUR_SPNS_AUTH_TOKEN");

			OutputStream os = con.getOutputStream();
			os.write(data);
			os.flush();
			os.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line = "";
			StringBuffer buffer = new StringBuffer();
			while ((line = in.readLine()) != null) {
				Log.e("Reg Return Value", line);
				buffer.append(line);
			}
			in.close();
			Log.d(logTag, "###### reg :" + buffer);

			// The reply must be JSON; status "000" counts as success.
			JSONObject response = new JSONObject(buffer.toString().trim());

			// On success, "alramCheck" and "registrationId" are saved here; onReceive later reads
			// both to decide whether to show alerts and to restore the token.
			if ("000".equals(response.getString("status"))) {

				sp = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("alramCheck", "true");
				ed.putString("registrationId", deviceToken);
				ed.commit();

			} else {
				// getString throws JSONException when the key is missing; that exception is caught
				// and logged below.
				Log.e(logTag, response.getString("errorMessage"));
			}

			Log.d("### status", response.getString("status"));

		} catch (IOException e) {
			Log.e(logTag, e.toString());
		} catch (JSONException e) {
			Log.e(logTag, e.toString());
		}

	}

	protected void vibrate() {
		Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibe.vibrate(70);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			this.handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			Log.d(logTag, "############# message receive");

			// The static token is empty again after the process restarts, so the value saved by a
			// successful registration is used instead.
			if (deviceToken == null) {

				SharedPreferences sp = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
				deviceToken = sp.getString("registrationId", null);

			}

			String msg = intent.getExtras().getString("msg"); // push msg
			String title = intent.getExtras().getString("title"); // push title
			String option = intent.getExtras().getString("option");

			try {
				// A missing option becomes "{}", and then json.get("url") throws JSONException
				// because the key is absent, which is only logged.
				JSONObject json = new JSONObject(option != null ? option : "{}");
				Log.d(logTag, "C2dm onReceive : " + json.get("url"));

			} catch (JSONException e) {
				Log.e(logTag, e.toString());
			}

			try {
				badge = intent.getExtras().getString("badge"); // badge
			} catch (NumberFormatException e) {
				System.out.println("Badge : " + badge);
			}

			String sound = intent.getExtras().getString("sound"); // sound
			String detail = intent.getExtras().getString("detail"); // detail
			String messageId = intent.getExtras().getString("messageId"); // messageId
			alertFlag = intent.getExtras().getString("alert"); // alert
			vibrationFlag = intent.getExtras().getString("vibration"); // vibration
			Log.d(logTag, "#### c2dm message : " + msg +
					"/" + title +
					"/" + badge +
					"/" + sound +
					"/" + detail +
					"/" + alertFlag +
					"/" + vibrationFlag
			);

			Intent newIntent;

			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> task_info = activityManager.getRunningTasks(1);
			// Package name of the top activity in the most recent task, or an empty string when no
			// task is returned.
			String activityName = task_info.isEmpty() ? "" : task_info.get(0).topActivity.getPackageName();
			// getRunningTasks also returns the app's own task while it is in the background, so
			// the app counts as on screen only while its process is in the foreground.
			ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(myProcess);
			if (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				activityName = "";
			}

			SharedPreferences sp = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
			// The flag is stored as a string; parseBoolean is true only for "true" in any case, so
			// before a successful registration no pop-up or notification is shown.
			Boolean pushCheck = Boolean.parseBoolean(sp.getString("alramCheck", "false"));

			if (pushCheck == true) {

				// In the foreground the message opens as a pop-up; otherwise a notification is
				// posted whose tap opens the main activity with messageId, token and detail as
				// extras under the keys spelled here.
				if (activityName.equals("com.mw.Android_KidsLove2")) {

					newIntent = new Intent(context, ShowAlertMsgActivity.class);
					newIntent.putExtra("msg", msg);
					newIntent.putExtra("detailMessage", detail);
					launchPendingActivity(newIntent, title, msg, badge);

				} else {

					newIntent = new Intent(context, Android_KidsLove2Activity.class);
					newIntent.putExtra("messageId", messageId);
					newIntent.putExtra("registraionId", deviceToken);
					newIntent.putExtra("detail", detail);
					showNotification(newIntent, title, msg, badge);

				}
			}

			// The confirmation is sent for any message with msg, whether or not alerts are on, and
			// runs on a worker thread because it does network I/O.
			if (msg != null) {

				new Thread(new Runnable() {
					public void run() {
						sendConfirmation(messageId);
					}
				}).start();

			}

		}
	}
}
