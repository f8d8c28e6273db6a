/*
 * Robolectric tests check Smart ARS registration through ArsPermissionHelper and TalroTixClient
 * against a local ArsServer on ArsServer.PORT. setUp grants the phone permissions, sets the line
 * number, stores the push token in the "KidsLove2" preferences and starts the server, and tearDown
 * stops it. Results arrive asynchronously, either as ArsPermissionHelper log lines that awaitLog
 * polls for or as codes that the callback adds to a BlockingQueue.
 */
package talrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.setup.ars.ArsPermissionHelper;
import stubs.servers.ArsServer;

/** Smart ARS on/off against the ARS stand-in (assets/talrotix.txt points at 127.0.0.1:19443). */
@RunWith(RobolectricTestRunner.class)
public class SmartArsRegistrationTest {

    private static final String PHONE = "01012345678";
    private Application app;
    private ArsServer server;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        // The server is then expected to hold the device under PHONE, "01012345678", not under
        // this formatted string.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+82 10-1234-5678");
        // sendArsFlag has to take the token from these preferences, since the test expects it as
        // device_token on the server.
        app.getSharedPreferences("KidsLove2", Context.MODE_PRIVATE).edit().putString("PUSH_TOKEN", "fcm-token-1").commit();
        server = new ArsServer(ArsServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app's route: the page's on/off flag after permission 301 goes to sendArsFlag. */
    @Test
    public void sendArsFlagRegistersAndUnregistersTheDevice() throws Exception {
        ArsPermissionHelper.getInstance().sendArsFlag(app, true);
        assertEquals("sendArsFlag isOn:true resultCode:0", awaitLog(1));
        assertEquals("fcm-token-1", server.device(pkg, PHONE).get("device_token"));
        assertEquals("android", server.device(pkg, PHONE).get("device_kind"));
        assertTrue(TalroTixClient.getInstance().isArsEnabled(app));

        ArsPermissionHelper.getInstance().sendArsFlag(app, false);
        assertEquals("sendArsFlag isOn:false resultCode:0", awaitLog(2));
        assertNull(server.device(pkg, PHONE));
        assertFalse(TalroTixClient.getInstance().isArsEnabled(app));
    }

    @Test
    public void lostDeviceIsReportedThenRegisteredAgain() throws Exception {
        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        ArsCallback callback = results::add;
        TalroTixClient client = TalroTixClient.getInstance();

        client.register(app, true, PHONE, "fcm-token-1", callback);
        assertEquals(0, (int) results.poll(10, TimeUnit.SECONDS));
        // Only the server's map is cleared, so the client still believes it is registered when
        // reregister runs.
        server.devices.clear(); // the server has lost the device

        // a new token makes re-registration ask the server first: stat 298 -> 4007, state cleared
        client.reregister(app, true, PHONE, "fcm-token-2", callback);
        // After 4007 the client reports ARS disabled and flags a mismatch, and the server still
        // has no device.
        assertEquals(4007, (int) results.poll(10, TimeUnit.SECONDS));
        assertFalse(client.isArsEnabled(app));
        assertTrue(client.isMismatchDetected(app));
        assertNull(server.device(pkg, PHONE));

        // a plain registration sends again and clears the mismatch
        client.register(app, true, PHONE, "fcm-token-2", callback);
        assertEquals(0, (int) results.poll(10, TimeUnit.SECONDS));
        assertNotNull(server.device(pkg, PHONE));
        assertFalse(client.isMismatchDetected(app));
        assertEquals("fcm-token-2", server.device(pkg, PHONE).get("device_token"));
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        ArsCallback callback = results::add;
        TalroTixClient client = TalroTixClient.getInstance();

        // An empty phone gives 4004 and an empty token gives 4003, each one reported through the
        // callback.
        client.register(app, true, "", "fcm-token-1", callback);
        assertEquals(4004, (int) results.poll(10, TimeUnit.SECONDS));
        client.register(app, true, PHONE, "", callback);
        assertEquals(4003, (int) results.poll(10, TimeUnit.SECONDS));

        server.stop();
        client.register(app, true, PHONE, "fcm-token-1", callback);
        // With the server stopped the request fails with 4005; the longer 15 s wait allows for a
        // connection timeout, and ARS stays disabled.
        assertEquals(4005, (int) results.poll(15, TimeUnit.SECONDS));
        assertFalse(client.isArsEnabled(app));
    }

    /**
     * Polls every 50 ms for up to 10 s and returns the count-th message, so an earlier line is
     * never mistaken for the one awaited.
     */
    private String awaitLog(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ArsPermissionHelper");
            if (logs.size() >= count) {
                return logs.get(count - 1).msg;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no ArsCallback result");
    }
}
