/*
 * Drives the main activity through each of its jobs under Robolectric: tab switching and URL
 * routing, root and permission refusal, the version check, ID login, the settings and account
 * pages, push notifications, the badge alarm, QR scans, location, favourites, downloads and the
 * file chooser, and the popup page. Each test opens the app with launch(), acts either through the
 * page's JavaScript bridge or by calling the WebView's clients directly, and then waits with
 * AppStart.runFor for background work. The portal and push servers on the Launch, l.portal and
 * l.hodu, record the requests so the tests can check them. Static fields of
 * Android_KidsLove2Activity such as mainWebView, isLoggedIn and uiHandler are read and set
 * directly. The helper open() leaves the started intent queued, and login() then consumes it.
 */
package com.mw.Android_KidsLove2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import stubs.shadows.ShadowFileChooserParams;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebChromeClient;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import android.view.View;
import android.widget.ListView;
import app.security.LocalDbHelper;
import app.util.ZzimDao;
import model.ZzimItem;
import android.location.Location;
import android.location.LocationManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.mw.Android_KidsLove2.qr.QRCodeReaderActivity;
import java.util.Arrays;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import android.app.AlarmManager;
import android.preference.PreferenceManager;
import org.robolectric.shadows.ShadowAlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.google.firebase.messaging.RemoteMessage;
import com.mw.Android_KidsLove2.HoduPush.HoduFirebaseMessagingService;
import java.lang.reflect.Field;
import app.push3.PushNotifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import android.widget.EditText;
import android.widget.TextView;

import com.mw.Android_KidsLove2.custom.WebViewInterface;
import stubs.servers.PortalServer;

import com.mw.Android_KidsLove2.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

/** The main activity's jobs, from the launcher and the page's bridge, with the portal stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /** The start; the start's permission request counts as answered (the test answered it directly). */
    static AppStart.Launch launch() throws Exception {
        // Activity.requestPermissions drops a new request while this framework flag is set, and
        // the test never answers the startup request. Clearing the flag lets later camera and
        // location requests reach the shadow, where answer() can read them.
        AppStart.Launch l = AppStart.launch();
        ReflectionHelpers.setField(l.activity, "mHasCurrentPermissionsRequest", false);
        return l;
    }

    /**
     * Returns the most recently shown dialog, or null when none has been shown yet; several tests
     * use the null result as a wait condition.
     */
    static Dialog lastDialog() {
        List<Dialog> shown = AppStart.shownDialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /**
     * Joins every visible text of the dialog with "|", so that a contains() check matches whether
     * the phrase sits in the title, the message or a button.
     */
    static String text(Dialog d) {
        return String.join("|", AppStart.visibleTexts(d.getWindow().getDecorView()));
    }

    /**
     * -1 is DialogInterface.BUTTON_POSITIVE. The cast chooses between the framework and AppCompat
     * dialog classes, since the activity shows both kinds. Idling afterwards runs any work the
     * click handler posted, such as a follow-up dialog or finish().
     */
    static void ok(Dialog d) {
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(-1)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(-1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's WebView loads nothing, so the page lifecycle is driven by calling the client's
     * start and finish callbacks by hand. Tab colouring and logout detection run in those
     * callbacks.
     */
    static void page(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /**
     * Checks that the tabs load and colour their pages, that foreign and custom-scheme URLs are
     * routed out of the app, and that the logout page clears the stored login.
     */
    @Test
    public void tabsLoadAndColourTheirPagesAndOtherUrlsLeaveTheApp() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            WebView web = Android_KidsLove2Activity.mainWebView;
            // tabs[t] and pages[t] pair by index; the expected URL is the portal base followed by
            // the page path.
            int[] tabs = {R.id.btn_tab_menu_home, R.id.btn_tab_menu_expert, R.id.btn_tab_menu_my, R.id.btn_tab_menu_cert};
            String[] pages = {"/mMain.do", "/counsel/selectCounselList.do?bbsCd=1005", "/myroom/payment/selectPaymentInfo.do",
                    "/cert/crtfcMnAdit.do"};
            for (int t = 0; t < tabs.length; t++) {
                a.findViewById(tabs[t]).performClick();
                assertEquals("https://mcis.childcare.go.kr/" + pages[t], shadowOf(web).getLastLoadedUrl());
                page(web, shadowOf(web).getLastLoadedUrl());
                for (int o = 0; o < tabs.length; o++) {
                    Button b = a.findViewById(tabs[o]);
                    // Exactly the clicked tab is selected and gets the highlight colour; the other
                    // three get the off colour.
                    assertEquals(o == t, b.isSelected());
                    assertEquals(a.getColor(o == t ? R.color.color_0175E4 : R.color.view_tab_menu_title_off), b.getCurrentTextColor());
                }
            }

            // other apps: only a store and a browser are installed
            Application app = RuntimeEnvironment.getApplication();
            // With activity checking on, startActivity throws ActivityNotFoundException when
            // nothing resolves the intent. That makes the single registered browser, which accepts
            // https and market URIs with the browsable category, the only app that can open
            // anything.
            shadowOf(app).checkActivities(true);
            ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
            shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme("https");
            filter.addDataScheme("market");
            shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
            WebViewClient client = shadowOf(web).getWebViewClient();
            shadowOf(a).clearNextStartedActivities();

            // An intent: URL whose package is not installed is turned into a market details link
            // for that package, so package=com.example.pay yields id=com.example.pay.
            assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=kpay;package=com.example.pay;end"));
            assertEquals("market://details?id=com.example.pay", shadowOf(a).getNextStartedActivity().getDataString());
            // When the named package is installed, the intent is started directly with its scheme
            // and host as data and the package set.
            assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=https;package=com.example.browser;end"));
            Intent direct = shadowOf(a).getNextStartedActivity();
            assertEquals("https://open", direct.getDataString());
            assertEquals("com.example.browser", direct.getPackage());
            // A market URI is handed out unchanged, and this custom scheme is sent instead to a
            // store details page over https; both return true so the WebView does not load them.
            assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.kakao.talk"));
            assertEquals("market://details?id=com.kakao.talk", shadowOf(a).getNextStartedActivity().getDataString());
            assertTrue(client.shouldOverrideUrlLoading(web, "kakaotalk://send?x=1"));
            assertEquals("https://play.google.com/store/apps/details?id=com.kakao.talk", shadowOf(a).getNextStartedActivity().getDataString());
            // An https URL outside the portal opens an ACTION_VIEW intent. The portal's own URL
            // returns false, so the WebView loads it itself and nothing is started.
            assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/page"));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://www.example.org/page", view.getDataString());
            assertFalse(client.shouldOverrideUrlLoading(web, "https://mcis.childcare.go.kr//mMain.do"));
            assertNull(shadowOf(a).getNextStartedActivity());

            // the portal's logout page clears the login state
            Android_KidsLove2Activity.isLoginSuccess = true;
            Android_KidsLove2Activity.memberId = "kim";
            a.getSharedPreferences("setup", 0).edit().putString("autoLogin", "true").putString("id", "kim").commit();
            page(web, "https://mcis.childcare.go.kr//usr/selectLogout.do");
            assertFalse(Android_KidsLove2Activity.isLoginSuccess);
            assertNull(Android_KidsLove2Activity.memberId);
            assertEquals("false", a.getSharedPreferences("setup", 0).getString("autoLogin", ""));
            assertNull(a.getSharedPreferences("setup", 0).getString("id", null));
        }
    }

    /**
     * Checks that a rooted device gets a refusal before any permission is asked, and that refusing
     * a startup permission closes the app.
     */
    @Test
    public void rootedDeviceIsRefusedAndRefusedPermissionsEndTheApp() throws Exception {
        // "test-keys" in Build.TAGS is what the activity's root check reacts to. The refusal
        // dialog appears before any permission request is made, and OK both finishes the activity
        // and kills the process.
        ShadowBuild.setTags("test-keys");
        Android_KidsLove2Activity a = Robolectric.buildActivity(Android_KidsLove2Activity.class).setup().get();
        Dialog d = lastDialog();
        assertTrue(text(d).contains("루팅(탈옥)한 기기에서는 사용 불가합니다."));
        assertNull(shadowOf(a).getLastRequestedPermission());
        ok(d);
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // With release keys the startup permission request goes out. Only the first result is
        // denied; the rest stay 0, which is PERMISSION_GRANTED, so one refusal is enough to show
        // the settings dialog.
        ShadowBuild.setTags("release-keys");
        a = Robolectric.buildActivity(Android_KidsLove2Activity.class).setup().get();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        // 300 is the request code the activity used for its startup request. The main layout is
        // never inflated after a refusal, so findViewById returns null.
        a.onRequestPermissionsResult(300, asked, results);
        d = lastDialog();
        assertTrue(text(d).contains("설정(앱 정보)에서 권한을 허용해야 합니다."));
        assertNull(a.findViewById(R.id.main_layout));
        ok(d);
        assertTrue(a.isFinishing());
    }

    /**
     * Checks the version check started through uiHandler: a failure message when the portal cannot
     * be reached, and an update offer when the portal reports a newer version.
     */
    @Test
    public void versionCheckOffersTheUpdateOrReportsTheFailure() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            assertNull(lastDialog());
            // Message 0 on uiHandler starts the version check. The portal is stopped first, so the
            // request fails and the communication-error dialog appears within the 10 s wait.
            l.portal.stop();
            Android_KidsLove2Activity.uiHandler.sendEmptyMessage(0);
            AppStart.runFor(Duration.ofSeconds(10), () -> lastDialog() != null);
            Dialog d = lastDialog();
            assertTrue(text(d).contains("서버와의 통신을 실패 하였습니다."));
            d.dismiss();

            // A fresh portal replaces the stopped one on the Launch so later requests reach it. A
            // latest version of 999.0 is above the installed one, so the update dialog appears; OK
            // starts the store link and finishes the activity.
            l.portal = stubs.servers.PortalServer.start();
            l.portal.latestVersion = "999.0";
            Android_KidsLove2Activity.uiHandler.sendEmptyMessage(0);
            AppStart.runFor(Duration.ofSeconds(10), () -> lastDialog() != null);
            d = lastDialog();
            assertTrue(text(d), text(d).contains("새 버전(999.0)이 있습니다."));
            ok(d);
            assertEquals("onestore://common/product/0000713809", shadowOf(a).getNextStartedActivity().getDataString());
            assertTrue(a.isFinishing());
        }
    }

    /**
     * Controller of the activity last built by open(). login() destroys it after handing the
     * result back.
     */
    static org.robolectric.android.controller.ActivityController<?> opened;

    /**
     * The page's bridge object is registered on the main WebView under the name "android".
     */
    static WebViewInterface bridge() {
        return (WebViewInterface) shadowOf(Android_KidsLove2Activity.mainWebView).getJavascriptInterface("android");
    }

    /**
     * Peeks at the next started intent without removing it, checks that it targets the expected
     * class, and builds and sets up that activity from the intent. The intent stays queued until
     * the caller consumes it with getNextStartedActivity or getNextStartedActivityForResult.
     */
    static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> type) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        opened = Robolectric.buildActivity(type, next).setup();
        return type.cast(opened.get());
    }

    /** The page asks for the ID login; the user types and presses the login button; Page_login answers. */
    static Page_login login(Android_KidsLove2Activity a, String id, String pw, boolean passes) throws Exception {
        // The bridge call with type "id" makes the main activity start Page_login for a result;
        // idling runs the posted start.
        bridge().callAppLogin("{\"type\":\"id\",\"sGb\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        final Page_login p = open(a, Page_login.class);
        ((EditText) p.findViewById(R.id.txt_id)).setText(id);
        ((EditText) p.findViewById(R.id.txt_pwd)).setText(pw);
        p.findViewById(R.id.btn_login).performClick();
        // A login that passes finishes the page. A login that fails shows a dialog, but a progress
        // dialog is excluded because one is already showing while the request runs.
        AppStart.runFor(Duration.ofSeconds(10), () -> passes ? p.isFinishing() : lastDialog() != null && !(lastDialog() instanceof android.app.ProgressDialog));
        if (passes) {
            // Delivers Page_login's result code and intent to the main activity as
            // onActivityResult, matched to the for-result intent that open() only peeked. This
            // also consumes that intent, so the next login sees a fresh one.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(p).getResultCode(),
                    shadowOf(p).getResultIntent());
            opened.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return p;
    }

    /**
     * Checks ID login against the portal: a wrong password, a plain login, a login with terms
     * pending, and a login while the portal is down.
     */
    @Test
    public void idLoginSyncsCookiesAndReloadsOrShowsTheRefusalOrTheTerms() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            WebView web = Android_KidsLove2Activity.mainWebView;
            // Two accounts exist; "lee" still has terms to accept, which changes what the main
            // page does after login.
            l.portal.members.put("kim", "pw1");
            l.portal.members.put("lee", "pw2");
            l.portal.termsPending.add("lee");

            Page_login p = login(a, "kim", "wrong", false);
            assertTrue(text(lastDialog()).contains("아이디 또는 비밀번호가 일치하지 않습니다."));
            assertFalse(p.isFinishing());
            ok(lastDialog());
            // A failed login leaves its for-result intent queued, since login() consumes it only
            // on success; it is removed here so the next open() checks the right intent.
            shadowOf(a).getNextStartedActivityForResult();

            // The reload count is taken before the login so that exactly one reload can be
            // asserted after it.
            int reloads = shadowOf(web).getReloadInvocations();
            p = login(a, "kim", "pw1", true);
            // Result code 6 is what Page_login returns on success. The session cookie must reach
            // both the static cookieString and the WebView's CookieManager, and the ID is stored
            // under the app-name preferences.
            assertEquals(6, shadowOf(p).getResultCode());
            assertTrue(Android_KidsLove2Activity.isLoggedIn);
            assertTrue(Android_KidsLove2Activity.cookieString, Android_KidsLove2Activity.cookieString.startsWith("JSESSIONID="));
            assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://mcis.childcare.go.kr/").contains("JSESSIONID="));
            assertEquals("kim", a.getSharedPreferences(a.getString(R.string.app_name), 0).getString("USER_ID", ""));
            assertNotEquals("pw1", a.getSharedPreferences("setup", 0).getString("pwd", "pw1")); // the password is not kept as typed
            assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

            // Pending terms load the terms page in the WebView instead of reloading.
            login(a, "lee", "pw2", true);
            assertEquals("https://mcis.childcare.go.kr//usr/mSbscrptnStipulation.jsp?flag=stpSlL", shadowOf(web).getLastLoadedUrl());

            // With the portal stopped, the login attempt ends in the communication-error dialog.
            l.portal.stop();
            login(a, "kim", "pw1", false);
            assertTrue(text(lastDialog()).contains("서버와의 통신을 실패 하였습니다."));
        }
    }

    /**
     * Checks the settings page while logged out and while logged in, the account page's auto-login
     * and logout, and logout started from the page's bridge.
     */
    @Test
    public void settingsAndAccountPagesSetAlarmAndAutoLoginAndLogOut() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            // callSetup makes the main activity start Page_setup. While nobody is logged in, the
            // alarm switch is disabled, the ID button opens Page_login and the certificate button
            // opens PageCert; each open() is followed by getNextStartedActivity to consume the
            // peeked intent.
            bridge().callSetup();
            shadowOf(Looper.getMainLooper()).idle();
            Page_setup s = open(a, Page_setup.class);
            assertFalse(s.findViewById(R.id.alramCheckBtn).isEnabled());
            s.findViewById(R.id.btn_idSetting).performClick();
            open(s, Page_login.class);
            shadowOf(s).getNextStartedActivity();
            s.findViewById(R.id.btn_idCert).performClick();
            open(s, PageCert.class);
            shadowOf(s).getNextStartedActivity();

            l.portal.members.put("kim", "pw1");
            // After a real login the setup page shows the ID, and the alarm switch is enabled and
            // writes "true" into the "setup" preferences.
            login(a, "kim", "pw1", true);
            bridge().callSetup();
            shadowOf(Looper.getMainLooper()).idle();
            s = open(a, Page_setup.class);
            assertEquals("kim", ((TextView) s.findViewById(R.id.txt_login_id)).getText().toString());
            s.findViewById(R.id.alramCheckBtn).performClick();
            assertEquals("true", s.getSharedPreferences("setup", 0).getString("alramCheck", ""));

            // While logged in, the same ID button opens Page_account instead of Page_login.
            s.findViewById(R.id.btn_idSetting).performClick();
            final Page_account acc = open(s, Page_account.class);
            assertEquals("kim", ((TextView) acc.findViewById(R.id.txtview_id)).getText().toString());
            acc.findViewById(R.id.checkAutoLogin).performClick();
            assertEquals("true", acc.getSharedPreferences("setup", 0).getString("autoLogin", ""));
            // The account page's logout sends the session cookie to the portal's logout path,
            // finishes with result code 7, and resets both the login flag and auto-login.
            acc.findViewById(R.id.img_logout).performClick();
            AppStart.runFor(Duration.ofSeconds(10), acc::isFinishing);
            PortalServer.Request out = l.portal.requests.get(l.portal.requests.size() - 1);
            assertEquals("/selectAppLogout.do", out.path);
            assertTrue(out.cookie.contains("JSESSIONID="));
            assertEquals(7, shadowOf(acc).getResultCode());
            assertFalse(Android_KidsLove2Activity.isLoggedIn);
            assertEquals("false", acc.getSharedPreferences("setup", 0).getString("autoLogin", ""));

            // the page's logout (MActivity.logout): the portal is told, and the main page is loaded
            login(a, "kim", "pw1", true);
            // Only requests made after this index are searched, so the logout request seen earlier
            // cannot satisfy the wait.
            int before = l.portal.requests.size();
            bridge().callLogout();
            AppStart.runFor(Duration.ofSeconds(10), () -> !Android_KidsLove2Activity.isLoginSuccess && !Android_KidsLove2Activity.isLoggedIn
                    && l.portal.paths().subList(before, l.portal.requests.size()).contains("/selectAppLogout.do"));
            assertFalse(Android_KidsLove2Activity.isLoggedIn);
            assertTrue(shadowOf(Android_KidsLove2Activity.mainWebView).getLastLoadedUrl().startsWith("https://mcis.childcare.go.kr//mMain"));
        }
    }

    /**
     * Checks push handling: token registration, notification callbacks in arrival order, taps that
     * open each link once, and an ARS message that is routed elsewhere without a callback.
     */
    @Test
    public void pushShowsItsNotificationCallsBackAndOpensItsLinkOnce() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            WebView web = Android_KidsLove2Activity.mainWebView;
            // Robolectric creates the messaging service directly, so its callbacks can be called
            // without Firebase.
            HoduFirebaseMessagingService svc = Robolectric.setupService(HoduFirebaseMessagingService.class);

            // a new token is stored, then registered with the push server
            svc.onNewToken("token-1");
            assertEquals("token-1", a.getSharedPreferences(a.getString(R.string.app_name), 0).getString("PUSH_TOKEN", ""));
            // onNewToken stores the token in the app-name preferences and then registers it with
            // the push server; the wait covers that background request.
            AppStart.runFor(Duration.ofSeconds(10), () -> l.hodu.devices.containsKey("token-1"));
            assertTrue(l.hodu.devices.containsKey("token-1"));

            Map<String, String> data = new HashMap<>();
            data.put("title", "알림장");
            data.put("body", "새 알림장이 있습니다.");
            data.put("linkurl", "https://mcis.childcare.go.kr//push/view.do?no=7");
            data.put("push_cb_id", "cb-7");
            // Each message with a push_cb_id is reported back to the push server; the test waits
            // for each callback before sending the next message.
            svc.onMessageReceived(new RemoteMessage.Builder("kidslove2").setData(data).build());
            AppStart.runFor(Duration.ofSeconds(10), () -> l.hodu.callbacks.contains("cb-7"));
            // The same map is reused, so the second message keeps the title and changes only the
            // body, link and callback ID, giving two notifications shown at the same time.
            data.put("body", "새 공지가 있습니다."); // a second push waits beside the first
            data.put("linkurl", "https://mcis.childcare.go.kr//push/view.do?no=9");
            data.put("push_cb_id", "cb-9");
            svc.onMessageReceived(new RemoteMessage.Builder("kidslove2").setData(data).build());
            AppStart.runFor(Duration.ofSeconds(10), () -> l.hodu.callbacks.contains("cb-9"));
            assertEquals(Arrays.asList("cb-7", "cb-9"), l.hodu.callbacks);
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            Map<String, Notification> shown = new HashMap<>();
            // Notifications are keyed by body text, which differs between the two, so each tap
            // below can find its own.
            for (Notification n : shadowOf(nm).getAllNotifications()) shown.put(n.extras.getString(Notification.EXTRA_TEXT), n);
            assertEquals("알림장", shown.get("새 알림장이 있습니다.").extras.getString(Notification.EXTRA_TITLE));

            // the user taps the older: the app comes back and opens its link, then the newer opens its own, each once
            l.controller.newIntent(shadowOf(shown.get("새 알림장이 있습니다.").contentIntent).getSavedIntent());
            assertEquals("https://mcis.childcare.go.kr//push/view.do?no=7", shadowOf(web).getLastLoadedUrl());
            l.controller.newIntent(shadowOf(shown.get("새 공지가 있습니다.").contentIntent).getSavedIntent());
            assertEquals("https://mcis.childcare.go.kr//push/view.do?no=9", shadowOf(web).getLastLoadedUrl());
            // After going home, a plain intent with no push data reloads nothing, so the main page
            // stays the last loaded URL and the push links are not opened again.
            a.findViewById(R.id.btn_tab_menu_home).performClick();
            l.controller.newIntent(new Intent(a, Android_KidsLove2Activity.class));
            assertEquals("https://mcis.childcare.go.kr//mMain.do", shadowOf(web).getLastLoadedUrl());

            // an ARS message goes to the ARS client, which shows its own notification; nothing is called back
            Field instance = PushNotifier.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            app.talrotix.web.PrefsHelper.getInstance().putBoolean(a, "SMART_ARS_IS_ON", true);
            // Overlays are not allowed and the ARS web activity is marked as not in the
            // foreground, so the ARS client reports the message as a notification.
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(false);
            kr.co.deotis.wiseportalweb.web.activity.WebViewActivity.isForeground = false;
            data.clear();
            data.put("mode", "lightWEB");
            data.put("requestTime", "1734500000009");
            data.put("title", "ARS");
            data.put("msg", "menu");
            data.put("accessURL", "/ars/menu.do");
            data.put("execute_type", "11");
            data.put("link_type", "webview");
            data.put("push_cb_id", "cb-8");
            svc.onMessageReceived(new RemoteMessage.Builder("kidslove2").setData(data).build());
            // runFor with a predicate that is never true just runs the loopers for the full 2 s.
            AppStart.runFor(Duration.ofSeconds(2), () -> false);
            // Three notifications means the two earlier ones plus one from the ARS client on its
            // own channel; the callback list is unchanged, so cb-8 was never reported back.
            assertEquals(3, shadowOf(nm).getAllNotifications().size());
            assertEquals(1, shadowOf(nm).getAllNotifications().stream().filter(x -> "smart_ars2".equals(x.getChannelId())).count());
            assertEquals(Arrays.asList("cb-7", "cb-9"), l.hodu.callbacks);
        }
    }

    /**
     * Scans every broadcast the app has sent and keeps the badge_count of the last badge-update
     * intent. It returns -1 when there was no such broadcast or the extra was missing; 0 means a
     * broadcast did set the badge to zero.
     */
    static int badgeOf(Application app) {
        int count = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    /**
     * Checks the badge alarm: a refused count while logged out, a secure re-armed alarm after
     * login, and at most one count fetch per day.
     */
    @Test
    public void badgeAlarmFetchesTheCountOncePerDaySetsTheBadgeAndReArms() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            Application app = RuntimeEnvironment.getApplication();
            l.portal.members.put("kim", "pw1");
            String path = "/mobile/app/cis/cpis/mobileapp/AppCountCheckMgr";
            l.portal.counts.put("kim", 3);
            // at the start nobody is logged in: the portal refuses the count and the badge stays 0
            AppStart.runFor(Duration.ofSeconds(5), () -> l.portal.paths().contains(path));
            AppStart.runFor(Duration.ofSeconds(1), () -> false);
            assertEquals(0, badgeOf(app));
            login(a, "kim", "pw1", true);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
            // Logging in arms an alarm whose PendingIntent is an immutable broadcast limited to
            // this app's package.
            ShadowAlarmManager.ScheduledAlarm armed = alarms.getNextScheduledAlarm();
            assertTrue(shadowOf(armed.operation).isBroadcast());
            assertTrue(shadowOf(armed.operation).isImmutable());
            assertEquals(a.getPackageName(), shadowOf(armed.operation).getSavedIntent().getPackage());

            // within the day the alarm asks nothing; once the day is over it asks the portal and sets the badge
            int asked = Collections.frequency(l.portal.paths(), path);
            armed.operation.send();
            AppStart.runFor(Duration.ofSeconds(1), () -> false);
            assertEquals(asked, Collections.frequency(l.portal.paths(), path));
            // Moving badgeReserveTime to one millisecond before now makes the next firing count as
            // a new day. It fetches the count of 3, sets the badge, and re-arms at least 86400000
            // ms, one day, after now.
            PreferenceManager.getDefaultSharedPreferences(a).edit().putLong("badgeReserveTime", System.currentTimeMillis() - 1).commit();
            long now = System.currentTimeMillis();
            alarms.getNextScheduledAlarm().operation.send();
            AppStart.runFor(Duration.ofSeconds(10), () -> badgeOf(app) == 3);
            assertEquals(3, badgeOf(app));
            assertEquals(asked + 1, Collections.frequency(l.portal.paths(), path));
            assertTrue(alarms.getNextScheduledAlarm().triggerAtTime >= now + 86400000L);
        }
    }

    /**
     * Answers the activity's last permission request with one result for every permission, after
     * checking its request code. A grant is also recorded in the shadow application so later
     * permission checks agree. The framework flag is cleared again for the same reason as in
     * launch(), and idling runs whatever the handler posted.
     */
    static void answer(android.app.Activity a, int code, int result) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        shadowOf(a).clearNextStartedActivities();
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        a.onRequestPermissionsResult(code, r.requestedPermissions, results);
        ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that QR scanning asks for the camera, starts the reader only after a grant, and
     * passes each accepted scan to the page's callback.
     */
    @Test
    public void qrScanAsksForTheCameraAndHandsEachScanToThePage() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            WebView web = Android_KidsLove2Activity.mainWebView;
            // With the camera denied, callQrCode asks with request code 3000; denying it starts
            // nothing. The second try is granted and starts QRCodeReaderActivity for result
            // 0xC0DE.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
            bridge().callQrCode();
            shadowOf(Looper.getMainLooper()).idle();
            answer(a, 3000, PackageManager.PERMISSION_DENIED);
            assertNull(shadowOf(a).peekNextStartedActivity());

            bridge().callQrCode();
            shadowOf(Looper.getMainLooper()).idle();
            answer(a, 3000, PackageManager.PERMISSION_GRANTED);
            assertEquals(0xC0DE, shadowOf(a).peekNextStartedActivityForResult().requestCode);
            QRCodeReaderActivity qr = open(a, QRCodeReaderActivity.class);

            // the camera sees codes: a byte list is read as UTF-8, one scan per 3 s
            BarcodeCallback camera = ReflectionHelpers.getField(((com.journeyapps.barcodescanner.DecoratedBarcodeView) ReflectionHelpers.getField(qr, "barcodeView")).getBarcodeView(), "callback");
            // The first result is a bracketed list of signed byte values, and the page receives it
            // converted to a string. The second result arrives inside the 3 s gap and is dropped,
            // so the last script still carries the first result.
            camera.barcodeResult(new BarcodeResult(new Result("[-20, -107, -120]", null, null, BarcodeFormat.QR_CODE), null));
            camera.barcodeResult(new BarcodeResult(new Result("too soon", null, null, BarcodeFormat.QR_CODE), null));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:callQrCodeCallback(\"안\")", shadowOf(web).getLastEvaluatedJavascript());
            // Advancing the main looper's clock by 3 s ends the gap, so the next scan reaches the
            // page as plain text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            camera.barcodeResult(new BarcodeResult(new Result("CODE 42", null, null, BarcodeFormat.QR_CODE), null));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:callQrCodeCallback(\"CODE 42\")", shadowOf(web).getLastEvaluatedJavascript());
            // An activity result with an unrelated request code leaves the page's last script
            // untouched.
            a.onActivityResult(90000, android.app.Activity.RESULT_OK, new Intent());
            assertEquals("javascript:callQrCodeCallback(\"CODE 42\")", shadowOf(web).getLastEvaluatedJavascript());
        }
    }

    /**
     * Checks that a location reaches the page only after the location permission is granted, and
     * that later fixes do not touch the ARS callback name.
     */
    @Test
    public void locationGoesToThePageOnlyWhenGranted() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            WebView web = Android_KidsLove2Activity.mainWebView;
            // callGpsInfo asks with request code 400. After a denial, a simulated fix evaluates no
            // script at all.
            bridge().callGpsInfo("gpsDone");
            shadowOf(Looper.getMainLooper()).idle();
            answer(a, 400, PackageManager.PERMISSION_DENIED);
            ShadowLocationManager gps = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(37.5665);
            here.setLongitude(126.978);
            here.setTime(System.currentTimeMillis());
            gps.simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(web).getLastEvaluatedJavascript());

            bridge().callGpsInfo("gpsDone");
            shadowOf(Looper.getMainLooper()).idle();
            // After a grant, the fix is passed to the named JavaScript function as a JSON string
            // of latitude and longitude inside single quotes.
            answer(a, 400, PackageManager.PERMISSION_GRANTED);
            gps.simulateLocation(here);
            AppStart.runFor(Duration.ofSeconds(2), () -> shadowOf(web).getLastEvaluatedJavascript() != null);
            assertEquals("javascript:gpsDone('{\"latitude\":37.5665,\"longitude\":126.978}')", shadowOf(web).getLastEvaluatedJavascript());
            // later fixes leave a pending ARS answer's callback alone
            Android_KidsLove2Activity.arsCallbackMethod = "arsDone";
            gps.simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("arsDone", Android_KidsLove2Activity.arsCallbackMethod);
        }
    }

    /**
     * When the location permissions are already held, no request is made, and a fix simulated
     * before the call reaches the page as soon as the main looper idles.
     */
    @Test
    public void locationGoesToThePageAtOnceWhenAlreadyGranted() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(35.1796);
            here.setLongitude(129.0756);
            here.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            bridge().callGpsInfo("cb");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:cb('{\"latitude\":35.1796,\"longitude\":129.0756}')",
                    shadowOf(Android_KidsLove2Activity.mainWebView).getLastEvaluatedJavascript());
        }
    }

    /**
     * Returns the drawable resource that the view's background was created from, so the row's
     * icons can be compared by resource ID.
     */
    static int iconOf(View row, int id) {
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Checks the favourites list built from the local database, its icons, opening a summary from
     * a row, and deleting a row after confirmation.
     */
    @Test
    public void favouritesAreListedWithIconsOpenTheirSummaryAndAreDeletedAfterAsking() throws Exception {
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            LocalDbHelper db = new LocalDbHelper(a);
            db.open();
            // Two favourites go straight into the JJIMINFO table; their certification, public flag
            // and type codes decide the icons checked below.
            String insert = "INSERT INTO JJIMINFO(STCODE, CRNAME, TELNO, CRADDR, CRCERTNM, CRPUB, CRTYPE) VALUES(?,?,?,?,?,?,?)";
            db.execute(insert, new Object[]{"11110000001", "해님어린이집", "02-123-4567", "서울 종로구", "재인증", "Y", "0101"});
            db.execute(insert, new Object[]{"11110000002", "달님어린이집", "02-765-4321", "서울 중구", "미인증", "N", "0401"});
            db.close();

            // callZzimList fills the list in the background, shows the favourites layout and hides
            // the WebView; the total text carries the row count.
            bridge().callZzimList();
            final ListView list = a.findViewById(R.id.list_zzim);
            AppStart.runFor(Duration.ofSeconds(5), () -> list.getAdapter() != null);
            assertEquals(View.VISIBLE, a.findViewById(R.id.zzim_layout).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.web).getVisibility());
            assertEquals(2, list.getAdapter().getCount());
            assertTrue(((TextView) a.findViewById(R.id.total)).getText().toString().contains("2"));
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("해님어린이집", ((TextView) row.findViewById(R.id.Name)).getText().toString());
            assertEquals("02-123-4567", ((TextView) row.findViewById(R.id.Phone)).getText().toString());
            // Row 0 with "재인증" and type "0101" gets category03_02 and category01_01, and public
            // "Y" shows the public marker. Row 1 with "미인증" and "0401" gets category03_03 and
            // category01_05, and "N" hides the marker.
            assertEquals(R.drawable.category03_02, iconOf(row, R.id.img_cert));
            assertEquals(R.drawable.category01_01, iconOf(row, R.id.img_type));
            assertEquals(View.VISIBLE, row.findViewById(R.id.img_pub).getVisibility());
            View row2 = list.getAdapter().getView(1, null, list);
            assertEquals(R.drawable.category03_03, iconOf(row2, R.id.img_cert));
            assertEquals(R.drawable.category01_05, iconOf(row2, R.id.img_type));
            assertEquals(View.GONE, row2.findViewById(R.id.img_pub).getVisibility());

            // tapping a row opens its summary in the page
            list.performItemClick(row2, 1, 1);
            assertEquals("https://mcis.childcare.go.kr//info/view/mSummaryInfoSl.jsp?flag=YJ&appAuth=appkey&stcode=11110000002",
                    shadowOf(Android_KidsLove2Activity.mainWebView).getLastLoadedUrl());
            assertEquals(View.GONE, a.findViewById(R.id.zzim_layout).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.web).getVisibility());

            // delete asks first, then removes the row and the list is shown again
            bridge().callZzimList();
            AppStart.runFor(Duration.ofSeconds(2), () -> false);
            // The delete button only asks first, so both rows remain until OK is pressed. After OK
            // only the second favourite is left, a second dialog confirms the deletion, and the
            // list refreshes to one row.
            list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete_zzim).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(text(lastDialog()).contains("삭제하시겠습니까?"));
            assertEquals(2, ZzimDao.getAll(a).size());
            ok(lastDialog());
            assertEquals(1, ZzimDao.getAll(a).size());
            assertEquals("11110000002", ((ZzimItem) ZzimDao.getAll(a).get(0)).getStcode());
            assertTrue(text(lastDialog()).contains("삭제되었습니다."));
            ok(lastDialog());
            AppStart.runFor(Duration.ofSeconds(5), () -> list.getAdapter().getCount() == 1);
            assertEquals(1, list.getAdapter().getCount());
            assertTrue(((TextView) a.findViewById(R.id.total)).getText().toString().contains("1"));
        }
    }

    /**
     * Checks downloads of data: URLs and portal files, the no-viewer toast, the page's file input,
     * and photo-report uploads with and without the portal.
     */
    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void downloadsChooserAndPhotoReportReachTheirPlaces() throws Exception {
        // Mounted external storage lets the public Downloads directory be used.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (AppStart.Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            WebView web = Android_KidsLove2Activity.mainWebView;
            // a data: URL is saved in Downloads and handed to the media scanner
            shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,SGVsbG8=", "ua", "", "text/plain", 5);
            File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.getParentFile());
            assertTrue(saved.getName().endsWith(".plain"));
            assertEquals("Hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

            // another URL is fetched and opened through the file provider
            shadowOf(a).clearNextStartedActivities();
            // A portal file is fetched into the app's external Download folder under the name
            // given in the disposition. It is then opened through the app's FileProvider authority
            // with read permission granted to the viewer.
            shadowOf(web).getDownloadListener().onDownloadStart("https://mcis.childcare.go.kr//file/notice.pdf", "ua",
                    "attachment; filename=\"notice.pdf\"", "application/pdf", 10);
            AppStart.runFor(Duration.ofSeconds(10), () -> shadowOf(a).peekNextStartedActivity() != null);
            Intent viewer = shadowOf(a).getNextStartedActivity();
            assertEquals("com.mw.Android_KidsLove2.provider", viewer.getData().getAuthority());
            assertEquals("application/pdf", viewer.getType());
            assertTrue(viewer.getData().getPath().endsWith("/Download/notice.pdf"));
            assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File fetched = new File(a.getExternalFilesDir(null), "Download/notice.pdf");
            assertEquals("<html><body>/file/notice.pdf</body></html>", new String(Files.readAllBytes(fetched.toPath()), StandardCharsets.UTF_8));
            // a disposition without a file name: the name in the URL is used
            shadowOf(web).getDownloadListener().onDownloadStart("https://mcis.childcare.go.kr//file/guide.pdf", "ua", "attachment", "application/pdf", 10);
            AppStart.runFor(Duration.ofSeconds(10), () -> shadowOf(a).peekNextStartedActivity() != null);
            assertTrue(shadowOf(a).getNextStartedActivity().getData().getPath().endsWith("/Download/guide.pdf"));

            // no app can open it: the user is told
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            shadowOf(web).getDownloadListener().onDownloadStart("https://mcis.childcare.go.kr//file/form.hwp", "ua", "", "application/x-hwp", 10);
            AppStart.runFor(Duration.ofSeconds(10), () -> ShadowToast.shownToastCount() > 0);
            assertEquals("연결할 수 있는 앱 또는 뷰어가 없습니다.", ShadowToast.getTextOfLatestToast());
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

            // the page's file input gets the picked file, or nothing when the picker is cancelled
            final Uri[][] picked = new Uri[1][];
            WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
                public int getMode() { return MODE_OPEN; }
                public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                public boolean isCaptureEnabled() { return false; }
                public CharSequence getTitle() { return null; }
                public String getFilenameHint() { return null; }
                public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            };
            // The chooser is started with request code 999. A result with data hands the page a
            // one-element array, and a cancelled result hands it null.
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> picked[0] = v, params);
            ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(999, chooser.requestCode);
            Uri photo = Uri.fromFile(png(a));
            shadowOf(a).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(photo));
            assertArrayEquals(new Uri[]{photo}, picked[0]);
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> picked[0] = v, params);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
            assertNull(picked[0]);

            // a photo report: the page's fields and the picked photo are uploaded, the reply page is loaded
            bridge().callPhotoUpload("name=%EA%B9%80&title=report");
            ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(118, gallery.requestCode);
            shadowOf(a).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new Intent().setData(photo));
            AppStart.runFor(Duration.ofSeconds(10), () -> !l.portal.uploads.isEmpty());
            AppStart.runFor(Duration.ofSeconds(2), () -> false);
            String body = new String(l.portal.uploads.get(0), StandardCharsets.UTF_8);
            assertTrue(body, body.contains("name=\"name\"") && body.contains("김") && body.contains("report") && body.contains("camera_photo.png"));
            // The body carries the saved photo plus the fields and multipart headers, so it must
            // be longer than the file alone.
            assertTrue(l.portal.uploads.get(0).length > new File(a.getExternalFilesDir(null), "camera_photo.png").length());
            assertEquals("https://mcis.childcare.go.kr//community/sttemntcnter2/SttemntView.jsp?no=1", shadowOf(web).getLastLoadedUrl());

            // the portal cannot be reached: the user is told, nothing is loaded
            l.portal.stop();
            bridge().callPhotoUpload("name=x");
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(photo));
            AppStart.runFor(Duration.ofSeconds(10), () -> lastDialog() != null && !(lastDialog() instanceof android.app.ProgressDialog));
            assertTrue(text(lastDialog()).contains("오류가 발생하였습니다."));
            assertEquals("https://mcis.childcare.go.kr//community/sttemntcnter2/SttemntView.jsp?no=1", shadowOf(web).getLastLoadedUrl());
        }
    }

    /**
     * Writes an 8×8 blank ARGB bitmap as a PNG into the cache directory, so the gallery and
     * chooser results point at a real image file.
     */
    static File png(android.content.Context c) throws Exception {
        File f = new File(c.getCacheDir(), "pick.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * openWebView starts the popup activity on the given URL. Its progress bar shows below 100 and
     * hides at 100, and navigating to the main page is intercepted (returns true) and closes the
     * popup.
     */
    @Test
    public void popupPageOpensItsUrlShowsProgressAndClosesOnNavigation() throws Exception {
        try (AppStart.Launch l = launch()) {
            bridge().openWebView("https://mcis.childcare.go.kr//notice/popup.do?no=3");
            shadowOf(Looper.getMainLooper()).idle();
            Android_WebViewActivity p = open(l.activity, Android_WebViewActivity.class);
            WebView web = p.findViewById(R.id.web2);
            assertEquals("https://mcis.childcare.go.kr//notice/popup.do?no=3", shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
            assertEquals(View.VISIBLE, p.findViewById(R.id.web_progress2).getVisibility());
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            assertEquals(View.GONE, p.findViewById(R.id.web_progress2).getVisibility());
            assertFalse(p.isFinishing());
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mcis.childcare.go.kr//mMain.do"));
            assertTrue(p.isFinishing());
        }
    }
}
