/*
 * Static helpers for the app icon badge. setBadge broadcasts a badge-count update intent that
 * names this package and its launcher activity, which getLauncherActivity looks up. setBadgeAlarm
 * schedules a broadcast to the package's own receiver action at a given wall-clock time.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

public abstract class BadgeUtil {

    //런처 액티비티를 알아와서
    public static String getLauncherActivity(Context context) {
        // Queries every activity that handles MAIN with the LAUNCHER category and returns the
        // first whose package matches this one, ignoring case. If none matches it returns null,
        // and setBadge then sends a null class-name extra.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return info.activityInfo.name;
            }
        }
        return null;
    }

    //뱃지를 그림
    public static void setBadge(Context context, int count) {
        Log.d("TAG", "#####setBadge");

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        // The three extras carry the package, the launcher class and the count, which is passed
        // through unchanged.
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherActivity(context));
        intent.putExtra("badge_count", count);

        context.sendBroadcast(intent);
    }

    //시간을 정해서 리시버를 돌림
    public static void setBadgeAlarm(Context context, long timeMillis) {
        Log.d("TAG", "setBadgeAlarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fixed request code 100 with FLAG_CANCEL_CURRENT means each call cancels the previous
        // pending intent, so only the latest time stays scheduled. RTC alarms do not wake the
        // device.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100,
                new Intent("com.mw.Android_KidsLove2.receiver.ACTION_BADGE_ALARM").setPackage(context.getPackageName()).putExtra("alarmId", 100),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC, timeMillis, pendingIntent);
    }

}
