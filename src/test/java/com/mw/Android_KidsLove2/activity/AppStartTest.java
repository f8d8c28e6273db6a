package com.mw.Android_KidsLove2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.custom.WebViewInterface;
import com.nortevia.xecure.core.CoreWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.security.AppConfig;
import stubs.servers.PortalServer;
import stubs.shadows.ShadowCoreWrapper;

/** The start, as a phone runs it from the launcher (AppStart.launch). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashGivesWayToThePortalAndTheStartJobsRun() throws Exception {
        try (AppStart.Launch l = AppStart.launch()) {
            Android_KidsLove2Activity a = l.activity;
            // permissions asked for (request 300) and granted; then the splash gives way to the main layout
            assertArrayEquals(AppConfig.mediaPermissions, l.granted);
            assertEquals(View.VISIBLE, a.findViewById(R.id.main_layout).getVisibility());
            assertNull(a.findViewById(R.id.drag_layer).getBackground());

            // the WebView opens the portal with the page's "android" bridge
            assertEquals("https://mcis.childcare.go.kr/", shadowOf(Android_KidsLove2Activity.mainWebView).getLastLoadedUrl());
            assertTrue(shadowOf(Android_KidsLove2Activity.mainWebView).getJavascriptInterface("android") instanceof WebViewInterface);

            // the version check reaches the portal stand-in with this app's version
            PortalServer.Request check = null;
            for (PortalServer.Request r : l.portal.requests) {
                if ("/mStart.do".equals(r.path)) check = r;
            }
            assertEquals("android", check.params.get("os"));
            assertEquals(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName, check.params.get("version"));

            // the SDK is set up with the app's attributes, and its licence check stays in force
            assertEquals("XecureWeb", CoreWrapper.getAttribute(0, "id"));
            assertEquals(ShadowCoreWrapper.ERR_LICENSE, CoreWrapper.signDataCMS(0, "plain", 1401, "cn=nobody", new byte[0], "",
                    new String[1], 1, 0));

            // the push token registration is attempted: the token is asked of Play services, which this host lacks
            boolean asked = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                asked |= "getInstanceId failed".equals(item.msg);
            }
            assertTrue(asked);
            assertTrue(l.hodu.devices.isEmpty());
        }
    }
}
