/*
 * Runs the SDK's start screen, its browser screen with a slide menu, and the VID screens that come
 * before the copy screen, all under Robolectric. Screens are built from the intents the previous
 * screen started, since Robolectric does not launch them, and results are handed back with
 * receiveResult. The keypad VID screen is driven through TestStore.typeOnKeypad.
 */
package com.nortevia.xecure.ui.browser;

import static com.nortevia.xecure.ui.TestStore.IDN;
import static com.nortevia.xecure.ui.TestStore.typeOnKeypad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.ui.StartScreen;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopySimple;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrInputVID;
import com.nortevia.xecure.ui.crypto.XecureSmartConfig;
import com.nortevia.xecure.ui.crypto.XecureSmartInfo;
import com.nortevia.xecure.ui.crypto.XecureSmartSessionList;
import com.nortevia.xecure.ui.transkey.XecureSmartCertMgrInputVIDWithTransKey;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrCopyWithXCS;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrExportSelectWithXCS;
import com.nortevia.xecure.ui.xkeypad.XecureSmartCertMgrInputVIDWithXecureKeypad;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.SelectExportCertificateList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The SDK's own start: StartScreen, the browser TBrowser with its XNavigator menu, and the copy's VID input that the menu opens. */
@RunWith(RobolectricTestRunner.class)
public class SdkMenuTest {

	/**
	 * A browser screen built and set up without an incoming intent.
	 */
	private static TBrowser browser() {
		return Robolectric.buildActivity(TBrowser.class).setup().get();
	}

	/** The VID screen handed the 13 digits on to the copy screen, whose result goes to the screen's own caller. */
	private static void assertHandsOnToCopy(Activity input) {
		// FLAG_ACTIVITY_FORWARD_RESULT passes the copy screen's result to whoever started the VID
		// screen, which must finish itself.
		Intent copy = shadowOf(input).getNextStartedActivity();
		assertEquals(XecureSmartCertMgrCopy.class.getName(), copy.getComponent().getClassName());
		assertEquals(IDN, copy.getStringExtra("vid_key"));
		assertTrue((copy.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(input.isFinishing());
	}

	/**
	 * The header description text, where the screens show input errors.
	 */
	private static String description(Activity a) {
		return ((TextView) a.findViewById(R.id.top_desc_text)).getText().toString();
	}

	@Test
	public void startScreenInitialisesTheSdkAndOpensTheBrowser() throws Exception {
		StartScreen start = Robolectric.buildActivity(StartScreen.class).setup().get();
		Dialog updating = shadowOf(start).getDialogById(1); // first start: the resources are not in files/res yet
		assertTrue(updating.isShowing());
		// Two seconds of looper time let the resource update finish, the dialog close and the
		// browser start.
		shadowOf(start.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(updating.isShowing());
		File cfg = new File(start.getFileStreamPath("res"), "preference.cfg");
		// The written configuration file shows that the update ran.
		assertTrue(new String(Files.readAllBytes(cfg.toPath())).startsWith("build_time="));
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(TBrowser.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		StartScreen again = Robolectric.buildActivity(StartScreen.class).setup().get();
		assertNull(shadowOf(again).getDialogById(1)); // resources current: no update
		shadowOf(again.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(TBrowser.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// The browser is built from the intent the first start screen sent; it must load the test
		// page and expose the SDK singleton to page scripts as XecureWeb.
		TBrowser browser = Robolectric.buildActivity(TBrowser.class, next).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.browser);
		assertEquals("http://127.0.0.1:8888/xecuresmart/test/xs_test.jsp", shadowOf(web).getLastLoadedUrl());
		assertSame(XecureSmart.getInstance(), shadowOf(web).getJavascriptInterface("XecureWeb"));
	}

	@Test
	public void menuOpensEachOfItsScreens() {
		TBrowser browser = browser();
		XNavigator nav = (XNavigator) browser.findViewById(R.id.xNavigator);
		View panel = browser.findViewById(R.id.client_sm_panel_menu);
		GridView grid = (GridView) ((android.view.ViewGroup) panel.findViewById(R.id.menu_layout)).getChildAt(0);
		// EnvironmentConfig.mSlideMenuButtons { 1, 0, 2, 3, 12, 13, 14, 10, 11, 91, 92 }
		Class<?>[] screens = { XecureSmartCertMgr.class, XecureSmartSessionList.class, XecureSmartConfig.class, XecureSmartInfo.class, null,
				SelectExportCertificateList.class, ConnectToYessignApp.class, XecureSmartCertMgrInputVIDWithXecureKeypad.class,
				XecureSmartCertMgrCopySimple.class, XecureSmartCertMgrCopyWithXCS.class, XecureSmartCertMgrExportSelectWithXCS.class };
		// -1 is the code Activity.startActivity passes on, so the first four screens are started
		// without asking for a result; the 0 at the null entry is never checked.
		int[] requests = { -1, -1, -1, -1, 0, 72800, 73100, 72600, 72700, 72700, 99111 };
		// The grid must offer exactly the listed buttons, so adding a menu button means extending
		// both arrays in the same order.
		assertEquals(screens.length, grid.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// The menu button reopens the panel in each round, since a pick hides it again.
			nav.getClientCSMImgBtn().performClick();
			assertEquals(View.VISIBLE, panel.getVisibility());
			// The button view for position i is built from the adapter and clicked directly.
			grid.getAdapter().getView(i, null, grid).performClick();
			assertEquals(View.GONE, panel.getVisibility());
			IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
			if (screens[i] == null) { // certificate usage info: no page is set in the layout
				assertNull(started);
				continue;
			}
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(requests[i], started.requestCode);
			assertNotNull(browser.getPackageManager().resolveActivity(started.intent, 0)); // declared in the manifest
			if (i == 5 || i == 6) assertEquals(i - 5, started.intent.getIntExtra("ChoiceAction", -1)); // yessign: export 0, import 1
		}

		// menu 10: the VID on the secure keypad, then the copy screen; backing out tells the browser the task was cancelled
		Intent vid = new Intent(browser, XecureSmartCertMgrInputVIDWithXecureKeypad.class);
		// The keypad VID screen is built from a fresh intent, since the loop only checked the
		// intent that the menu started.
		XecureSmartCertMgrInputVIDWithXecureKeypad input = Robolectric.buildActivity(XecureSmartCertMgrInputVIDWithXecureKeypad.class, vid).setup().get();
		typeOnKeypad(input, R.id.vid_edittext, IDN);
		assertHandsOnToCopy(input);

		// A second instance built from the same intent is closed with back, and its result is
		// delivered to the browser as the answer to that intent.
		XecureSmartCertMgrInputVIDWithXecureKeypad back = Robolectric.buildActivity(XecureSmartCertMgrInputVIDWithXecureKeypad.class, vid).setup().get();
		back.onBackPressed();
		shadowOf(browser).receiveResult(vid, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
		assertEquals(browser.getString(R.string.requested_task_canceled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void certMgrVidInputChecksTheLengthAndHandsOnToTheCopy() {
		// The plain VID screen validates its input when the top-right button is clicked.
		XecureSmartCertMgrInputVID plain = Robolectric.buildActivity(XecureSmartCertMgrInputVID.class).setup().get();
		TextView field = (TextView) plain.findViewById(R.id.vid_edittext);
		// Empty input and 12 of the 13 digits are both rejected: the description shows the
		// wrong-VID text and the screen stays open.
		for (String typed : new String[] { "", IDN.substring(0, 12) }) {
			field.setText(typed);
			plain.findViewById(R.id.top_right_button).performClick();
			assertEquals(plain.getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid), description(plain));
			assertFalse(plain.isFinishing());
		}
		field.setText(IDN);
		plain.findViewById(R.id.top_right_button).performClick();
		assertHandsOnToCopy(plain);

		// The TransKey variant submits on the IME done action instead of a button; 12 digits leave
		// it open, and 13 hand on to the copy screen.
		XecureSmartCertMgrInputVIDWithTransKey transKey = Robolectric.buildActivity(XecureSmartCertMgrInputVIDWithTransKey.class).setup().get();
		field = (TextView) transKey.findViewById(R.id.vid_edittext);
		field.setText(IDN.substring(0, 12));
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(transKey.isFinishing());
		field.setText(IDN);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertHandsOnToCopy(transKey);
	}
}
