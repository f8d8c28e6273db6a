/*
 * Receives Firebase Cloud Messaging traffic and turns it into device registration and visible
 * notifications. onNewToken stores the fresh token in the preferences file named after the app,
 * then calls registerDevice, which reads that token back with the stored user, session and group
 * values and hands them to HoduPushClient, so the token must be written before registerDevice
 * runs. onMessageReceived routes each incoming message. Messages the ARS helper recognises go to
 * TalroTixClient and stop there. All others first get a delivery callback to the push server and
 * then a notification built by showNotification from the message's data payload.
 */
package com.mw.Android_KidsLove2.HoduPush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.security.DebugLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import app.setup.ars.ArsPermissionHelper;
import app.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

import talrotix.TalroTixClient;

public class HoduFirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Missing preference keys become empty strings, so an unset GROUP_ID still gives a one-element
     * group list holding "". The method throws if HoduPushClient rejects an empty push token, and
     * then nothing is sent.
     */
    public static void registerDevice(Context ctx, HoduPushClient.ResponseCallback callback) throws Exception {
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getResources().getString(R.string.app_name), MODE_PRIVATE);

        String user_id = pref.getString("USER_ID", "");
        pref.getBoolean("PUSH_ENABLE", true);
        String push_token = pref.getString("PUSH_TOKEN", "");
        String session_token = pref.getString("SESSION_TOKEN", "");
        String groupId = pref.getString("GROUP_ID", "");

        DebugLog.log("push token ===> " + push_token);

        // The server takes groups as a list, even though only the single stored group id is ever
        // put in it here.
        List<String> groups = new ArrayList<>();
        groups.add(groupId);

        // Registration is always sent as enabled with dev set to false. The callback fires
        // asynchronously once the server answers or the request fails.
        HoduPushClient.getInstance( ctx ).registerDevice(push_token, true, user_id, groups, false, session_token, callback);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // An exception from routing, from the callback post or from building the notification is
        // printed and the message is dropped instead of being propagated.
        try {
            // Smart ARS messages are handed over to the ARS client.
            if ( ArsPermissionHelper.getInstance().isTalroTixMessage(remoteMessage)) {
                Map<String, String> data = remoteMessage.getData();
                TalroTixClient.getInstance().sendData(this, data );
                return;
            }

            // push callback
            HoduPushClient.getInstance( getApplicationContext()).sendCallback( remoteMessage );

            // push
            showNotification( remoteMessage );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        try {
            // apply() updates the in-memory preferences at once, so the read inside registerDevice
            // already sees the new token even though the disk write happens later.
            getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().putString("PUSH_TOKEN", token).apply();
            registerDevice( getApplicationContext(), new HoduPushClient.ResponseCallback() {
                // Runs when the registration request completes: a failure is printed, and a
                // success is logged with the response's string form.
                public void onResult(Response response, Throwable failure) {
                    if ( failure != null ) {
                        failure.printStackTrace();
                        return;
                    }

                    Log.d( "호두푸시 토큰 등록", response.toString() );
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes its text only from the data payload keys title, body and linkurl; absent keys give
     * null text and a null link. The link is both saved to preferences and put in the launch
     * intent. Creating a channel that already exists does not reset settings the user has changed.
     */
    protected void showNotification( RemoteMessage push ){
        Map<String, String> data = push.getData();
        DebugLog.log("push data ===> " + data);

        String channelId = getBaseContext().getString(R.string.default_notification_channel_id);
        String title = data.get("title");
        String body = data.get("body");
        String linkurl = data.get("linkurl");

        // The millisecond clock cut down to an int gives each PendingIntent its own request code.
        // With FLAG_UPDATE_CURRENT, reusing a code for the same activity intent would overwrite
        // the extras of an earlier notification that is still shown.
        int requestID = (int) System.currentTimeMillis();

        // linkUrl 정보 저장.
        PrefsHelper.saveString(getApplicationContext(), "linkUrl", linkurl);

        Intent intent = new Intent(this, Android_KidsLove2Activity.class);
        intent.putExtra("push",2);
        intent.putExtra("linkUrl", linkurl );
        // SINGLE_TOP together with CLEAR_TOP brings a running main activity to the front and
        // delivers the intent to it instead of stacking a new copy.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP );

        PendingIntent intent_main = PendingIntent.getActivity(this, requestID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setSmallIcon(R.drawable.icon_noti)
                .setAutoCancel(true)
                .setContentIntent(intent_main);

        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        
        // The channel id doubles as its user-visible name, and high importance lets the
        // notification appear as a heads-up.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);		

        notificationManager.createNotificationChannel(notificationChannel);

        String tag = "1";
        // Every notification shares tag "1" but gets a random id, so a new push normally adds a
        // notification rather than replacing the previous one.
        notificationManager.notify(tag, (int) (Math.random() * Integer.MAX_VALUE), notificationBuilder.build());
    }
}
