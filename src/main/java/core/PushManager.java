/*
 * Holds process-wide smartpush settings in a single eagerly created instance: whether push is
 * registered, and the dialog screen class named in the manifest meta-data.
 */
package core;

import android.content.Context;

import listener.OnReceivePushListener;
import util.PushConfig;
import util.PushLog;
import util.PushSettings;

/**
 * smartpush SDK 설정: 푸시 사용 여부, 다이얼로그 화면 클래스(manifest meta-data "smartpush.dialog_view").
 */
public class PushManager {
	private static final PushManager instance = new PushManager();

	private Context context;
	private OnReceivePushListener receivePushListener;

	public static PushManager getInstance() {
		return instance;
	}

	public boolean isPushEnabled(Context context) {
		// Storing the application context here is what lets getDialogViewClass work, so that
		// method returns null until this has run.
		this.context = context.getApplicationContext();
		return new PushSettings(context).isRegistered();
	}

	public Class<?> getDialogViewClass() {
		if (context == null) {
			return null;
		}
		String name = PushConfig.getMetaData(context, "smartpush.dialog_view");
		if (name == null) {
			return null;
		}
		// A missing meta-data name and a class that cannot be loaded both give null; the load
		// failure is logged here.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			PushLog.log("PUSH_MANAGER", "dialog view not found: " + name);
			return null;
		}
	}

	public OnReceivePushListener getReceivePushListener() {
		return receivePushListener;
	}
}
