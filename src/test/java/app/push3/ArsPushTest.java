/*
 * Feeds ARS data pushes to TalroTixClient.sendData under Robolectric and checks what the app does
 * with them. When the app may not draw over other apps, a notification that opens the web page is
 * posted. When it may, execute_type "2" starts the page directly, but only while a call is
 * off-hook. A requestTime that has been seen before is ignored. setUp resets process-wide state
 * before each test, and push builds the payload with URL-encoded text fields.
 */
package app.push3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.talrotix.web.PrefsHelper;
import kr.co.deotis.wiseportalweb.web.activity.WebViewActivity;
import talrotix.TalroTixClient;

/** An ARS data push handed on by TalroTixClient.sendData, as HoduFirebaseMessagingService hands it. */
@RunWith(RobolectricTestRunner.class)
public class ArsPushTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PushNotifier keeps its first context for the process; each test has a new Application
        Field instance = PushNotifier.class.getDeclaredField("instance");
        // The field is private, so reflection must make it accessible before it can be cleared to
        // null.
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Both the ARS switch and the static foreground flag are set again per test, so no earlier
        // test can leave them changed.
        PrefsHelper.getInstance().putBoolean(app, "SMART_ARS_IS_ON", true);
        WebViewActivity.isForeground = false;
    }

    /**
     * requestTime is what a repeat is recognised by, and executeType chooses when the page opens.
     * The title, message and path are URL-encoded here and expected back decoded.
     */
    private static Map<String, String> push(String requestTime, String executeType) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("mode", "lightWEB");
        data.put("requestTime", requestTime);
        data.put("accessURL", URLEncoder.encode("/ars/menu.do?site=KIDS&step=1", "UTF-8"));
        data.put("execute_type", executeType);
        data.put("link_type", "webview");
        data.put("httpMethod", "GET");
        data.put("title", URLEncoder.encode("어린이집 ARS 안내", "UTF-8"));
        data.put("msg", URLEncoder.encode("메뉴를 선택하세요", "UTF-8"));
        return data;
    }

    @Test
    public void pushShowsNotificationOncePerRequestTime() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        TalroTixClient.getInstance().sendData(app, push("1734500000001", "11"));

        assertEquals(1, notifications.size());
        // The test expects the notification under id 1082 on channel "smart_ars2".
        Notification notification = notifications.getNotification(1082);
        assertEquals("어린이집 ARS 안내", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("메뉴를 선택하세요", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("smart_ars2", notification.getChannelId());
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://127.0.0.1:19443/ars/menu.do?site=KIDS&step=1", page.getStringExtra("accessURL"));

        // the same push again (same requestTime) is ignored
        manager.cancelAll();
        TalroTixClient.getInstance().sendData(app, push("1734500000001", "11"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushOpensPageWhenAllowedToDrawOverOtherApps() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // execute_type 2 opens only during a call
        TalroTixClient.getInstance().sendData(app, push("1734500000002", "2"));
        // The call state is not off-hook yet, so no activity may start.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // A new requestTime is used so that this push is not dropped as a repeat of the previous
        // one.
        TalroTixClient.getInstance().sendData(app, push("1734500000003", "2"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://127.0.0.1:19443/ars/menu.do?site=KIDS&step=1", started.getStringExtra("accessURL"));
        assertEquals("GET", started.getStringExtra("httpMethod"));
    }
}
