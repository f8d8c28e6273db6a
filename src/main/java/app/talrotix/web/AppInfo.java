/*
 * Reads the installed app's version name from the package manager, falling back to an empty
 * string.
 */
package app.talrotix.web;

import android.content.Context;

public abstract class AppInfo {

    /**
     * 앱의 versionName. 없거나 읽을 수 없으면 "".
     */
    public static String getVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            // Logged at WARN, and only when AppLog is enabled.
            AppLog.logException(e);
            return "";
        }
    }
}
