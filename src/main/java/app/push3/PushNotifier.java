/*
 * Turns a push payload map into either a started activity or a high-priority notification.
 * handlePush drops repeats by comparing requestTime with a static last value, stores the payload,
 * and hands it to dispatchPush. dispatchPush chooses between launching at once and posting a
 * notification, based on SDK level, overlay permission and whether WebViewActivity is in the
 * foreground. buildPushIntent turns the payload into an Intent according to its mode. As a side
 * effect it resets and fills the pushMsg, pushTitle, pushImageUrl and pushTimeout fields, so it
 * must run before showNotification reads them.
 */
package app.push3;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import kr.co.deotis.wiseportalweb.web.activity.WebViewActivity;

import res.ResourceIds;

import app.talrotix.web.CallState;
import app.talrotix.web.AppLog;
import app.talrotix.web.LogBuilder;
import app.talrotix.web.PermissionUtil;
import app.talrotix.web.TextFormatter;

import talrotix.TalroTixClient;

import app.ars.ApiUtil;
import app.ars.ConfigManager;

public class PushNotifier {

    /**
     * Created lazily by getInstance and bound to the context of the first call. Later calls return
     * this same object, whatever context they pass.
     */
    private static PushNotifier instance;
    /**
     * Static, so duplicate detection is shared across instances. -1 means no push has been
     * recorded yet.
     */
    private static long lastRequestTime = -1;

    private final Context context;

    /**
     * Set by handlePush on every call, including duplicates that are then dropped.
     * showNotification rebuilds its intent from this field rather than from a parameter.
     */
    private Map pushData;

    /**
     * These four fields are written only by buildPushIntent, and only the lightWEB branch gives
     * them values. In every other mode they stay null or -1.
     */
    private String pushMsg = null;
    private String pushTitle = null;
    private long pushTimeout = -1;
    private String pushImageUrl = null;

    public PushNotifier(Context context) {
        this.context = context;
    }

    private Intent buildViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns null for any mode other than lightWEB (compared ignoring case) or moveApp (compared
     * exactly). Also returns null whenever a branch rejects the payload, which makes callers post
     * or launch nothing.
     */
    private Intent buildPushIntent(Map data) {
        String mode = ApiUtil.asString(data.get("mode"));
        String requestTime = ApiUtil.asString(data.get("requestTime"));
        // Reset before parsing so that values from the previous push cannot carry over into this
        // one.
        pushMsg = null;
        pushTitle = null;
        pushImageUrl = null;
        pushTimeout = -1;

        if (mode.equalsIgnoreCase("lightWEB")) {
            String accessURL = ApiUtil.asString(data.get("accessURL"));
            String site = ApiUtil.asString(data.get("site"));
            String phoneNumber = ApiUtil.asString(data.get("phoneNumber"));
            String push_point = ApiUtil.asString(data.get("push_point"));
            String execute_type = ApiUtil.asString(data.get("execute_type"));
            String link_type = ApiUtil.asString(data.get("link_type"));
            String httpMethod = ApiUtil.asString(data.get("httpMethod"));
            pushMsg = ApiUtil.asString(data.get("msg"));
            pushTitle = ApiUtil.asString(data.get("title"));
            pushImageUrl = ApiUtil.asString(data.get("image_url"));

            try {
                // A missing or non-numeric value, such as "abc", is logged and leaves -1.
                // showNotification applies a timeout only when the value is above 0.
                pushTimeout = Long.parseLong(ApiUtil.asString(data.get("noti_timeout")));
            } catch (Exception e) {
                AppLog.logException(e);
                pushTimeout = -1;
            }

            // log
            AppLog.log(3, null, "push info--------------");
            // One log line built by nesting. The innermost call starts with "mode:…", and each
            // outer layer appends the next label and value, so the output reads mode, accessUrl,
            // site, requestTime and so on, in that order.
            AppLog.log(3, null, LogBuilder.logAndStart(3, null,
                    LogBuilder.logAndStart(3, null,
                            LogBuilder.logAndStart(3, null,
                                    LogBuilder.logAndStart(3, null,
                                            LogBuilder.logAndStart(3, null,
                                                    LogBuilder.logAndStart(3, null,
                                                            LogBuilder.logAndStart(3, null,
                                                                    LogBuilder.logAndStart(3, null,
                                                                            LogBuilder.logAndStart(3, null,
                                                                                    LogBuilder.logAndStart(3, null,
                                                                                            LogBuilder.logAndStart(3, null,
                                                                                                    LogBuilder.logAndStart(3, null,
                                                                                                            ("mode:"+mode),
                                                                                                            new Object[0],
                                                                                                            "accessUrl:")
                                                                                                            .append(accessURL)
                                                                                                            .toString(),
                                                                                                    new Object[0],
                                                                                                    "site:")
                                                                                                    .append(site)
                                                                                                    .toString(),
                                                                                            new Object[0],
                                                                                            "requestTime:")
                                                                                            .append(requestTime)
                                                                                            .toString(),
                                                                                    new Object[0],
                                                                                    "phoneNumber:")
                                                                                    .append(phoneNumber)
                                                                                    .toString(),
                                                                            new Object[0],
                                                                            "pushPoint:")
                                                                            .append(push_point)
                                                                            .toString(),
                                                                    new Object[0],
                                                                    "executeType:")
                                                                    .append(execute_type)
                                                                    .toString(),
                                                            new Object[0],
                                                            "linkType:")
                                                            .append(link_type)
                                                            .toString(),
                                                    new Object[0],
                                                    "httpMethod:")
                                                    .append(httpMethod)
                                                    .toString(),
                                            new Object[0],
                                            "pushMsg:")
                                            .append(pushMsg)
                                            .toString(),
                                    new Object[0],
                                    "pushTitle:")
                                    .append(pushTitle)
                                    .toString(),
                            new Object[0],
                            "pushTimeout:")
                            .append(pushTimeout)
                            .toString(),
                    new Object[0],
                    "pushImageUrl:")
                    .append(pushImageUrl)
                    .toString());
            AppLog.log(3, null, "-----------------------");
            String charset = "utf-8";
            try {
                // The path arrives URL-encoded. If decoding fails, the method returns null and
                // this push produces nothing.
                accessURL = URLDecoder.decode(accessURL, charset);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // The decoded path is appended to a base URL chosen by connection type. For example,
            // "page%3Fx%3D1" decodes to "page?x=1" and is added after the base.
            accessURL = ConfigManager.getInstance().getBaseUrl(context, TalroTixClient.getInstance().loadConnectionType(this.context)) + accessURL;
            AppLog.log(3, null, TextFormatter.format("accessUrl: ", accessURL));

            // execute_type "2" acts only while a call is in progress, and "11" acts regardless of
            // call state. Any other value, including an empty one, falls to the last branch, which
            // applies the same call check as "2".
            if ("2".equalsIgnoreCase(execute_type)) {
                if (!CallState.isCalling(context)) {
                    AppLog.log(3, null, "It is not calling");
                    return null;
                }
                // A link_type of "webview" (ignoring case) opens the in-app WebViewActivity. Any
                // other link_type hands the URL to whatever activity handles it.
                return link_type.equalsIgnoreCase("webview") ? buildWebViewIntent(accessURL, httpMethod, execute_type) : buildViewIntent(accessURL);
            } else if ("11".equalsIgnoreCase(execute_type)) {
                if (link_type.equalsIgnoreCase("webview")) {
                    return buildWebViewIntent(accessURL, httpMethod, execute_type);
                } else {
                    // open browser
                    return buildViewIntent(accessURL);

                }
            } else {
                if (CallState.isCalling(context)) {
                    if (link_type.equalsIgnoreCase("webview")) {
                        return buildWebViewIntent(accessURL, httpMethod, execute_type);
                    } else {
                        return buildViewIntent(accessURL);
                    }
                } else {
                    AppLog.log(3, null, "It is not calling");
                    return null;
                }
            }
        } else if(mode.equals("moveApp")) {
            // The moveApp branch fills none of the notification fields, so showNotification falls
            // back to its defaults for title and message.
            String deliveryURL = ApiUtil.asString(data.get("deliveryURL"));
            String site = ApiUtil.asString(data.get("site"));
            String phoneNumber = ApiUtil.asString(data.get("phoneNumber"));
            String push_point = ApiUtil.asString(data.get("push_point"));

            // log
            AppLog.log(3, null, "push info--------------");
            AppLog.log(3, null, LogBuilder.logAndStart(3, null,
                    LogBuilder.logAndStart(3, null,
                            LogBuilder.logAndStart(3, null,
                                    LogBuilder.logAndStart(3, null, ("mode:"+mode), new Object[0], "site:").append(site).toString(),
                                    new Object[0],
                                    "requestTime:")
                                    .append(requestTime)
                                    .toString(),
                            new Object[0],
                            "phoneNumber:")
                            .append(phoneNumber)
                            .toString(),
                    new Object[0],
                    "pushPoint:")
                    .append(push_point)
                    .toString());

            AppLog.log(3, null, "-----------------------");
            if(TextUtils.isEmpty(deliveryURL)) {
                AppLog.log(3, null, "deliveryURL is Empty");
                return null;
            }

            // deliveryURL is split on semicolons and the second piece becomes the target. For
            // example, "first;second" uses "second", while a value with no ";" yields one piece
            // and returns null.
            String[] parts = deliveryURL.split(";");
            if(parts.length < 2) {
                AppLog.log(3, null, "deliveryURL has not android value");
                return null;
            }

            if(parts.length >= 2) {
                deliveryURL = parts[1];
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The DEFAULT and BROWSABLE categories limit resolution to activities that accept
                // links opened this way.
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(deliveryURL));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                return intent;
            }

            return null;
        }

        return null;
    }

    /**
     * When WebViewActivity is already in the foreground, it is first told by broadcast to load the
     * new URL, and an intent is still returned. The method returns null only if something in here
     * throws.
     */
    private Intent buildWebViewIntent(String accessUrl, String httpMethod, String execute_type) {
        try {
            if (WebViewActivity.isForeground) {
                sendRefreshBroadcast(accessUrl);
            }

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("accessURL", accessUrl);
            intent.putExtra("httpMethod", httpMethod);
            intent.putExtra("execute_type", execute_type);
            return intent;
        } catch (Throwable th) {
            AppLog.logException(th);
            return null;
        }
    }

    public static PushNotifier getInstance(Context context) {
        // Lazy creation with no locking. Once the instance exists, the context argument is
        // ignored.
        if (instance == null) {
            instance = new PushNotifier(context);
        }
        return instance;
    }

    private void showNotification(Context context) {
        // Rebuilding the intent here also refreshes the push fields read further down. A null
        // intent means nothing is posted.
        Intent intent = buildPushIntent(pushData);
        if (intent == null) {
            AppLog.log(3, null, "intent is null");
            return;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so each new push
        // replaces the extras of the previous one. FLAG_IMMUTABLE stops other apps from changing
        // the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // manifest 에 등록된 메타 데이터 정보 읽어 오기
        String contextPkgName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            // If this lookup fails, appInfo stays null and the whole notification block below is
            // skipped, so nothing is shown.
            appInfo = packageManager.getApplicationInfo(contextPkgName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException pe) {
            pe.printStackTrace();
        }

        // set defalut values
        String pushTitle = context.getString(ResourceIds.defaultPushTitle);
        String pushMsg = context.getString(ResourceIds.defaultPushMsg);
        String channelName = context.getString(ResourceIds.defaultChannelName);
        String channelDesc = context.getString(ResourceIds.defaultChannelDesc);

        AppLog.log(3, null, LogBuilder.logAndStart(3, null,
                LogBuilder.logAndStart(3, null,
                        LogBuilder.logAndStart(3, null,
                                TextFormatter.format("default pushTitle:", pushTitle),
                                new Object[0],
                                "default pushMsg:")
                                .append(pushMsg)
                                .toString(),
                        new Object[0],
                        "default channelName:")
                        .append(channelName)
                        .toString(),
                new Object[0],
                "default channelDesc:")
                .append(channelDesc)
                .toString());

        // check app meta info
        if (appInfo != null) {
            Bundle metaData = appInfo.metaData;
            int icon = 0;
            if (metaData != null) {
                // Bundle.getInt returns 0 for a missing key, and each check below treats 0 as not
                // set, keeping the default.
                icon = metaData.getInt("kr.co.deotis.talrotix.notification_icon");
                int channelNameId = metaData.getInt("kr.co.deotis.talrotix.notification_channel_name");
                int channelDescId = metaData.getInt("kr.co.deotis.talrotix.notification_channel_desc");
                int titleResId = metaData.getInt("kr.co.deotis.talrotix.notification_title");
                int textResId = metaData.getInt("kr.co.deotis.talrotix.notification_text");

                // 추가 채널 이름 설정
                if (channelNameId != 0) {
                    channelName = context.getString(channelNameId);
                    AppLog.log(3, null, TextFormatter.format("find meta data channelNameId channelName: ", channelName));
                }

                // 추가 채널 설명 설정
                if (channelDescId != 0) {
                    channelDesc = context.getString(channelDescId);
                    AppLog.log(3, null, TextFormatter.format("find meta data channelDescId channelDesc: ", channelDesc));
                }

                // 메타데이터에 정의된 푸시 타이틀 리소스 ID가 있을 경우 사용
                if (titleResId != 0) {
                    pushTitle = context.getString(titleResId);
                    AppLog.log(3, null, TextFormatter.format("find meta data titleResId pushTitle: ", pushTitle));
                }

                // 메타데이터에 정의된 푸시 메시지 리소스 ID가 있을 경우 사용
                if (textResId != 0) {
                    pushMsg = context.getString(textResId);
                    AppLog.log(3, null, TextFormatter.format("find meta data textResId pushMsg: ", pushMsg));
                }
            }

            // 메타데이터에 아이콘이 없을 경우 앱 아이콘 사용
            if (icon == 0) {
                // Falls back to the application icon, because a small icon is needed for the
                // notification.
                icon = appInfo.icon;
            }

            // Create Notification channel
            NotificationChannel channel = new NotificationChannel("smart_ars2", channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDesc);
            channel.setShowBadge(false);

            // A non-empty title from the payload overrides both the resource default and the
            // meta-data title.
            if (!TextUtils.isEmpty(this.pushTitle)) {
                pushTitle = this.pushTitle;
                AppLog.log(3, null, "receive push title: " + this.pushTitle);
            }

            // For the message, the precedence is applied by writing the default into the field
            // when the payload gave none. From here on, this.pushMsg is the text shown.
            if (TextUtils.isEmpty(this.pushMsg)) {
                this.pushMsg = pushMsg;
                AppLog.log(3, null, "receive pushMsg empty pushMsg: " + this.pushMsg);
            } else {
                AppLog.log(3, null, "receive pushMsg : " + this.pushMsg);
            }

            try {
                // Both texts are treated as URL-encoded UTF-8. For example, "a+b%21" becomes "a
                // b!", so a literal plus sign in plain text turns into a space. On failure the
                // undecoded text is kept.
                this.pushMsg = URLDecoder.decode(this.pushMsg, "utf-8");
            } catch (Exception e) {
                AppLog.logException(e);
            }

            try {
                pushTitle = URLDecoder.decode(pushTitle, "utf-8");
            } catch (Exception e) {
                AppLog.logException(e);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.getId());
            builder.setSmallIcon(icon);
            // An empty title is left unset rather than shown as a blank line.
            if (!TextUtils.isEmpty(pushTitle)) {
                builder.setContentTitle(pushTitle);
            }
            builder.setContentText(this.pushMsg);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);

            // FullScreenIntent 권한 확인 및 설정
            boolean hasPermission = PermissionUtil.hasAllPermissions(this.context, new String[]{Manifest.permission.USE_FULL_SCREEN_INTENT});
            // The full-screen intent is attached only when the permission is held and the package
            // name does not contain "acme". The same PendingIntent is always set as the tap
            // action.
            if (hasPermission && !contextPkgName.contains("acme")) {
                builder.setFullScreenIntent(contentIntent, true);
            }
            builder.setContentIntent(contentIntent);
            // if setTimeout added
            if (pushTimeout > 0) {
                // setTimeoutAfter takes milliseconds, so a noti_timeout of 30000 dismisses the
                // notification after 30 seconds.
                builder.setTimeoutAfter(pushTimeout);
            }

            if (!TextUtils.isEmpty(pushImageUrl)) {
                // The image is downloaded on the calling thread before posting. Any failure is
                // logged and the notification is still shown, just without a large icon.
                InputStream inputStream = null;
                try {
                    URL url = new URL(pushImageUrl);
                    inputStream = url.openStream();
                    builder.setLargeIcon(BitmapFactory.decodeStream(inputStream));
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            // A fixed notification id means each new push replaces the one already shown rather
            // than adding another.
            notificationManager.notify(1082, builder.build());
        }
    }
    private void sendRefreshBroadcast(String url) {
        Intent intent = new Intent("ACTION_UPDATE_WEBVIEW");
        // setPackage limits delivery to receivers in this application.
        intent.setPackage(context.getPackageName());
        intent.putExtra("accessURL", url);
        context.sendBroadcast(intent);
        AppLog.log(3, null, "sendRefreshBroadcast: " + url);
    }

    private void dispatchPush(Map data) {

        // Above P, the intent is started directly only when overlay permission is granted or
        // WebViewActivity is in the foreground. Otherwise a notification is posted instead. P and
        // older always start directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // needs overlay permissions
            if (Settings.canDrawOverlays(context)) {
                AppLog.log(3, null, "isGrantOverlayPermission");
                launchIntent(data);
            } else {
                AppLog.log(3, null, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                AppLog.log(3, null, "isGrantOverlayPermission: false");
                if (!WebViewActivity.isForeground) {
                    // showNotification reads the pushData field, which handlePush set to this same
                    // map.
                    showNotification(context);
                } else {
                    launchIntent(data);
                }
            }
        } else {
            AppLog.log(3, null, "Build.VERSION.SDK_INT <=  Build.VERSION_CODES.P");
            launchIntent(data);
        }
    }

    /**
     * Intent가 있으면 그 Intent 현재 Context를 이용하여 시작한다.
     */
    private void launchIntent(Map data) {
        // The intent is built fresh here. An exception from startActivity, for example when no
        // activity handles the URL, is logged and the push is dropped.
        Intent intent = buildPushIntent(data);
        if (intent == null) {
            AppLog.log(3, null, "intent is null");
            return;
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Entry point for a received push. The map must not be null, since toString and get are called
     * on it.
     */
    public void handlePush(Map pushData) {
        AppLog.log(3, null, pushData.toString());
        // Stored before the duplicate check, so even a push that is then dropped replaces the data
        // showNotification would read.
        this.pushData = pushData;

        String requestTime = ApiUtil.asString(pushData.get("requestTime"));

        try {
            // Only the last requestTime is remembered. The sequence "1700", "1700" drops the
            // second push, but "1700", "1800", "1700" processes all three. A value that does not
            // parse skips the check entirely and leaves lastRequestTime unchanged.
            long requestTimeLong = Long.parseLong(requestTime);
            // 이미 처리한 푸시인지 체크
            if (lastRequestTime == requestTimeLong) {
                AppLog.log(3, null, "handlePush() already handled push:" + requestTimeLong);
                return;
            }

            lastRequestTime = requestTimeLong;
        } catch (Exception e) {
            // requestTime이 올바르지 않음
            e.printStackTrace();
        }

        // mode is only logged here. buildPushIntent reads it again from the map to choose its
        // branch.
        String mode = ApiUtil.asString(pushData.get("mode"));
        AppLog.log(3, null, TextFormatter.format("mode is ", mode));

        dispatchPush(pushData);
    }
}
