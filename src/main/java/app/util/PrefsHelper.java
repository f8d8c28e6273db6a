/*
 * Reads and writes string values in one private SharedPreferences file named by AUTO_LOGIN_INFO.
 * The public getString and saveString go through private helpers, and every one of them opens that
 * same file through getPrefs.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsHelper {

    /**
     * Name of the preferences file that every helper here uses.
     */
    private static final String AUTO_LOGIN_INFO = "com.mw.Android_KidsLove2.preferences";

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // public
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getString(Context context, String key) {
        // Returns null when the key is absent.
        return getStringOrNull(context, key);
    }

    public static boolean saveString(Context context, String key, String value) {
        return putString(context, key, value);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // implementation
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    private static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(AUTO_LOGIN_INFO, Context.MODE_PRIVATE);
    }

    private static String getStringOrNull(Context context, String key) {
        return getStringWithDefault(context, key, null);
    }

    private static String getStringWithDefault(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    private static boolean putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        // commit writes synchronously and returns false if the write fails; a null value removes
        // the key.
        return editor.commit();
    }

}
