/*
 * On any broadcast, refreshes the app icon badge at most once per day and keeps an alarm set for
 * the next refresh. The due time is kept in default shared preferences under badgeReserveTime.
 * When it is absent or past, a background task fetches the count and sets the badge, and the time
 * moves one day ahead.
 */
package com.mw.Android_KidsLove2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import app.security.ServerClient;

import app.util.BadgeUtil;

import org.json.JSONObject;

public class BadgeReceiver extends BroadcastReceiver {

    private final String tag = getClass().getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d(tag, intent.getAction());

        //요청 시간 비교
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long badgeReserveTime = sharedPref.getLong("badgeReserveTime", 0);
        if (badgeReserveTime == 0 || badgeReserveTime <= System.currentTimeMillis()) {
            // 1000*60*60*24 is 86,400,000 ms, one day, which fits in an int.
            badgeReserveTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24); // 24시간 마다 1회 호출

            new AsyncTask<Void, Void, Void>() {
                int badgeCount = 0;

                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        JSONObject jObj = ServerClient.getInstance().requestCountCheck();
                        // Only status "000" updates the badge; any other status or an exception
                        // leaves it unchanged.
                        if ("000".equals(jObj.getString("status"))) {
                            badgeCount = jObj.getInt("cnt");
                            BadgeUtil.setBadge(context, badgeCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                protected void onBadgeLoaded(Void result) {
                }

                @Override
                protected void onPostExecute(Void result) {
                    onBadgeLoaded(result);
                }
            }.execute();
        }
        Log.d("TAG", "####" + badgeReserveTime);
        // The time is written back even when it is not due, so the alarm is re-armed for the
        // unchanged time. The stored value is never zero here, so the check below always passes.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("badgeReserveTime", badgeReserveTime);
        editor.commit();

        if (sharedPref.getLong("badgeReserveTime", 0) != 0) {
            BadgeUtil.setBadgeAlarm(context, badgeReserveTime);
        }

    }


}
