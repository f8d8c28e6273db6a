/*
 * Shows a push message as a notification. Tapping it opens the app's launch activity with all the
 * push extras copied over. The title falls back to the app label. The msgTag extra sets both the
 * PendingIntent request code and the notification ID.
 */
package core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * 푸시 메시지를 알림으로 보여 준다. 알림을 누르면 앱의 시작 화면이 푸시 extras 와 함께 열린다.
 */
public class NotificationHandler {
	private static final String CHANNEL_ID = "smartpush";

	private Context context;

	public NotificationHandler(Context context) {
		this.context = context;
	}

	public void showNotification(Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on. Creating a channel again with an
		// existing ID does not reset the user's settings for it.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
		}

		// If the app has no launcher activity, an intent limited to the app's package is used
		// instead.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (open == null) {
			open = new Intent().setPackage(context.getPackageName());
		}
		if (intent.getExtras() != null) {
			open.putExtras(intent.getExtras());
		}
		String msgTag = intent.getStringExtra("msgTag");
		// A repeated msgTag reuses the same ID, so its notification replaces the earlier one and
		// FLAG_UPDATE_CURRENT refreshes the extras. Every message without a msgTag shares ID 0.
		int id = msgTag != null ? msgTag.hashCode() : 0;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String title = intent.getStringExtra("title");
		if (title == null) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		String msg = intent.getStringExtra("msg");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(msg)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		manager.notify(id, builder.build());
	}
}
