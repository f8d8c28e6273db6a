/*
 * Exercises the settings screen and the PKCS#11 PIN screens under Robolectric, reading results
 * back from EnvironmentConfig's static media flags, fresh ConfigMgr instances, XCoreUtil and
 * CoreWrapper's token login. The media flags are static and are also changed by the certificate
 * manager tests, so restoreMedia resets them to app-data-only after each test. Each test builds
 * its screens directly, types into text fields and taps buttons. It then checks both what the
 * screen shows and the stored state, with the PIN tests starting from the token PIN "1234pin".
 */
package com.nortevia.xecure.ui.crypto;

import static com.nortevia.xecure.ui.TestStore.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.ConfigMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The SDK's settings screen (XNavigator's menu 2) and the PKCS#11 PIN screens it and the token media open. */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartConfigTest {
	/**
	 * Token label passed to every loginPKCS11 call.
	 */
	private static final String TOKEN = "Nortevia PKCS#11";

	/**
	 * Runs even when a test fails, which matters because mediaChoiceTogglesAndExternalPath leaves
	 * app data plus sdcard selected.
	 */
	@After
	public void restoreMedia() {
		EnvironmentConfig.mSDCardOnlyUse = false;
		EnvironmentConfig.mAppDataOnlyUse = true;
		EnvironmentConfig.mSDCardAppDataUse = false;
	}

	private static XecureSmartConfig start() {
		return Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void mediaChoiceTogglesAndExternalPath() {
		XecureSmartConfig config = start();
		RadioGroup media = (RadioGroup) config.findViewById(R.id.media_use_selector);
		// App data only is the default choice. Choosing app data plus sdcard must set that flag
		// and clear the other two, leaving exactly one flag on.
		assertEquals(R.id.select_appdata, media.getCheckedRadioButtonId());
		config.findViewById(R.id.select_appdata_sdcard).performClick();
		assertTrue(EnvironmentConfig.mSDCardAppDataUse);
		assertFalse(EnvironmentConfig.mAppDataOnlyUse || EnvironmentConfig.mSDCardOnlyUse);

		// Each toggle tap turns a stored setting from 0 to 1, read back here through new ConfigMgr
		// instances.
		config.findViewById(R.id.verify_cert_destroy_config_btn).performClick();
		config.findViewById(R.id.connect_using_proxy_config_btn).performClick();
		assertEquals(1, new ConfigMgr().getValidChkMode());
		assertEquals(1, new ConfigMgr().getProxyUsage());
		// A second screen must restore both toggles and the media choice from the stored settings.
		XecureSmartConfig again = start();
		assertTrue(((ToggleButton) again.findViewById(R.id.verify_cert_destroy_config_btn)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.connect_using_proxy_config_btn)).isChecked());
		assertEquals(R.id.select_appdata_sdcard, ((RadioGroup) again.findViewById(R.id.media_use_selector)).getCheckedRadioButtonId());
		// A further tap on the proxy toggle turns its setting back to 0.
		again.findViewById(R.id.connect_using_proxy_config_btn).performClick();
		assertEquals(0, new ConfigMgr().getProxyUsage());

		// The path dialog starts at /sdcard. A directory under the app cache is created first, so
		// the replacement path exists when OK is pressed.
		again.findViewById(R.id.change_sdcard_path_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView path = (TextView) dialog.findViewById(R.id.edittext);
		assertEquals("/sdcard", path.getText().toString());
		File sd = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sd");
		sd.mkdirs();
		path.setText(sd.getPath());
		dialog.findViewById(R.id.ok_btn).performClick();
		// OK must store the path in XCoreUtil and close the dialog.
		assertEquals(sd.getPath(), XCoreUtil.getInstance().getExternalPath());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pkcs11PinChangeChecksTheCurrentPin() {
		assertEquals(0, CoreWrapper.loginPKCS11(TOKEN, "1234pin")); // the token's first PIN
		XecureSmartConfig config = start();
		config.findViewById(R.id.change_pkcs11_password_btn).performClick();
		IntentForResult request = shadowOf(config).getNextStartedActivityForResult();
		PKCS11PasswordChange change = Robolectric.buildActivity(PKCS11PasswordChange.class, request.intent).setup().get();

		// A wrong current PIN keeps the screen open and shows the incorrect-password text in the
		// top description.
		type(change, R.id.password_edittext, "9999pin");
		change.findViewById(R.id.top_right_button).performClick();
		assertEquals(change.getString(R.string.pkcs11_incorrect_password), ((TextView) change.findViewById(R.id.top_desc_text)).getText().toString());
		// The right PIN with a matching new PIN and confirmation sets RESULT_OK and shows a dialog
		// whose positive button finishes the screen.
		type(change, R.id.password_edittext, "1234pin");
		type(change, R.id.new_password_edittext, "5678pin9");
		type(change, R.id.new_password_confirm_edittext, "5678pin9");
		change.findViewById(R.id.top_right_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(change.isFinishing());
		// After the change, the token accepts the new PIN and refuses the old one.
		assertEquals(0, CoreWrapper.loginPKCS11(TOKEN, "5678pin9"));
		assertTrue(CoreWrapper.loginPKCS11(TOKEN, "1234pin") != 0);
	}

	@Test
	public void tokenPinWindowRunsTheHandedCallBackOrLocksAfterThreeTries() {
		assertEquals(0, CoreWrapper.loginPKCS11(TOKEN, "1234pin"));
		// A one-element array lets the lambda record that it ran.
		final boolean[] ran = new boolean[1];
		// The callback is passed by key: the intent carries only "cb", and the screen must run the
		// callback and remove the key from ActivityData.parameters, as the containsKey check
		// requires.
		ActivityData.parameters.put("cb", (com.nortevia.xecure.util.CallBack) () -> ran[0] = true);
		Intent intent = new Intent().putExtra("callback", "cb");
		PKCS11Password pin = Robolectric.buildActivity(PKCS11Password.class, intent).setup().get();
		type(pin, R.id.password_edittext, "1234pin");
		pin.findViewById(R.id.top_right_button).performClick();
		assertTrue(ran[0]);
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertFalse(ActivityData.parameters.containsKey("cb"));

		// Started without an intent, so there is no callback. Three wrong PINs must end with
		// RESULT_LOCKED and leave the software token locked.
		PKCS11Password wrong = Robolectric.buildActivity(PKCS11Password.class).setup().get();
		for (int i = 0; i < 3; i++) {
			type(wrong, R.id.password_edittext, "0000pin");
			wrong.findViewById(R.id.top_right_button).performClick();
		}
		assertEquals(PKCS11Password.RESULT_LOCKED, shadowOf(wrong).getResultCode());
		assertTrue(XCoreUtil.getInstance().isSoftwareTokenPINLocked());
	}
}
