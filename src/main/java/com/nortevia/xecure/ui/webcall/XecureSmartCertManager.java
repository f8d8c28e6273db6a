/*
 * Lists the user certificates held on one storage medium and opens a slide menu of certificate
 * operations for the row the user taps. onCreate picks the media ID from EnvironmentConfig, builds
 * the media spinner when both media are allowed, and otherwise fills the list at once through
 * setUserCertItems. A tap re-queries CertMgr with different arguments and uses the row position to
 * pick the certificate that XecureSmartCertMgrMenu receives. finish always releases the blocker
 * taken in onCreate, and refreshCertList reloads the current medium.
 */
package com.nortevia.xecure.ui.webcall;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrMenu;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class XecureSmartCertManager extends ListActivity {
	/**
	 * Overridden in onCreate when the configuration forces one medium, and again whenever the
	 * spinner selection changes.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID; /** SDK 전역 변수로 설정된 멀티미디어 저장 형태 식별자(SDCARD or Application Data) **/
	/**
	 * Last tapped row, or -1 before any tap; decides whether the slide menu is reset before
	 * toggling.
	 */
	private int mSelectedPostion = -1;

	private XSlideMenuPanel mXSlideMenuPanel;
	private BlockerActivityResult mBlockerParam;

	/**
	 * 멀티미디어 저장 형태 식별자인 MEDIA_SDCARD는 인증서가 위치한 SDCARD를 의미함
	 */
	public static final int MEDIA_SDCARD = 0;
	/**
	 * 멀티미디어 저장 형태 식별자인 MEDIA_APPDATA는 인증서가 위치한 응용프로그램의 내부디렉터리를 의미함.
	 */
	public static final int MEDIA_APPDATA = 1;

	public static int tempResultCode = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("certdebug", "requestCode === " + requestCode);
		Log.d("certdebug", "resultCode === " + resultCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_select_window2);

		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());

		/** 상단 타이틀 설정 부분 **/
		XTopView topView = (XTopView) findViewById(R.id.top_view);
		topView.setDescription(getString(R.string.sign_cert_select_window_title));

		/** SDK 전역 변수로 설정된 멀티미디어 저장 형태에 따라 적절한 멀티미디어 id 설정함 **/
		if (EnvironmentConfig.mSDCardOnlyUse) {
			// If neither only-flag is set, the default media ID stays in place.
			mMediaID = 101;
		} else if (EnvironmentConfig.mAppDataOnlyUse) {
			mMediaID = 1401;
		}

		setSpinner();
		/**
		 * 인증서가 SDCARD 및 Application Data 저장 공간에 모두 존재하는 경우는 Spinner 에 의한 처리가 필요함
		 */
		if (EnvironmentConfig.mSDCardAppDataUse != true) {
			setUserCertItems(mMediaID);

			View media_and_copy_layout = findViewById(R.id.media_and_copy_layout);
			// Zero-size layout params plus INVISIBLE make the media area take no space at all.
			media_and_copy_layout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			media_and_copy_layout.setVisibility(View.INVISIBLE);

		}
	}

	@Override
	public void onBackPressed() {
		// Routed through finish so the blocker release in finish also runs on back press.
		finish();
	}

	@Override
	public void finish() {
		// Releases the blocker obtained from the launching intent before the activity closes.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	private void setSpinner() {
		// The spinner is only built when neither only-flag is set; position 0 maps to media 101
		// and position 1 to 1401.
		if (EnvironmentConfig.mSDCardOnlyUse != true && EnvironmentConfig.mAppDataOnlyUse != true) {
			Spinner select_media = (Spinner) findViewById(R.id.select_media);
			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> temp = new HashMap<String, Object>();
			final XecureSmartCertManager activity = this;

			temp.put("image", R.drawable.sdcard);
			temp.put("text", "SDCard");
			data.add(temp);

			temp = new HashMap<String, Object>();
			temp.put("image", R.drawable.icon);
			temp.put("text", "앱데이터");
			data.add(temp);
			SpinnerAdapter adapter = new ImageTextSpinnerAdapter(this, data);
			select_media.setAdapter(adapter);
			select_media.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

					switch (position) {
					case 0:
						mMediaID = 101;
						break;
					case 1:
						mMediaID = 1401;
						break;
					}

					activity.setUserCertItems(mMediaID);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			View select_media = findViewById(R.id.select_media);
			select_media.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			select_media.setVisibility(View.INVISIBLE);
		}
	}

	private void setUserCertItems(int mediaID) {
		ArrayList<XDetailData> cert_items = new ArrayList<XDetailData>();
		CertMgr certMgr = CertMgr.getInstance();
		// Queries with the media ID minus one (101 becomes 100, 1401 becomes 1400) and gets
		// indexes separated by tabs or newlines; an empty result adds no rows, and a non-numeric
		// token throws NumberFormatException.
		String indexes = certMgr.getMediaList(mediaID - 1, 1, 1);
		StringTokenizer tokens = new StringTokenizer(indexes, "\t\n");

		while (tokens.hasMoreTokens()) {
			int index = Integer.parseInt(tokens.nextToken());
			// Each index's tree is parsed into rows tagged with that index, so one index can
			// contribute several certificates.
			String data = certMgr.getCertTree(index, 2, 0, 5, "", null);

			cert_items.addAll(XDetailDataParser.parse(data, 3, index));
		}

		setListAdapter(new XDetailDataRowAdapter(this, cert_items));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Rebuilds the list with different query arguments instead of reading the adapter; the
		// tapped position must name the same certificate in this list as in the displayed one.
		ArrayList<XDetailData> cert_items = new ArrayList<XDetailData>();
		int mediaID = mMediaID;
		CertMgr certMgr = CertMgr.getInstance();
		String indexes = certMgr.getMediaList(mediaID - 1, 1, 0);
		StringTokenizer tokens = new StringTokenizer(indexes, "\t\n");

		while (tokens.hasMoreTokens()) {
			int index = Integer.parseInt(tokens.nextToken());
			String data = certMgr.getCertTree(index, 2, 0, 0, "", null);

			cert_items.addAll(XDetailDataParser.parse(data, 0, index));
		}

		XDetailData selectedData = cert_items.get(position);

		// Media 101 opens the menu in mode 0, any other media in mode 3.
		if (mMediaID == 101) {
			XecureSmartCertMgrMenu certmgrMenu = XecureSmartCertMgrMenu.getInstance(this);
			certmgrMenu.setCertOperationMenu2(selectedData.getMediaID(), selectedData, 0, mXSlideMenuPanel);
		} else {
			XecureSmartCertMgrMenu certmgrMenu = XecureSmartCertMgrMenu.getInstance(this);
			certmgrMenu.setCertOperationMenu2(selectedData.getMediaID(), selectedData, 3, mXSlideMenuPanel);
		}

		/**
		 * 다음과 같은 형태로 실행할 경우는 slide menu 가 toggle 형태로 작동하게 된다.
		 **/
		if (mSelectedPostion != position) {
			mXSlideMenuPanel.hide();
		}
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;
	}

	public void refreshCertList() {
		// Lets other screens reload the list for the medium currently selected.
		setUserCertItems(mMediaID);
	}

}
