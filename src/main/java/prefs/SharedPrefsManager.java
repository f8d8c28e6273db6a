/*
 * Stores one boolean flag in a private preferences file. The single eagerly built instance holds
 * no state, so every call reopens the preferences through the Context it is given.
 */
package prefs;

import android.content.Context;

/**
 * 푸시 서비스 차단 여부 (서버가 502 로 막은 경우).
 */
public class SharedPrefsManager {
	private static final String PREFS = "smartpush_service";
	private static final SharedPrefsManager instance = new SharedPrefsManager();

	public static SharedPrefsManager getInstance() {
		return instance;
	}

	public void setServiceBlocked(boolean blocked, Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean("serviceBlocked", blocked).commit();
	}

	public boolean isServiceBlocked(Context context) {
		// Reports false until setServiceBlocked has stored a value.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getBoolean("serviceBlocked", false);
	}
}
