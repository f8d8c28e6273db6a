/*
 * Single shared accessor over one private SharedPreferences file; reads fall back to an empty
 * string, false or the given default.
 */
package app.talrotix.web;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ARS 서비스 상태 저장소 (talrotix_preference).
 */
public final class PrefsHelper {
    private static final PrefsHelper instance = new PrefsHelper();

    public static PrefsHelper getInstance() {
        return instance;
    }

    /**
     * The file is looked up on every call, so any Context of the app works and nothing is cached
     * here.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("talrotix_preference", Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public void putString(Context context, String key, String value) {
        // commit writes synchronously and blocks the caller until the value is stored.
        prefs(context).edit().putString(key, value).commit();
    }

    public void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
