/*
 * Keeps a one-way "initialized" flag in private shared preferences, and builds the registration
 * listener from a new PushServiceManager on each call.
 */
package device;

import android.content.Context;

import app.push4.PushServiceManager;
import listener.PushListener;

/**
 * 단말 초기화 상태와 "hydro" 등록 결과를 받는 리스너 (결과에 따라 푸시 서비스를 시작/차단).
 */
public class SmartpushDevice {
	private static final String PREFS = "smartpush_device";

	private Context context;

	public SmartpushDevice(Context context) {
		this.context = context;
	}

	public boolean isInitialized() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("initialized", false);
	}

	public void initialize(Context context) {
		// Writes through the passed context and commits synchronously, so isInitialized returns
		// true right afterwards.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("initialized", true).commit();
	}

	public PushListener getRegistrationListener() {
		return new PushServiceManager(context).getCallback();
	}
}
