/*
 * Wraps one private preferences file plus manifest lookups through PushConfig.getMetaData. The
 * meta-data getters re-read the manifest on each call and return null when a key is absent;
 * getNotiType is the one exception and has a default. Setters write through commit(), so they
 * block until the value is stored.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * smartpush 설정. 등록 상태는 SharedPreferences 에 저장하고, 앱이 정하는 값(app key, sender id,
 * 수신자, 표시 형식, 재접속 간격)은 manifest meta-data "smartpush.*" 에서 읽는다.
 */
public class PushSettings {
	private static final String PREFS = "smartpush_settings";

	private Context context;
	private SharedPreferences prefs;

	public PushSettings(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getNotiType() {
		String type = PushConfig.getMetaData(context, "smartpush.noti_type");
		// Without the meta-data key, the type falls back to "notification".
		return type != null ? type : "notification";
	}

	public String getSenderId() {
		return PushConfig.getMetaData(context, "smartpush.sender_id");
	}

	public boolean isRegistered() {
		// Reports false until setRegistered has stored a value.
		return prefs.getBoolean("registered", false);
	}

	public void setRegistered(boolean registered) {
		prefs.edit().putBoolean("registered", registered).commit();
	}

	public String getPushType() {
		// Gives "" rather than null when nothing has been stored; getRegistrationId behaves the
		// same way.
		return prefs.getString("pushType", "");
	}

	public void setPushType(String pushType) {
		prefs.edit().putString("pushType", pushType).commit();
	}

	public String getSmartKey() {
		// Returns exactly the app key, so both names read the same meta-data entry.
		return getAppKey();
	}

	public String getAppKey() {
		return PushConfig.getMetaData(context, "smartpush.app_key");
	}

	public String getRegistrationId() {
		return prefs.getString("registrationId", "");
	}

	public void setRegistrationId(String registrationId) {
		prefs.edit().putString("registrationId", registrationId).commit();
	}

	public String getChatRecipient() {
		return PushConfig.getMetaData(context, "smartpush.chat_recipient");
	}

	public String getAmInterval() {
		// Interval values come back as raw strings. Any number parsing, and handling of null, is
		// left to the caller.
		return PushConfig.getMetaData(context, "smartpush.am_interval");
	}

	public String getPmInterval() {
		return PushConfig.getMetaData(context, "smartpush.pm_interval");
	}

	public String getLongAmInterval() {
		return PushConfig.getMetaData(context, "smartpush.long_am_interval");
	}

	public String getLongPmInterval() {
		return PushConfig.getMetaData(context, "smartpush.long_pm_interval");
	}

	public String getOption() {
		return PushConfig.getMetaData(context, "smartpush.option");
	}

	/** 시작 시각(0-1)과 끝 시각(4-5), 예: "23000600". */
	public String getQuietTime() {
		return PushConfig.getMetaData(context, "smartpush.quiet_time");
	}

	public String getMaxRetryCount() {
		return PushConfig.getMetaData(context, "smartpush.max_retry");
	}
}
